/*
 * Builds one components bundle when the class loads and returns it to JasperReports for every
 * registry request. Parsing runs through a digester configurer: for each element name, it creates
 * the component with its no-argument constructor and then applies the element's attributes as
 * expressions. Each element also gets a manager. Its compiler collects the component's field
 * expressions and copies the component through its copy constructor, and its fill factory wraps
 * the component in the matching fill class. The element names in the parser map and the manager
 * map must match, since one picks the class and the other the fill behaviour.
 */
package com.melrinia.ibank.print.components;

import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxComponent;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxFillComponent;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampComponent;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampFillComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampXmlWriter;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampComponent;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampFillComponent;
import com.melrinia.ibank.print.components.qrcode.QrCodeComponent;
import com.melrinia.ibank.print.components.qrcode.QrCodeFillComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.xml.XMLConstants;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentCompiler;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.ComponentManager;
import net.sf.jasperreports.engine.component.ComponentsBundle;
import net.sf.jasperreports.engine.component.DefaultComponentManager;
import net.sf.jasperreports.engine.component.DefaultComponentXmlParser;
import net.sf.jasperreports.engine.component.DefaultComponentsBundle;
import net.sf.jasperreports.engine.component.FillComponent;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.fill.JRFillCloneFactory;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.beanutils.PropertyUtils;
import org.xml.sax.Attributes;

/**
 * Регистрирует в JasperReports компоненты печатных форм (пространство имен {@link #NAMESPACE}):
 * corporateIBankStamp, corporateCurrencyBankStamp, currencyMonitoringBankStamp, qrCode, checkbox.
 * Атрибуты элемента задают текст выражений: у штампа КИ-Подписи - свойства компонента
 * (ibankSystemDate, key1, ...), у остальных - поля по именам (qrCodeText, stateExpression, BANK_NAME, ...).
 */
public class MelriniaComponentsExtensionsRegistryFactory implements ExtensionsRegistryFactory {
    /**
     * Element namespace; the digester rules are registered only under it.
     */
    public static final String NAMESPACE = "http://melrinia.com/jasperreports/components";
    public static final String XSD_LOCATION = "http://melrinia.com/jasperreports/components/components.xsd";
    public static final String XSD_RESOURCE = "com/melrinia/ibank/print/components/components.xsd";

    /**
     * Built once when the class loads, so the bundle, its parser and its managers are shared by
     * all reports.
     */
    private static final ExtensionsRegistry REGISTRY = new SingletonExtensionRegistry<>(ComponentsBundle.class, createBundle());

    @Override
    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
        // Ignores registryId and properties and always returns the same registry.
        return REGISTRY;
    }

    private static ComponentsBundle createBundle() {
        // Maps element name to component class; the same names key the manager map below, and a
        // name missing from either side leaves that element without a class or without fill
        // support.
        Map<String, Class<? extends FieldExpressionsComponent>> elements = new HashMap<>();
        elements.put("corporateIBankStamp", CorporateIBankStampComponent.class);
        elements.put("corporateCurrencyBankStamp", CorporateCurrencyBankStampComponent.class);
        elements.put("currencyMonitoringBankStamp", CurrencyMonitoringBankStampComponent.class);
        elements.put("qrCode", QrCodeComponent.class);
        elements.put("checkbox", MelriniaCheckboxComponent.class);

        DefaultComponentXmlParser parser = new DefaultComponentXmlParser();
        parser.setNamespace(NAMESPACE);
        parser.setPublicSchemaLocation(XSD_LOCATION);
        parser.setInternalSchemaResource(XSD_RESOURCE);
        // The lambda keeps the element map, so the rules are added each time the parser configures
        // a digester.
        parser.setDigesterConfigurer(digester -> configureDigester(digester, elements));

        Map<String, ComponentManager> managers = new HashMap<>();
        // Only the stamp gets its own XML writer; the other managers keep the default writer.
        DefaultComponentManager stamp = manager(
                c -> new CorporateIBankStampFillComponent((CorporateIBankStampComponent) c),
                f -> new CorporateIBankStampFillComponent((CorporateIBankStampFillComponent) f));
        stamp.setComponentXmlWriter(new CorporateIBankStampXmlWriter(CorporateIBankStampComponent.class));
        managers.put("corporateIBankStamp", stamp);
        managers.put("corporateCurrencyBankStamp", manager(
                c -> new CorporateCurrencyBankStampFillComponent((CorporateCurrencyBankStampComponent) c),
                f -> new CorporateCurrencyBankStampFillComponent((CorporateCurrencyBankStampFillComponent) f)));
        managers.put("currencyMonitoringBankStamp", manager(
                c -> new CurrencyMonitoringBankStampFillComponent((CurrencyMonitoringBankStampComponent) c),
                f -> new CurrencyMonitoringBankStampFillComponent((CurrencyMonitoringBankStampFillComponent) f)));
        managers.put("qrCode", manager(
                c -> new QrCodeFillComponent((QrCodeComponent) c),
                f -> new QrCodeFillComponent((QrCodeFillComponent) f)));
        managers.put("checkbox", manager(
                c -> new MelriniaCheckboxFillComponent((MelriniaCheckboxComponent) c),
                f -> new MelriniaCheckboxFillComponent((MelriniaCheckboxFillComponent) f)));

        DefaultComponentsBundle bundle = new DefaultComponentsBundle();
        bundle.setXmlParser(parser);
        // Read-only, so the shared bundle's managers cannot be changed after creation.
        bundle.setComponentManagers(Collections.unmodifiableMap(managers));
        return bundle;
    }

    private static void configureDigester(Digester digester, Map<String, Class<? extends FieldExpressionsComponent>> elements) {
        // Saves the digester's current rule namespace and restores it at the end, so rules added
        // later by other code are not bound to this namespace.
        String ruleNamespace = digester.getRuleNamespaceURI();
        digester.setRuleNamespaceURI(NAMESPACE);
        for (Map.Entry<String, Class<? extends FieldExpressionsComponent>> element : elements.entrySet()) {
            String pattern = "*/componentElement/" + element.getKey();
            // Pushes a new instance made by the no-argument constructor, so subclass default
            // expressions exist before any attribute is read.
            digester.addObjectCreate(pattern, element.getValue());
            // Added after the create rule for the same pattern, so its begin runs on the object
            // just pushed.
            digester.addRule(pattern, new ExpressionAttributesRule());
        }
        digester.setRuleNamespaceURI(ruleNamespace);
    }

    private static DefaultComponentManager manager(Function<Component, FillComponent> create,
                                                   UnaryOperator<FillComponent> copy) {
        // Every element shares the same compiler logic; only the fill create and copy functions
        // differ.
        DefaultComponentManager manager = new DefaultComponentManager();
        manager.setComponentCompiler(new ExpressionsCompiler());
        manager.setComponentFillFactory(new ComponentFillFactory() {
            @Override
            public FillComponent toFillComponent(Component component, JRFillObjectFactory factory) {
                // The fill object factory is not passed on; the created fill component gets only
                // the compiled component.
                return create.apply(component);
            }

            @Override
            public FillComponent cloneFillComponent(FillComponent component, JRFillCloneFactory factory) {
                // Copies through the fill class's own copy constructor, again without the clone
                // factory.
                return copy.apply(component);
            }
        });
        return manager;
    }

    /**
     * Переносит атрибуты элемента в выражения компонента.
     */
    private static class ExpressionAttributesRule extends Rule {
        @Override
        public void begin(String namespace, String name, Attributes attributes) throws Exception {
            // The top of the digester stack is the component pushed by the create rule for this
            // element.
            FieldExpressionsComponent component = (FieldExpressionsComponent) getDigester().peek();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Skips schema-instance attributes such as xsi:schemaLocation, so they never
                // become expressions.
                if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attributes.getURI(i))) {
                    continue;
                }
                String attribute = attributes.getLocalName(i);
                // When the parser gives no local name, the qualified name is used as the field
                // name.
                if (attribute == null || attribute.isEmpty()) {
                    attribute = attributes.getQName(i);
                }
                // Stamp components take attributes as bean properties holding expression text; an
                // attribute without a matching setter makes PropertyUtils throw, and parsing
                // fails.
                if (component instanceof AbstractIBankStamp) {
                    PropertyUtils.setSimpleProperty(component, attribute, attributes.getValue(i));
                } else {
                    // Any other attribute becomes a field expression: qrCodeText="$F{code}" stores
                    // an expression with that text under "qrCodeText", replacing any default of
                    // the same name.
                    component.setFieldExpression(attribute, attributes.getValue(i));
                }
            }
            // Called once, after all attributes have been applied to a stamp.
            if (component instanceof AbstractIBankStamp) {
                ((AbstractIBankStamp) component).collectExpressions();
            }
        }
    }

    /**
     * Собирает выражения полей компонента и копирует компонент для скомпилированного отчета.
     */
    private static class ExpressionsCompiler implements ComponentCompiler {
        @Override
        public void collectExpressions(Component component, JRExpressionCollector collector) {
            ((FieldExpressionsComponent) component).getFieldExpressions().values().forEach(collector::addExpression);
        }

        @Override
        public void verify(Component component, JRVerifier verifier) {
        }

        @Override
        public Component toCompiledComponent(Component component, JRBaseObjectFactory factory) {
            try {
                // Looks up a public constructor that takes the runtime class itself plus the
                // factory; a component class without one fails here with a JRRuntimeException
                // wrapping the reflection error.
                return component.getClass().getConstructor(component.getClass(), JRBaseObjectFactory.class)
                        .newInstance(component, factory);
            } catch (ReflectiveOperationException e) {
                throw new JRRuntimeException(e);
            }
        }
    }
}

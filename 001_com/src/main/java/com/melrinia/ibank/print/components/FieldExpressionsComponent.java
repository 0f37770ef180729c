/*
 * Base for the custom report components: it keeps an ordered map from field name to expression.
 * Subclasses fill the map with defaults in their no-argument constructors, and the XML parsing
 * rule overrides entries from element attributes. The compiler later reads the map to register
 * expressions, and the copy constructor rebuilds it for the compiled report. Property-change
 * events go to a support object that is created on first use.
 */
package com.melrinia.ibank.print.components;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.events.JRChangeEventsSupport;
import net.sf.jasperreports.engine.design.events.JRPropertyChangeSupport;

/**
 * Компонент печатной формы, значения которого задаются набором выражений по именам полей.
 * Атрибут элемента в JRXML с именем поля заменяет выражение по умолчанию.
 */
public abstract class FieldExpressionsComponent implements Component, JRChangeEventsSupport, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps the order in which fields were first put, so defaults stay first and
     * an attribute with the same name replaces a value in place rather than moving it.
     */
    protected Map<String, JRExpression> fieldExpressions = new LinkedHashMap<>();

    /**
     * Transient, so a deserialized component has no listeners; getEventSupport creates a fresh one
     * on first use.
     */
    private transient JRPropertyChangeSupport eventSupport;

    protected FieldExpressionsComponent() {
    }

    /**
     * Копия для скомпилированного отчета: выражения копируются через фабрику.
     */
    protected FieldExpressionsComponent(FieldExpressionsComponent component, JRBaseObjectFactory factory) {
        // Keys and their order are kept, while every expression goes through the factory, so the
        // copy holds compiled-report expressions rather than the design ones.
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            fieldExpressions.put(entry.getKey(), factory.getExpression(entry.getValue()));
        }
    }

    public Map<String, JRExpression> getFieldExpressions() {
        // Returns the live map, so changes a caller makes show up in this component.
        return fieldExpressions;
    }

    /**
     * Задает выражение поля по его тексту.
     */
    public void setFieldExpression(String field, String expressionText) {
        // put returns the previous expression (a default or null), and listeners get it together
        // with the new one, with the field name as the property name.
        JRExpression old = fieldExpressions.put(field, new JRDesignExpression(expressionText));
        getEventSupport().firePropertyChange(field, old, fieldExpressions.get(field));
    }

    /**
     * Задает выражения по умолчанию: значения полей из карты bank-data.
     */
    protected void setBankDataExpressions(String... fields) {
        for (String field : fields) {
            // Replaces any expression already under the same field and fires no change event.
            fieldExpressions.put(field, new JRDesignExpression(ComponentsUtils.makeBankDataExpression(field)));
        }
    }

    @Override
    public JRPropertyChangeSupport getEventSupport() {
        // The lock makes concurrent first calls share one support object.
        synchronized (this) {
            if (eventSupport == null) {
                eventSupport = new JRPropertyChangeSupport(this);
            }
        }
        return eventSupport;
    }
}

/*
 * Base class for JRXML writers of custom components. isToWrite picks elements by the runtime class
 * of their component. writeToXml opens one element, named by the subclass, in the component's own
 * namespace with the schema location from the registry factory. It then lets the subclass add
 * attributes and closes the element, so subclasses only supply a name and attributes.
 */
package com.melrinia.ibank.print.components;

import java.io.IOException;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;
import net.sf.jasperreports.engine.util.JRXmlWriteHelper;
import net.sf.jasperreports.engine.util.XmlNamespace;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

/**
 * Записывает компонент в JRXML одним элементом с атрибутами.
 */
public abstract class AbstractComponentXmlWriter<T> implements ComponentXmlWriter {
    private final Class<T> componentClass;
    /**
     * Reassigned on every writeToXml call, so subclasses may use it only inside addAttributes.
     */
    protected JRXmlWriteHelper writer;

    protected AbstractComponentXmlWriter(Class<T> componentClass) {
        this.componentClass = componentClass;
    }

    protected abstract String getComponentName();

    protected abstract void addAttributes(T component) throws IOException;

    @Override
    public boolean isToWrite(JRComponentElement componentElement, JRXmlWriter reportWriter) {
        return componentClass.isInstance(componentElement.getComponent());
    }

    @Override
    public void writeToXml(JRComponentElement componentElement, JRXmlWriter reportWriter) throws IOException {
        ComponentKey key = componentElement.getComponentKey();
        writer = reportWriter.getXmlWriteHelper();
        writer.startElement(getComponentName(), new XmlNamespace(key.getNamespace(), key.getNamespacePrefix(),
                MelriniaComponentsExtensionsRegistryFactory.XSD_LOCATION));
        // The cast throws ClassCastException if this is called for an element that isToWrite would
        // reject.
        addAttributes(componentClass.cast(componentElement.getComponent()));
        writer.closeElement();
    }
}

/*
 * Component class for the checkbox element, with no default expressions of its own.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import com.melrinia.ibank.print.components.FieldExpressionsComponent;

import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

/**
 * Флажок в печатной форме; отмеченность задает логическое выражение поля "stateExpression".
 */
public class MelriniaCheckboxComponent extends FieldExpressionsComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Sets no defaults, so the map holds stateExpression only when the element's attribute
     * provides it.
     */
    public MelriniaCheckboxComponent() {
    }

    /**
     * Public copy constructor that the compiler finds by reflection; removing it breaks report
     * compilation.
     */
    public MelriniaCheckboxComponent(MelriniaCheckboxComponent component, JRBaseObjectFactory factory) {
        super(component, factory);
    }
}

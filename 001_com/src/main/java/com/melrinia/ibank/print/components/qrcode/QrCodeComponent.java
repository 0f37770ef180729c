/*
 * QR-code component that starts with no expressions, so qrCodeText comes only from the element's
 * attributes.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.melrinia.ibank.print.components.FieldExpressionsComponent;

import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

/**
 * QR-код в печатной форме; текст кода задает выражение поля "qrCodeText".
 */
public class QrCodeComponent extends FieldExpressionsComponent {
    private static final long serialVersionUID = 1L;

    public QrCodeComponent() {
    }

    /**
     * Copy constructor that the compiler calls by reflection; it must stay public.
     */
    public QrCodeComponent(QrCodeComponent component, JRBaseObjectFactory factory) {
        super(component, factory);
    }
}

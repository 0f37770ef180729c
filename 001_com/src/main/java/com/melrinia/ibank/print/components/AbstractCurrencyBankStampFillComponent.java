/*
 * Fill lifecycle for bank stamps. evaluate stores the value of each field expression by key in
 * fieldValues. prepare records the available height and the report locale, calls
 * makeStampComponents, and reports stampHeight as the stretch height. fill wraps stampElements in
 * a bordered frame at the component's x and the current print y. The order matters: fill relies on
 * the elements and height built in prepare, which in turn read the values from evaluate.
 */
package com.melrinia.ibank.print.components;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

/**
 * Заполнение штампа банка: вычисляет выражения полей компонента, строит строки штампа
 * ({@link #makeStampComponents()}) и выводит их в рамке.
 */
public abstract class AbstractCurrencyBankStampFillComponent<C extends FieldExpressionsComponent> extends BaseFillComponent {
    private final C component;

    protected List<JRPrintElement> stampElements;
    /**
     * Cleared on every evaluate, so values from one record never carry over into the next stamp.
     */
    protected Map<String, Object> fieldValues = new HashMap<>();
    protected int availableHeight;
    protected int stampHeight;
    /**
     * Read from the master filler's REPORT_LOCALE parameter in prepare, and may be null when that
     * parameter is not set.
     */
    protected Locale locale;

    protected AbstractCurrencyBankStampFillComponent(C component) {
        this.component = component;
    }

    public C getComponent() {
        return component;
    }

    /**
     * Строит элементы штампа в stampElements и задает stampHeight.
     */
    protected abstract void makeStampComponents();

    @Override
    public void evaluate(byte evaluation) throws JRException {
        fieldValues.clear();
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            fieldValues.put(entry.getKey(), fillContext.evaluate(entry.getValue(), evaluation));
        }
    }

    @Override
    public FillPrepareResult prepare(int availableHeight) {
        this.availableHeight = availableHeight;
        this.locale = (Locale) fillContext.getFiller().getMasterFiller().getParameterValuesMap().get("REPORT_LOCALE");
        makeStampComponents();
        // Reports the stamp as stretching to stampHeight without overflow, so it is never
        // continued on a following page.
        return FillPrepareResult.printStretch(stampHeight, false);
    }

    @Override
    public JRPrintElement fill() {
        JRTemplateFrame templateFrame = new JRTemplateFrame(fillContext.getElementOrigin(),
                fillContext.getDefaultStyleProvider());
        // Draws a 1-point black line on all four sides of the frame.
        ComponentsUtils.addBorder(templateFrame, 1f, 1f, 1f, 1f);
        // deduplicate lets fills that build an identical frame template share one instance.
        JRTemplateFrame template = deduplicate(templateFrame);

        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, printElementOriginator);
        frame.addElements(stampElements);
        frame.setX(fillContext.getComponentElement().getX());
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(fillContext.getComponentElement().getWidth());
        // Must equal the height reported in prepare, otherwise the layout reserved for the stamp
        // and the frame drawn would differ.
        frame.setHeight(stampHeight);
        return frame;
    }
}

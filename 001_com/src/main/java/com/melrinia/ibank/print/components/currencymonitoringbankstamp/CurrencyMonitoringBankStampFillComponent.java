/*
 * Builds the text lines of a bank stamp for currency-monitoring print forms from the inherited
 * fieldValues map and lays them out top to bottom in a 195-wide column. makeStampComponents starts
 * at y = 5 and, for each line it adds, advances y and reduces the inherited availableHeight by the
 * element's height. Only the bank name is always added; the other lines depend on their fields. At
 * the end it fills stampElements and sets stampHeight, which the inherited fill logic then uses.
 */
package com.melrinia.ibank.print.components.currencymonitoringbankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

/**
 * Последовательность максимальных длин выводимых сообщений:<br/>
 * Название банка - 195 <br/>
 * БИК и корсчет - 195 <br/>
 * Статус штампа дата/время - 195 <br/>
 * ФИО владельца ключа - 195 <br/>
 * ID ключа проверки ЭП - 195 <br/>
 * Расшифровка проверки ЭП - 195 <br/>
 */
public class CurrencyMonitoringBankStampFillComponent extends AbstractCurrencyBankStampFillComponent<CurrencyMonitoringBankStampComponent> {
    /**
     * Констуктор клона
     *
     * @param component компонент клона
     */
    public CurrencyMonitoringBankStampFillComponent(CurrencyMonitoringBankStampFillComponent component) {
        // Copies by passing the source's component to the other constructor, so the copy gets its
        // own fill state.
        this(component.getComponent());
    }

    /**
     * Конструктор
     *
     * @param componentParent оригинальный компонент для клонирования
     */
    public CurrencyMonitoringBankStampFillComponent(CurrencyMonitoringBankStampComponent componentParent) {
        super(componentParent);
    }

    @Override
    protected void makeStampComponents() {
        // Both the style provider and the JasperReports context come from the inherited
        // fillContext, so it must be set before this method runs.
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JasperReportsContext jasperContext = fillContext.getFiller().getJasperReportsContext();
        // The running top offset: 5 is the top margin, and each added element moves it down by its
        // own height.
        int y = 5;
        final int width = 195;

        JRBasePrintText textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                0, y, width, 11, HorizontalTextAlignEnum.CENTER, (String) fieldValues.get("BANK_NAME"));
        // The bank name is the only line passed to a stretch helper with the remaining height, so
        // only its height can grow.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperContext, textElement, availableHeight);
        y += textElement.getHeight();
        availableHeight -= textElement.getHeight();

        // The list is recreated on each call, so elements from an earlier call are dropped.
        stampElements = new ArrayList<>();
        stampElements.add(textElement);

        String bankBic = "";
        if (!ComponentsUtils.isEmpty((String) fieldValues.get("BANK_BIC"))) {
            bankBic = "БИК " + fieldValues.get("BANK_BIC");
        }
        String bankAcc = "";
        if (!ComponentsUtils.isEmpty((String) fieldValues.get("BANK_ACC"))) {
            bankAcc = "К/с " + fieldValues.get("BANK_ACC");
        }
        // The BIC and the account may each be missing; the line is added only when the joined text
        // is not empty.
        String bankLine = ComponentsUtils.join(", ", bankBic, bankAcc);
        if (!ComponentsUtils.isEmpty(bankLine)) {
            textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, width, 11, HorizontalTextAlignEnum.CENTER, bankLine);
            // This line is not stretched: its text height is fixed to the element's own 11 units,
            // so it takes exactly one row.
            textElement.setTextHeight(textElement.getHeight());
            y += textElement.getHeight();
            availableHeight -= textElement.getHeight();
            stampElements.add(textElement);
        }

        StampStatus stampStatus = (StampStatus) fieldValues.get("STAMP_STATUS");
        String operKey = (String) fieldValues.get("OPER_KEY");

        // A stamp still marked SENT_TO_BANK but already carrying a check-key ID is printed as
        // ACCEPTED; this changed status also feeds the REJECTED check below.
        if (ComponentsUtils.notEmpty(operKey) && stampStatus == StampStatus.SENT_TO_BANK) {
            stampStatus = StampStatus.ACCEPTED;
        }

        String stampDate = (String) fieldValues.get("STAMP_DATE");
        if (ComponentsUtils.notEmpty(stampDate)) {
            // Keeps only the first 10 characters, so a date followed by a time prints as the date
            // alone.
            if (stampDate.length() > 10) {
                stampDate = stampDate.substring(0, 10);
            }
            String statusLine = stampStatus.getPrintName() + " " + stampDate;
            textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, width, 11, HorizontalTextAlignEnum.CENTER, statusLine);
            textElement.setTextHeight(textElement.getHeight());
            y += textElement.getHeight();
            availableHeight -= textElement.getHeight();
            stampElements.add(textElement);
        }

        String keyName = (String) fieldValues.get("OWNER_KEY_INF");
        if (ComponentsUtils.notEmpty(keyName)) {
            textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, width, 11, HorizontalTextAlignEnum.CENTER, keyName);
            // The key owner line is stretched with the remaining height, so a long name can take
            // more than one row.
            ComponentsUtils.stretchTextField(jasperContext, textElement, availableHeight);
            y += textElement.getHeight();
            availableHeight -= textElement.getHeight();
            stampElements.add(textElement);
        }

        // The key ID is shown whenever OPER_KEY is present, unless the (possibly promoted) status
        // is REJECTED.
        if (ComponentsUtils.notEmpty(operKey) && StampStatus.REJECTED != stampStatus) {
            textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, width, 11, HorizontalTextAlignEnum.CENTER, "ID ключа проверки ЭП: " + operKey);
            textElement.setTextHeight(textElement.getHeight());
            y += textElement.getHeight();
            availableHeight -= textElement.getHeight();
            stampElements.add(textElement);
        }

        // A null value means no signature line is printed at all, while any string other than the
        // three handled cases throws below.
        String checkSignRes = (String) fieldValues.get("CHECK_SIGNS_RES");
        if (checkSignRes != null) {
            String res;
            switch (checkSignRes) {
                case "true":
                    // When KEY_2 is empty, the singular wording is used; otherwise the plural
                    // wording for several signatures.
                    res = ComponentsUtils.isEmpty((String) fieldValues.get("KEY_2")) ? "ЭП ПОДЛИННА" : "ЭП ПОДЛИННЫ";
                    break;
                case "false":
                    res = "Нарушение подлинности ЭП";
                    break;
                case "not_checked":
                    res = "ЭП НЕ ПРОВЕРЕНА";
                    break;
                default:
                    throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignRes);
            }
            textElement = ComponentsUtils.makeTextField(defaultStyleProvider,
                    0, y, width, 11, HorizontalTextAlignEnum.CENTER, res);
            textElement.setTextHeight(textElement.getHeight());
            y += textElement.getHeight();
            availableHeight -= textElement.getHeight();
            stampElements.add(textElement);
        }
        // Adds a 5-unit bottom margin to the final offset; for example, three 11-high lines give y
        // = 5 + 33 = 38 and stampHeight = 43.
        stampHeight = y + 5;
    }
}

/*
 * Lays out a currency bank stamp as a vertical stack of centred text fields, each 195 units wide,
 * built from the inherited field values: bank name, BIC and correspondent account, status with
 * date, owner key info, signature check result and execution type. Each field is placed at the
 * running height, which then grows by that field's height, while the inherited available height
 * shrinks by the same amount, so later fields can stretch only into what is left. The result is a
 * list of print elements and a total stamp height.
 */
package com.melrinia.ibank.print.components.corporatecurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;
import com.melrinia.ibank.print.components.ExecutionType;
import com.melrinia.ibank.print.components.StampStatus;

import java.util.ArrayList;
import java.util.Arrays;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.base.JRBasePrintText;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;

public class CorporateCurrencyBankStampFillComponent extends AbstractCurrencyBankStampFillComponent<CorporateCurrencyBankStampComponent> {
    /**
     * Copy constructor that builds a new fill component around the same design component as the
     * given one.
     */
    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampFillComponent fillComponent) {
        this(fillComponent.getComponent());
    }
    public CorporateCurrencyBankStampFillComponent(CorporateCurrencyBankStampComponent component) {
        super(component);
    }

    @Override
    protected void makeStampComponents() {
        stampElements = new ArrayList<>();
        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();
        JasperReportsContext jasperReportsContext = fillContext.getFiller().getJasperReportsContext();
        int stampHeight = 5;

        JRBasePrintText t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight,
                195, 11, HorizontalTextAlignEnum.CENTER, (String) this.fieldValues.get("BANK_NAME"));
        // Only the bank name uses word-wrapping stretch, capped by availableHeight, so a long name
        // can take several lines.
        ComponentsUtils.stretchTextFieldWithTextWrappingInTheWords(jasperReportsContext, t, availableHeight);
        stampHeight += t.getHeight();
        availableHeight -=t.getHeight();
        stampElements.add(t);

        String bankBic = (String) this.fieldValues.get("BANK_BIC");
        String bic = ComponentsUtils.isEmpty(bankBic) ? "" :
                ComponentsUtils.getLocalizedMessage("bic", this.locale) + bankBic;
        String bankAcc = (String) this.fieldValues.get("BANK_ACC");
        String corrAcc = ComponentsUtils.isEmpty(bankAcc) ? "" :
                ComponentsUtils.getLocalizedMessage("corrAcc", this.locale) + bankAcc;
        String bicCorrAcc = ComponentsUtils.join(", ", bic, corrAcc);
        if (!ComponentsUtils.isEmpty(bicCorrAcc)) {
            t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight, 195,
                    11, HorizontalTextAlignEnum.CENTER, bicCorrAcc);
            // A fixed one-line field: its text height is pinned to the 11-unit element height
            // instead of being measured.
            t.setTextHeight(t.getHeight());
            stampHeight += t.getHeight();
            availableHeight -=t.getHeight();
            stampElements.add(t);
        }

        String stampDate = (String) this.fieldValues.get("STAMP_DATE");
        StampStatus status = (StampStatus) this.fieldValues.get("STAMP_STATUS");
        String statusText = (String) this.fieldValues.get("STAMP_CUSTOM_STATUS");
        // A custom status text overrides the localized status name. When the custom text is empty,
        // STAMP_STATUS must be non-null, because its name() is used as the message key.
        if (ComponentsUtils.isEmpty(statusText)) {
            statusText = ComponentsUtils.getLocalizedMessage(status.name(), this.locale);
        }

        t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight, 195, 11, HorizontalTextAlignEnum.CENTER, ComponentsUtils.join(" ", statusText, stampDate));
        t.setTextHeight(t.getHeight());
        stampHeight += t.getHeight();
        availableHeight -=t.getHeight();
        stampElements.add(t);

        String ownerKeyInf = (String) this.fieldValues.get("OWNER_KEY_INF");
        // Key owner info is shown only for executed, accepted or rejected stamps, and only when it
        // is present.
        if (Arrays.asList(StampStatus.EXECUTED, StampStatus.ACCEPTED, StampStatus.REJECTED).contains(status) && !ComponentsUtils.isEmpty(ownerKeyInf)) {
            t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight, 195, 11,
                    HorizontalTextAlignEnum.CENTER, ownerKeyInf);
            ComponentsUtils.stretchTextField(jasperReportsContext, t, availableHeight);
            stampHeight += t.getHeight();
            availableHeight -=t.getHeight();
            stampElements.add(t);
        }

        String checkSignsText = null;
        String checkSignsRes = (String) this.fieldValues.get("CHECK_SIGNS_RES");
        // A null result adds no line. For "true", the esAuthentic message is used when KEY_2 is
        // empty and essAuthentic otherwise. Any value other than the three handled strings throws
        // IllegalArgumentException and aborts the layout.
        if (checkSignsRes != null) {
            switch (checkSignsRes) {
                case "true":
                    checkSignsText = ComponentsUtils.isEmpty((String) this.fieldValues.get("KEY_2")) ?
                            ComponentsUtils.getLocalizedMessage("esAuthentic", this.locale) :
                            ComponentsUtils.getLocalizedMessage("essAuthentic", this.locale);
                    break;
                case "false":
                    checkSignsText = ComponentsUtils.getLocalizedMessage("esAuthenticationFailed", this.locale);
                    break;
                case "not_checked":
                    checkSignsText = ComponentsUtils.getLocalizedMessage("esNotChecked", this.locale);
                    break;
                default:
                    throw new IllegalArgumentException("Некорректный статус подписи: " + checkSignsRes);
            }
        }
        if (!ComponentsUtils.isEmpty(checkSignsText)) {
            t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight, 195, 11,
                    HorizontalTextAlignEnum.CENTER, checkSignsText);
            t.setTextHeight(t.getHeight());
            stampHeight += t.getHeight();
            availableHeight -=t.getHeight();
            stampElements.add(t);
        }

        // The execution type is localized by its enum name and stretched the same way as the owner
        // key info.
        ExecutionType executionType = (ExecutionType) this.fieldValues.get("EXECUTION_TYPE");
        if (executionType != null) {
            t = ComponentsUtils.makeTextField(defaultStyleProvider, 0, stampHeight, 195, 11, HorizontalTextAlignEnum.CENTER,
                    ComponentsUtils.getLocalizedMessage(executionType.name(), this.locale));
            ComponentsUtils.stretchTextField(jasperReportsContext, t, availableHeight);
            stampHeight += t.getHeight();
            availableHeight -=t.getHeight();
            stampElements.add(t);
        }
        this.stampHeight = stampHeight + 5;
    }
}

package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.IListPreparer;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.util.SbpUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Заполнитель строк и данных отчета по тезаурусу СБП счетов на оплату.
 *
 */
public class SbpInvoicePreparer implements IListPreparer<ThesaurusPrintElement, Map<String, String>> {

    /** Префикс к QR-коду */
    private static final String QR_CODE_SERVICE_DATA = "ST00012|";
    /**
     * Шаблон строки с содержимым QR-кода.
     * Формат: Name={0} // Получатель платежа|PersonalAcc={1} // Номер счета зачисления (номер банковского счета поставщика)|
     * BankName={2} // Наименование банка получателя платежа|BIC={3} // БИК|
     * CorrespAcc={4} // Номер кор./сч. банка получателя платежа|Sum={5} // Сумма платежа|Purpose={6} - Назначение платежа{7}{8}
     */
    private static final String QR_CODE_TEMPLATE = "Name={0}|PersonalAcc={1}|BankName={2}|BIC={3}|CorrespAcc={4}|Sum={5}|Purpose={6}{7}{8}";
    /**
     * The optional payee fields fill slots {7} and {8}. Each carries its own leading separator, so
     * an absent field leaves no empty pair.
     */
    private static final String QR_CODE_TEMPLATE_INN = "|PayeeINN={0}";
    private static final String QR_CODE_TEMPLATE_KPP = "|KPP={0}";
    private static final String SBP_INVOICE_GOODS_REF = "sbp_invoice_goods_ref";
    /**
     * Purpose text holds the invoice number, the invoice date, the formatted total and then the
     * VAT phrase.
     */
    private static final String QR_CODE_TEMPLATE_PURPOSE = "Оплата по счету №{0} от {1} на сумму {2} руб. {3}";

    @Override
    public void prepareListElement(IExportService exportService,
                                   Map<String, String> listRow,
                                   Map<String, Object> outListRow,
                                   Map<String, Object> extraData) {
        outListRow.putAll(listRow);
        List<Map<String, String>> goodsRefContent = exportService.getThesaurusContent(SBP_INVOICE_GOODS_REF,
                Collections.singletonMap("1", listRow.get("doc_id")), new String[] {"0"});
        // Map.replace converts unit only in rows that already contain that key. Other rows stay as
        // they are.
        goodsRefContent.forEach(row -> row.replace("unit", SbpUtils.toHtmlPower(row.get("unit"))));
        outListRow.put("goods", goodsRefContent);

        String base64Image = listRow.get("content");
        // Преобразуем QR-код из строки в переданном столбце
        // ...удаляем, если осталось, подстроку "data:image/png;base64," - обрезаем 22 символа в начале результата
        if (base64Image.startsWith("data:image/png;base64,")) {
            base64Image = base64Image.substring(22);
        }
        // A null content fails at startsWith above, and invalid Base64 makes decode throw
        // IllegalArgumentException.
        byte[] image = Base64.getDecoder().decode(base64Image);
        outListRow.put("content", new java.io.ByteArrayInputStream(image));

        // client_id must be a decimal number, otherwise parseLong throws NumberFormatException.
        InfOrganization org = exportService.getOrganization(Long.parseLong(listRow.get("client_id")));

        String bic = listRow.get("bic");
        InfBank infBank = exportService.getBankInfoFromBanksByBic(bic);

        BigDecimal amount = listRow.get("total_amount_with_nds") == null ? BigDecimal.ZERO :
        	new BigDecimal(listRow.get("total_amount_with_nds"));

        // Sum is in kopecks with fractions dropped: 1234.567 gives 123456. A missing total gives
        // "0".
        String sum = amount.multiply(new BigDecimal(100)).toBigInteger().toString();
        String nds = listRow.get("total_nds_amount") == null ? "0.00" : listRow.get("total_nds_amount");
        String invoiceNum = listRow.get("num_doc");
        String invoiceDate = listRow.get("date_doc");
        String inn = (String) org.getAttribute("INN");
        String kpp = (String) org.getAttribute("KPP");
        // The VAT phrase is used when any goods row has a rate. Otherwise the purpose says the
        // invoice is not subject to VAT.
        boolean ndsInfoExists = goodsRefContent.stream().anyMatch((row) -> row.get("nds_rate") != null);
        String purpose = MessageFormat.format(QR_CODE_TEMPLATE_PURPOSE, invoiceNum, invoiceDate, CurrencyExportUtils.getSbpSumFormatter().format(amount),
                ndsInfoExists ? "в т.ч НДС - " + nds + " руб." : "НДС не облагается");
        String name = org.getName();
        String bankName = infBank.getName();
        String bankCorrAccount = infBank.getBillCorr();
        outListRow.put("qr_code_text", createQrCodeText(name, listRow.get("account"), bankName,
                bic, bankCorrAccount, sum, purpose, inn, kpp));

        // name
        String bossFullName = exportService.getBossFullName();
        // Falls back to the organization's FIO attribute when no boss name is available.
        outListRow.put("client_name", bossFullName != null ? bossFullName : org.getAttribute("FIO"));

        // rcpt
        outListRow.put("rcpt_name", name);
        outListRow.put("rcpt_bank_name", bankName);
        outListRow.put("rcpt_inn", inn);
        outListRow.put("rcpt_kpp", kpp);
        outListRow.put("corr_account", bankCorrAccount);
    }

    /**
     * Формирует строку для создания QR-кода.
     * Обязательные поля: Name, PersonalAcc, BankName, BIC, CorrespAcc, Sum, Purpose.
     * Поддерживаемые дополнительные поля: PayeeINN, KPP.
     *
     * @param name Получатель платежа.
     * @param account Номер счета зачисления (номер банковского счета поставщика)
     * @param bankName Наименование банка получателя платежа
     * @param ibc БИК
     * @param corrAccount Номер кор./сч. банка получателя платежа
     * @param sum Сумма платежа
     * @param purpose Назначение платежа
     * @param payeeInn ИНН (при наличии) поставщика
     * @param kpp КПП (при наличии) поставщика
     *
     * @return Строка для формирования QR-кода счета на оплату.
     */
    private String createQrCodeText(String name, String account, String bankName, String ibc,
                                    String corrAccount, String sum, String purpose, String payeeInn, String kpp) {
        // The result is the fixed service prefix followed by the pipe-separated fields. INN and
        // KPP are appended only when they are not blank.
        return new StringBuilder(QR_CODE_SERVICE_DATA).append(MessageFormat.format(QR_CODE_TEMPLATE, name, account,
                bankName, ibc, corrAccount, sum, purpose,
                Util.isNotBlank(payeeInn) ? MessageFormat.format(QR_CODE_TEMPLATE_INN, payeeInn) : "",
                Util.isNotBlank(kpp) ? MessageFormat.format(QR_CODE_TEMPLATE_KPP, kpp) : "")).toString();
    }

}

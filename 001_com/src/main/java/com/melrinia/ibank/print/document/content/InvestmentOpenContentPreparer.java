/*
 * Builds printable descriptions for an order to open an investment account under a trust
 * management agreement. prepareContent gets the payment period text from the service and builds
 * the investment, interest and return account descriptions. It also adds the agreement name from a
 * system property and the verbal investment amount. Each account description is assembled from
 * document fields, with the layout chosen by that account's type field.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Класс для добавления дополнительной информации к данным документа "Поручение из документооборота на открытие
 * инвестиционного счета и заключение/прекращение соглашения доверительного управления  по ним"
 */
public class InvestmentOpenContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> contentData) {
        //Период
        contentData.put("INTEREST_PAYMENT_PERIOD",
                service.getInterestPaymentPeriodDescription(doc.getValueByName("INTEREST_PAYMENT_PERIOD")));

        //Инвестиционный счет
        String acc = null;
        // Switching on a String needs a non-null INVEST_ACC_TYPE; a type other than "0" or "1"
        // leaves the description null.
        switch ((String) doc.get("INVEST_ACC_TYPE")) {
            case "0": //Счет в банке
                // Built with doc.get and string concatenation; e.g. account A, BIC B and name N
                // give "A в B, N".
                acc = doc.get("INVEST_ACC") + " в " + doc.get("BANK_BIC") + ", " + doc.get("BANK_NAME");
                break;

            case "1":// Внешний счет
                acc = "Внешний счет";
                break;
        }
        contentData.put("INVEST_ACC_DESC", acc);

        //Счет проведения
        contentData.put("INTEREST_ACC_DESC", getInterestAccount(doc));

        //Счет возврата
        contentData.put("RETURN_INVEST_ACC_DESC", getReturnInvestAccount(doc));

        //Имя ДУ
        contentData.put("AGREEMENT_NAME", service.getSystemProperty("documents.investment_open.print.agreement_name"));

        //Сумма
        contentData.put("VERBAL_INVESTMENT_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(
                        service,
                        (BigDecimal) doc.get("INVESTMENT_AMOUNT"),
                        (String) doc.get("INVESTMENT_CUR"),
                        true)
        );
    }

    /**
     * Получить описание счета проведений в зависимости от типа счета проведения
     *
     * @param doc документ, описание счета которого формируется
     * @return описание счета проведения
     */
    private String getInterestAccount(InfExportDocument doc) {
        StringBuilder result = new StringBuilder();
        String interestAccountType = (String) doc.get("INTEREST_ACC_TYPE");
        // INTEREST_ACC_TYPE must be non-null; an unlisted type yields an empty string.
        switch (interestAccountType) {
            case "0":
                // бик, наименование в поле с номером счета
                result.append(doc.getValueByName("INTEREST_ACC"))
                        .append(" в ")
                        .append(doc.getValueByName("BANK_BIC"))
                        .append(", ")
                        .append(doc.getValueByName("BANK_NAME"));
                break;
            // Foreign-bank layout. When the SWIFT code is set it gives SWIFT code, bank name,
            // city, optional country code, country name and address; otherwise it gives BIC and
            // name.
            case "1":
                result.append(doc.getValueByName("INTEREST_ACC"))
                        .append(" в ");
                //SWIFT код
                String bankSwift = (String) doc.get("INTEREST_ACC_BANK_SWIFT");
                if (bankSwift != null) {
                    result.append(bankSwift)
                            .append(", ")
                            .append(doc.getValueByName("INTEREST_ACC_BANK_NAME"))
                            .append(", ")
                            .append(doc.getValueByName("INTEREST_ACC_BANK_CITY"))
                            .append(", ");

                    //Код страны
                    String countryCode = (String) doc.get("INTEREST_ACC_BANK_COUNTRY_CODE");
                    if (countryCode != null) {
                        // The country code carries its own trailing separator, so a missing code
                        // leaves no empty slot.
                        result.append(countryCode).append(", ");
                    }

                    //Название страны и адрес
                    result.append(doc.getValueByName("INTEREST_ACC_BANK_COUNTRY_NAME"))
                            .append(", ")
                            .append(doc.getValueByName("INTEREST_ACC_BANK_ADDRESS"));
                } else {
                    // Without a SWIFT code, the interest account's own BIC and bank name are used,
                    // not the document-level BANK_BIC.
                    result.append(doc.getValueByName("INTEREST_ACC_BANK_BIC"))
                            .append(", ")
                            .append(doc.getValueByName("INTEREST_ACC_BANK_NAME"));
                }

                break;
            case "2":
                // Returns the fixed text directly, skipping the builder.
                return "Счет депозита (капитализация %)";
        }

        return result.toString();
    }

    private String getReturnInvestAccount(InfExportDocument doc) {
        StringBuilder result = new StringBuilder();
        // Every result starts with the return account and " в ", followed by bank details chosen
        // by RETURN_INVEST_ACC_TYPE.
        result.append(doc.getValueByName("RETURN_INVEST_ACC")).append(" в ");

        // The Boolean is unboxed, so the field must be present; true selects the external layout.
        boolean isReturnAccExternal = (Boolean) doc.get("RETURN_INVEST_ACC_TYPE");
        if (isReturnAccExternal) {
            // Mirrors the foreign-bank case of getInterestAccount, using the RETURN_-prefixed
            // fields.
            String swiftCode = (String) doc.get("RETURN_INVEST_ACC_BANK_SWIFT");
            if (swiftCode != null) {
                result.append(swiftCode).append(", ")
                        .append(doc.getValueByName("RETURN_INVEST_ACC_BANK_NAME")).append(", ")
                        .append(doc.getValueByName("RETURN_INVEST_ACC_BANK_CITY")).append(", ");

                String bnkCntCode = (String) doc.get("RETURN_INVEST_ACC_BNK_CNT_CODE");
                if (bnkCntCode != null) {
                    result.append(bnkCntCode).append(", ");
                }
                //Название страны и адрес
                result.append(doc.getValueByName("RETURN_INVEST_ACC_BNK_CNT_NAME"))
                        .append(", ")
                        .append(doc.getValueByName("RETURN_INVEST_ACC_BANK_ADDRESS"));
            } else {
                result.append(doc.getValueByName("RETURN_INVEST_ACC_BANK_BIC"))
                        .append(", ")
                        .append(doc.getValueByName("RETURN_INVEST_ACC_BANK_NAME"));
            }
        } else {
            // An internal return account reuses the document's BANK_BIC and BANK_NAME, the same
            // bank shown for an investment account of type "0".
            result.append(doc.getValueByName("BANK_BIC"))
                    .append(", ")
                    .append(doc.getValueByName("BANK_NAME"));
        }

        return result.toString();
    }

}

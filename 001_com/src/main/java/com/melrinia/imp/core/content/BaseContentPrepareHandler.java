/*
 * Phase methods that every imported document goes through while its content is prepared. Each
 * method is tagged with a PrepareContentPhase and gets its arguments through @Inject, either by
 * type or by a named value. Together they remove unused fields, trim values, normalise the
 * document number, fill gaps from a new-document template, normalise amounts, replace disallowed
 * characters, and check required fields and field syntax. All of them change the same
 * ImportDocument in place, and ContentPrepareHandlers pairs them with per-type handlers.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Базовые фазы подготовки содержимого, общие для всех типов документов.
 */
@Bean
public class BaseContentPrepareHandler {

    /**
     * One filter instance is shared by all calls. It has no fields, so sharing it carries no state
     * between documents.
     */
    private static final CharacterFilter CHARACTER_FILTER = new CharacterFilter();

    @Phase(PrepareContentPhase.REMOVE_UNUSED_FIELDS_PHASE)
    public void removeUnusedFields(@Inject ImportDocument document,
                                   @Inject("UNUSED_FIELDS") Collection<String> unusedFields) {
        // A listed name removes the plain field and the same field in every list record.
        document.keySet().removeIf(key -> unusedFields.contains(key) ||
                unusedFields.contains(key.substring(key.lastIndexOf('.') + 1)) && key.indexOf('.') > 0);
        // Fields whose value is null are dropped as well, so later phases see only non-null
        // values.
        document.values().removeIf(value -> value == null);
    }

    @Phase(PrepareContentPhase.TRIM_CONTENT_PHASE)
    public void trimContent(@Inject ImportDocument document) {
        // Values are replaced through entry.setValue, so no keys are added or removed during the
        // loop.
        for (Map.Entry<String, String> entry : document.entrySet()) {
            if (entry.getValue() != null) {
                entry.setValue(entry.getValue().trim());
            }
        }
    }

    /**
     * Числовой номер документа записывается без ведущих нулей, слишком длинный номер
     * сокращается до последних допустимых символов.
     */
    @Phase(PrepareContentPhase.PREPARE_NUMBER_FIELDS_PHASE)
    public void prepareNumberFields(@Inject ImportDocument document, @Inject IFieldMetaSource fieldMetaSource) {
        String num = document.get("NUM_DOC");
        if (ImportUtils.isEmpty(num)) {
            return;
        }
        // Leading zeros are removed only from numbers made entirely of digits. The lookahead keeps
        // the last digit, so "000" becomes "0" and "0012" becomes "12", while "A-007" stays
        // unchanged.
        if (num.matches("\\d+")) {
            num = num.replaceFirst("^0+(?=\\d)", "");
        }
        InfField field = fieldMetaSource.isValid() ? fieldMetaSource.getFieldInfo("NUM_DOC") : null;
        // The length limit applies only when field metadata exists and the field is not
        // date-formatted; otherwise the limit is 0 and nothing is cut. With length 6, "1234567"
        // keeps its last six characters, "234567".
        int length = field != null && !"date".equals(field.getFormatter()) ? field.getFieldLength() : 0;
        if (length > 0 && num.length() > length) {
            num = num.substring(num.length() - length);
        }
        document.put("NUM_DOC", num);
    }

    /**
     * Пустые поля заполняются из шаблона нового документа (номер, дата и значения по
     * умолчанию).
     */
    @Phase(PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE)
    public void prepareNumAndDoc(@Inject ImportDocument document, @Inject IDocumentSource documentSource) {
        HashMap<String, String> params = new HashMap<>();
        // a salary registry or budget expense list names its BIC as BIC, a payment as PAYER_BANK_BIC
        String bic = document.get("PAYER_BANK_BIC");
        // The template is asked for values matching the payer's BIC and account. PAYER_BANK_BIC is
        // used when present, and BIC otherwise.
        params.put("bic", ImportUtils.isEmpty(bic) ? document.get("BIC") : bic);
        params.put("acc", document.get("PAYER_ACCOUNT"));
        ImportDocument template = documentSource.createTemplate(document.getDocType(), params);
        for (Map.Entry<String, String> entry : template.entrySet()) {
            // A template value is copied only where the document field is empty and the template
            // value is not, so values already in the document always win.
            if (ImportUtils.isEmpty(document.get(entry.getKey())) && !ImportUtils.isEmpty(entry.getValue())) {
                document.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Суммы (поля с числовым форматом) приводятся к виду с точкой и нужным числом знаков,
     * например "1 000,5" дает "1000.50".
     */
    @Phase(PrepareContentPhase.PREPARE_AMOUNT_FIELDS_PHASE)
    public void prepareAmountFields(@Inject ImportDocument document, @Inject IFieldMetaSource fieldMetaSource) {
        // Without valid metadata, amounts are left exactly as imported.
        if (!fieldMetaSource.isValid()) {
            return;
        }
        // The loop runs over a copy of the keys, so the put calls inside it cannot disturb the
        // iteration.
        for (String key : new ArrayList<>(document.keySet())) {
            String value = document.get(key);
            if (ImportUtils.isEmpty(value)) {
                continue;
            }
            InfField field = fieldMetaSource.getFieldInfo(key);
            if (field == null || !"number".equals(field.getFormatter()) || field.getFormatterRule() == null) {
                continue;
            }
            String rule = field.getFormatterRule();
            int scale;
            try {
                // The scale is the part of the formatter rule before the first ';', so "2;..."
                // gives 2. A rule with no ';', or a non-numeric prefix, skips the field, and so
                // does a scale of 0 or less.
                scale = Integer.parseInt(rule.indexOf(';') >= 0 ? rule.substring(0, rule.indexOf(';')) : "0");
            } catch (NumberFormatException e) {
                continue;
            }
            if (scale <= 0) {
                continue;
            }
            try {
                // Plain spaces are removed and the comma becomes a point, so "1 000,5" turns into
                // 1000.5 and, at scale 2 with half-up rounding, into "1000.50". Likewise "1,005"
                // becomes "1.01".
                BigDecimal amount = new BigDecimal(value.replace(" ", "").replace(',', '.'));
                document.put(key, amount.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString());
            } catch (NumberFormatException | ArithmeticException e) {
                // A value that still fails to parse stops the import with an error naming the
                // field and the raw value.
                throw new ImportException("Некорректное значение суммы в поле " + key + ": " + value);
            }
        }
    }

    @Phase(PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE)
    public void replaceIncorrectValues(@Inject ImportDocument document) {
        // The false argument keeps line breaks, which multi-line fields need.
        CHARACTER_FILTER.replaceIncorrectValues(false, document);
    }

    /**
     * Проверяет обязательные поля и значения полей по описанию типа документа.
     */
    @Phase(PrepareContentPhase.VALIDATE_CONTENT_PHASE)
    public void validateContent(@Inject ImportDocument document, @Inject IFieldMetaSource fieldMetaSource,
                                @Inject("EXCLUDED_FOR_VALIDATION_FIELDS") Collection<String> excludedFields,
                                @Inject("REQUIRED_FOR_VALIDATION_FIELDS") Collection<String> requiredFields) {
        // The required-field check runs even without metadata. The message uses the field's native
        // name when one is known and the key otherwise.
        for (String required : requiredFields) {
            if (ImportUtils.isEmpty(document.get(required))) {
                InfField field = fieldMetaSource.isValid() ? fieldMetaSource.getFieldInfo(required) : null;
                String name = field != null && field.getNativeName() != null ? field.getNativeName() : required;
                throw new ImportException("Не заполнено обязательное поле \"" + name + "\"");
            }
        }
        if (!fieldMetaSource.isValid()) {
            return;
        }
        // Every field not listed as excluded is then checked against its metadata, which may be
        // null for fields the description does not know.
        SyntaxValidator validator = new SyntaxValidator(fieldMetaSource);
        for (Map.Entry<String, String> entry : document.entrySet()) {
            if (!excludedFields.contains(entry.getKey())) {
                validator.validateField(entry.getKey(), entry.getValue(), fieldMetaSource.getFieldInfo(entry.getKey()));
            }
        }
    }
}

/*
 * Holds one document type definition: its ordered field list, an optional meta section and key
 * field information. Its methods read values out of content arrays whose slots are indexed by
 * field id. The constructor indexes the fields by upper-case name, by online name and by id, and
 * builds a nested ContentMeta for each list field so that its records can be described the same
 * way. Lookups go through getField, which tries the name map first and the online name map second,
 * and the string, export, record and key-acceptance helpers all rely on it. A fixed static table
 * translates upper-case meta keys into meta section field names for the InfDocumentMeta methods.
 */
package com.melrinia.sinker.content;

import com.melrinia.ibank.print.document.data.InfDocumentMeta;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentMeta implements InfDocumentMeta {
    /**
     * Built once and unmodifiable. getFieldNameByMeta and hasFieldNameByMeta use it to turn keys
     * such as "BANK_NAME" into meta section names.
     */
    private static final Map<String, String> META_FIELD_NAMES = initCodes();
    private final String type;
    private final String category;
    private final String description;
    private final List<ContentField> fields;
    /**
     * A field's id is also its slot in content arrays, as getRecordCount and getRecordValues read
     * content[field.getId()].
     */
    private final Map<Integer, ContentField> id2field;
    /**
     * Linked maps keep declaration order, so keySet() lists names in field order.
     */
    private final Map<String, ContentField> name2field;
    private final Map<String, ContentField> onlineName2field;
    /**
     * Keyed by the list field's name as declared, not upper-cased.
     */
    private final Map<String, ContentMeta> listFields2Meta;
    private final MetaSection metaSection;
    private final KeyFieldInfo keyFieldInfo;
    private final boolean attachments;
    private final boolean drafts;

    /**
     * When two fields share a name, online name or id, the later one replaces the earlier one in
     * that map, while the fields list keeps both.
     */
    ContentMeta(String type, String category, String description, List<ContentField> fields, MetaSection metaSection, KeyFieldInfo keyFieldInfo) {
        this.type = type;
        this.category = category;
        this.description = description;
        this.fields = fields;
        this.metaSection = metaSection;
        this.keyFieldInfo = keyFieldInfo;
        this.id2field = new HashMap();
        this.name2field = new LinkedHashMap();
        this.onlineName2field = new LinkedHashMap();
        this.listFields2Meta = new HashMap();
        Iterator fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            ContentField f = (ContentField)fieldIterator.next();
            this.name2field.put(f.getName(), f);
            this.onlineName2field.put(f.getOnlineName(), f);
            this.id2field.put(Integer.valueOf(f.getId()), f);
            if(f.isListField()) {
                // Record metas have no meta section or key info, so their attachments and drafts
                // flags are false. A list field "ITEMS" in type "pay" gets the type "ITEMS:pay".
                ContentMeta recordMeta = new ContentMeta(f.getName() + ":" + type, "list-field", "Списковое поле " + f.getName(), f.getFields(), (MetaSection)null, (KeyFieldInfo)null);
                this.listFields2Meta.put(f.getName(), recordMeta);
            }
        }

        // Both flags are fixed at construction and are false when there is no meta section.
        this.attachments = metaSection != null && metaSection.hasField("hasAttachments");
        this.drafts = metaSection != null && metaSection.hasField("hasDrafts");
    }

    public String getType() {
        return this.type;
    }

    public String getCategory() {
        return this.category;
    }

    public String getDescription() {
        return this.description;
    }

    public KeyFieldInfo getKeyFieldInfo() {
        return this.keyFieldInfo;
    }

    public List<ContentField> getFields() {
        return this.fields;
    }

    public int getFieldCount() {
        return this.fields.size();
    }

    public MetaSection getMetaSection() {
        return this.metaSection;
    }

    /**
     * Requires a meta section, which the record metas built for list fields do not have.
     */
    public MetaSectionField getMetaSectionField(String metaName) {
        return this.metaSection.getField(metaName);
    }

    public boolean hasMetaSectionField(String metaName) {
        return this.metaSection.hasField(metaName);
    }

    public ContentField getField(String name) {
        if(name == null) {
            return null;
        } else {
            // Names are matched only in upper case, then online names as given, then lower-cased.
            // For "Sum" this tries "SUM" in names, then "Sum" and "sum" in online names.
            ContentField field = (ContentField)this.name2field.get(name.toUpperCase());
            return field != null?field:((ContentField)this.onlineName2field.get(name) != null?(ContentField)this.onlineName2field.get(name):(ContentField)this.onlineName2field.get(name.toLowerCase()));
        }
    }

    /**
     * Returns null for an unknown name and throws ClassCastException when the field is not a
     * ContentFields.
     */
    public ContentFields getListField(String name) {
        return (ContentFields)this.getField(name);
    }

    public ContentField getField(int id) {
        return (ContentField)this.id2field.get(Integer.valueOf(id));
    }

    public Set<String> keySet() {
        return this.name2field.keySet();
    }

    public ContentMeta getRecordMeta(String name) {
        return (ContentMeta)this.listFields2Meta.get(name);
    }

    /**
     * Returns 0 when content is null, the name is unknown, the field id is beyond content, or the
     * slot is not an array. For example, a slot holding three records gives 3.
     */
    public int getRecordCount(String listField, Object[] content) {
        ContentField field = this.getField(listField);
        if(content != null && field != null && field.getId() < content.length) {
            Object val = content[field.getId()];
            if(!(val instanceof Object[])) {
                return 0;
            } else {
                Object[] recs = (Object[])((Object[])val);
                return recs.length;
            }
        } else {
            return 0;
        }
    }

    /**
     * pos must be non-negative. Only pos >= length is turned into null, as are the same missing
     * cases as getRecordCount and a record that is not an array.
     */
    public Object[] getRecordValues(String listField, int pos, Object[] content) {
        ContentField field = this.getField(listField);
        if(content != null && field != null && field.getId() < content.length) {
            Object val = content[field.getId()];
            if(!(val instanceof Object[])) {
                return null;
            } else {
                Object[] recs = (Object[])((Object[])val);
                if(pos >= recs.length) {
                    return null;
                } else {
                    val = recs[pos];
                    return !(val instanceof Object[])?null:(Object[])((Object[])val);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * All public getStringValue overloads resolve the field and then delegate to the private
     * three-argument form at the end.
     */
    public String getStringValue(String name, Object[] content) {
        return this.getStringValue(this.getField(name), content, (String)null);
    }

    public String getStringValue(String name, Object[] content, String defaultValue) {
        return this.getStringValue(this.getField(name), content, defaultValue);
    }

    public String getStringValue(int id, Object[] content) {
        return this.getStringValue(id, content, (String)null);
    }

    public String getStringValue(int id, Object[] content, String defaultValue) {
        return this.getStringValue(this.getField(id), content, defaultValue);
    }

    String getStringValue(ContentField field, Object[] content) {
        return this.getStringValue(field, content, (String)null);
    }

    /**
     * Looks a value up under the field's name, or under the decimal id such as "5" for id 5. A
     * missing key passes null to the field's conversion. An unknown id returns null.
     */
    public Object getTypedValue(int id, boolean byName, Map<String, String> content) {
        ContentField field = this.getField(id);
        if(field == null) {
            return null;
        } else {
            String stringValue = byName?(String)content.get(field.getName()):(String)content.get(String.valueOf(id));
            return field.getTypedValue(stringValue);
        }
    }

    /**
     * The result type is not checked, so a wrong T fails only where the caller uses the value.
     */
    public <T> T getExportedValue(String name, Object[] content) {
        ContentField field = this.getField(name);
        return field == null?null:field.getExportedValue(content);
    }

    public boolean hasAttachments() {
        return this.attachments;
    }

    public boolean hasDrafts() {
        return this.drafts;
    }

    /**
     * Documents whose meta section has "singleRecipient" go to one recipient only.
     */
    @Override
    public boolean isSingleRecipient() {
        // False when there is no meta section.
        return this.metaSection != null && this.metaSection.hasField("singleRecipient");
    }

    /**
     * The definition has one description for all locales.
     */
    @Override
    public String getDocumentNativeName(java.util.Locale locale) {
        return this.description;
    }

    /**
     * Accepts a known field name, or a key of the form LIST.x.FIELD where LIST is a list field and
     * FIELD belongs to its record meta. The middle part is not checked. "ITEMS.3.AMOUNT" is
     * accepted if AMOUNT is a record field, while "ITEMS.AMOUNT" is refused because it has no
     * second dot. key must be non-null.
     */
    boolean acceptKey(String key) {
        if(this.getField(key) != null) {
            return true;
        } else {
            int pos = key.indexOf(46);
            if(pos == -1) {
                return false;
            } else {
                String fieldName = key.substring(0, pos);
                ContentMeta recordMeta = this.getRecordMeta(fieldName);
                if(recordMeta == null) {
                    return false;
                } else {
                    int pos2 = key.indexOf(46, pos + 1);
                    if(pos2 == -1) {
                        return false;
                    } else {
                        String keyName = key.substring(pos2 + 1);
                        ContentField field = recordMeta.getField(keyName);
                        return field != null;
                    }
                }
            }
        }
    }

    /**
     * Has one entry per field name. Fields that share a name end up in one entry, and values may
     * be null.
     */
    public Map<String, Object> toExportMap(Object[] content) {
        Map<String, Object> result = new HashMap();
        Iterator fieldIterator = this.getFields().iterator();

        while(fieldIterator.hasNext()) {
            ContentField field = (ContentField)fieldIterator.next();
            result.put(field.getName(), this.getExportedValue(field.getName(), content));
        }

        return result;
    }

    @Override
    public String getFieldNameByMeta(String fieldName) {
        // For example, "BANK_NAME" becomes "bankname", that meta section field is looked up, and
        // its field name is returned. Requires a meta section and a matching meta field.
        return this.getMetaSectionField((String)META_FIELD_NAMES.get(fieldName)).getFieldName();
    }

    @Override
    public boolean hasFieldNameByMeta(String fieldName) {
        return this.hasMetaSectionField((String)META_FIELD_NAMES.get(fieldName));
    }

    /**
     * The values are not always the lower-cased key. For example, BANK_NAME maps to "bankname",
     * ADDRESS_TYPE to "addressType" and RCPT_BANK_ACCOUNT to "rcpt_bank_acc".
     */
    private static Map<String, String> initCodes() {
        HashMap codes = new HashMap();
        codes.put("DATE", "date");
        codes.put("NUMBER", "number");
        codes.put("BIC", "bic");
        codes.put("BIC_TYPE", "bic_type");
        codes.put("ACCOUNT", "account");
        codes.put("AMOUNT", "amount");
        codes.put("CURRENCY", "currency");
        codes.put("LIMIT_CHECK_DATE", "limit_check_date");
        codes.put("LIMIT_CHECK_AMOUNT", "limit_check_amount");
        codes.put("BANK_NAME", "bankname");
        codes.put("BANK_ACCOUNT", "bankaccount");
        codes.put("BANK_ENG_NAME", "bankengname");
        codes.put("CARD_NUMBER", "cardnum");
        codes.put("OKPO", "okpo");
        codes.put("CARD_TYPE", "cardtype");
        codes.put("RCPT_BIC", "rcpt_bic");
        codes.put("RCPT_BANK_NAME", "rcpt_bankname");
        codes.put("RCPT_BANK_ENG_NAME", "rcpt_bankengname");
        codes.put("RCPT_BANK_ACCOUNT", "rcpt_bank_acc");
        codes.put("RCPT_ACCOUNT", "rcpt_account");
        codes.put("RCPT_NAME", "rcpt_name");
        codes.put("RCPT_INN", "rcpt_inn");
        codes.put("RCPT_CARD_NUMBER", "rcpt_cardnum");
        codes.put("RCPT_CARD_TYPE", "rcpt_cardtype");
        codes.put("RCPT_CURRENCY", "rcpt_currency");
        codes.put("RCPT_BIC_TYPE", "rcpt_bic_type");
        codes.put("DEPOSIT_NAME", "deposit_name");
        codes.put("BUDGET_CODE", "budgetcode");
        codes.put("BUDGET_CODE_DESCRIPTION", "budgetcodedescription");
        codes.put("BUDGET_NAME", "budgetname");
        codes.put("LIMIT_OLD", "limitold");
        codes.put("LIMIT_NEW", "limitnew");
        codes.put("ADDRESS", "address");
        codes.put("ADDRESS_TYPE", "addressType");
        codes.put("CHANNEL", "chanel");
        codes.put("CLIENT_NAME", "client_name");
        codes.put("INTERNAL_CLIENT_NAME", "internal_client_name");
        codes.put("PAID_AMOUNT", "paid_amount");
        codes.put("CLIENT_FIRST_NAME", "client_first_name");
        codes.put("CLIENT_LAST_NAME", "client_last_name");
        codes.put("CLIENT_MIDDLE_NAME", "client_middle_name");
        codes.put("CLIENT_FULL_NAME", "client_full_name");
        codes.put("CLIENT_ENG_FULL_NAME", "client_eng_full_name");
        codes.put("CLIENT_BIRTHDAY", "client_birthday");
        codes.put("CLIENT_INN", "client_inn");
        codes.put("CLIENT_PASSPORT_SERIES", "client_passport_series");
        codes.put("CLIENT_PASSPORT_NUMBER", "client_passport_number");
        codes.put("CLIENT_PASSPORT_DATE", "client_passport_date");
        codes.put("CLIENT_PASSPORT_ISSUER", "client_passport_issuer");
        codes.put("CLIENT_COUNTRY", "client_country");
        codes.put("CLIENT_ENG_COUNTRY", "client_eng_country");
        codes.put("CLIENT_COUNTRY_CODE", "client_country_code");
        codes.put("CLIENT_ADDRESS_REG_LATIN", "client_address_reg_latin");
        codes.put("CLIENT_ADDRESS_REG", "client_address_reg");
        codes.put("BANK_COUNTRY_CODE", "bank_country_code");
        codes.put("BANK_ENG_COUNTRY", "bank_eng_country");
        codes.put("BANK_ENG_CITY", "bank_eng_city");
        codes.put("BANK_ENG_ADDRESS", "bank_eng_address");
        codes.put("RCPT_BANK_COUNTRY_CODE", "rcpt_bank_country_code");
        codes.put("RCPT_BANK_ENG_COUNTRY", "rcpt_bank_eng_country");
        codes.put("RCPT_BANK_ENG_CITY", "rcpt_bank_eng_city");
        codes.put("RCPT_BANK_ENG_ADDRESS", "rcpt_bank_eng_address");
        codes.put("RATE", "rate");
        codes.put("BASE_CURRENCY", "base_currency");
        codes.put("BASE_CURRENCY_NOMINAL", "base_currency_nominal");
        codes.put("RCPT_AMOUNT", "rcpt_amount");
        codes.put("DEBIT_AMOUNT", "debit_amount");
        codes.put("DEBIT_CURRENCY", "debit_currency");
        codes.put("PAYER_NAME", "payer_name");
        return Collections.unmodifiableMap(codes);
    }

    /**
     * Returns defaultValue both when the field is unknown and when the field yields null for this
     * content.
     */
    private String getStringValue(ContentField field, Object[] content, String defaultValue) {
        String result = null;
        if(field != null) {
            result = field.getStringValue(content);
        }

        return result != null?result:defaultValue;
    }
}

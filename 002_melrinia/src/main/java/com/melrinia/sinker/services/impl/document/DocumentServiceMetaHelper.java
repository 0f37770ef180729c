/*
 * Gathers display metadata for one document type. The type name is stored with a "doc/" prefix,
 * and getDocumentMeta reads the type's meta section into name-value pairs. It then adds the
 * list-view pattern and fields from the short_doc_info resource, plus whether a print form exists,
 * and returns these with the full metadata.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.document.model.ShortDocInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentServiceMetaHelper {
    private final String docType;

    DocumentServiceMetaHelper(String docType) {
        this.docType = "doc/" + docType;
    }

    DocumentMetaResponse getDocumentMeta() {
        ContentMeta contentMetaDef= ContentConverter.getDocDef(docType);
//        контейнер, в котором будут храниться мета-инфо в виде пар "наименование-значение"
        Map<String, Object> metaSectionValues = new HashMap<>();
//        извлечение мета-инфо из описателя формы
        for (MetaSectionField metaSectionField: contentMetaDef.getMetaSection().getFields()) {
//            значения мета-инфо кладем в формате "наименование-значение"
//            для поля с признаком fieldName кладется имя поля, иначе значение ("value")
            metaSectionValues.put(metaSectionField.getName(),
                    metaSectionField.isFieldName() ? metaSectionField.getFieldName() : metaSectionField.getValue());
        }
        // информация о полях, видимая в списке
        ShortDocInfo shortDocInfo = getShortInfo(docType);
        return new DocumentMetaResponse(metaSectionValues, contentMetaDef, shortDocInfo, ExportUtils.hasDocumentPrintForm(docType));
    }

    private ShortDocInfo getShortInfo(String docType) {
        Map map = (Map) Handler.getResource("short_info", "handlers/short_doc_info");
        // The resource is keyed by the prefixed type, so "payment" is looked up as "doc/payment";
        // a type without an entry gives null short info.
        map = (Map) map.get(docType);
        if (map == null) {
            return null;
        }

//        формат отображения записи в списке документов
        String pattern = (String)map.get("pattern");
//        поля, представленные в списке
        List<String> fields = (List<String>)map.get("fields");
        return  new ShortDocInfo(pattern, fields.toArray(new String[0]));
    }
}

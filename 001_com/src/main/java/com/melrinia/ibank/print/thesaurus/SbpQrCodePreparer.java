/*
 * Prepares each SBP QR code thesaurus row for printing. It copies the row, turns the base64
 * content into an image stream and builds a readable lifetime from the value and unit columns. For
 * customer rows it also builds a combined customer line.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.IListPreparer;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Заполнитель строк и данных отчета по тезаурусу СБП QR-кодов.
 *
 */
public class SbpQrCodePreparer implements IListPreparer<ThesaurusPrintElement, Map<String, String>> {

    @Override
    public void prepareListElement(IExportService exportService,
                                   Map<String, String> listRow,
                                   Map<String, Object> outListRow,
                                   Map<String, Object> extraData) {
        outListRow.putAll(listRow);
        String base64Image = listRow.get("content");
        // Преобразуем QR-код из строки в переданном столбце
        // ...удаляем, если осталось, подстроку "data:image/png;base64," - обрезаем 22 символа в начале результата
        if (base64Image.startsWith("data:image/png;base64,")) {
            base64Image = base64Image.substring(22);
        }
        byte[] image = Base64.getDecoder().decode(base64Image);
        // Replaces the copied string under content with a stream over the decoded bytes; invalid
        // base64 makes the decoder throw IllegalArgumentException.
        outListRow.put("content", new java.io.ByteArrayInputStream(image));
        String ttl_unit = listRow.get("qr_ttl_unit");
        String qr_ttl = listRow.get("qr_ttl_value");
        // Unit codes 0, 1 and 2 append minute, hour and day suffixes, so value 15 with unit 1
        // becomes "15 ч.". Any other unit leaves the value bare.
        if("0".equals(ttl_unit)){
        	qr_ttl = qr_ttl + " мин.";
        }
        if("1".equals(ttl_unit)){
        	qr_ttl = qr_ttl + " ч.";
        }
        if("2".equals(ttl_unit)){
        	qr_ttl = qr_ttl + " дн.";
        }
        outListRow.put("qr_ttl", qr_ttl);
        if("1".equals(listRow.get("is_customer"))) {
            // Blank parts are dropped before joining, so a name alone gives just the name, and
            // both parts blank give an empty string.
            String customerInfo = (Stream.of(listRow.get("customer_name"), listRow.get("customer_id"))
                    .filter((value) -> !Util.isBlank(value))
                    .collect(Collectors.joining(", ")));
            outListRow.put("customer_info", customerInfo);
        }
    }

}

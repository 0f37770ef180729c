/*
 * Fills HSSF workbook templates. fill finds the first row holding a #{NAME} marker, repeats it
 * once per item and fills each copy from its item map. It then replaces ${NAME} markers across the
 * whole sheet from a single map. exportOpers clones the template sheet for each operations report
 * and drops the original; exportPaymentRegistry fills the first sheet in place. Hidden field names
 * apply to both passes: they hide columns of the data row and blank their markers.
 */
package com.melrinia.sinker.export.xls;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Заполнение XLS-шаблонов (схема XLSTemplate) данными выгрузки.
 * <p>
 * Разметка шаблона (первый лист): <code>${ИМЯ}</code> в тексте ячейки заменяется значением
 * заголовка или параметра; первая строка, где есть <code>#{ИМЯ}</code>, - строка данных, она
 * повторяется для каждой записи (без записей удаляется). Колонки строки данных, чьё поле в списке
 * скрываемых, скрываются, а такие <code>${ИМЯ}</code> дают пустую строку. Ячейка из одной
 * ссылки на сумму пишется числом.
 */
public final class ExportXls {

    private static final Pattern HEADER_FIELD = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern ROW_FIELD = Pattern.compile("#\\{([^}]+)}");
    /**
     * Only plain decimal strings such as "-1234.50" are turned into numeric cells; anything else
     * stays text.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * Fields whose lone marker in a cell is written as a number rather than text.
     */
    private static final Set<String> AMOUNT_FIELDS = new HashSet<>(Arrays.asList(
            "D", "C", "IB", "OB", "CV", "DV", "AMOUNT", "SUM"));

    private ExportXls() {
    }

    /**
     * Одна книга, по листу на выписку счета; лист называется номером счета.
     */
    public static void exportOpers(List<OperationsReport> reports, InputStream template, OutputStream outputStream,
                                   String[] hideFieldNames) throws IOException {
        try (Workbook workbook = new HSSFWorkbook(template)) {
            Set<String> hidden = toSet(hideFieldNames);
            Set<String> sheetNames = new HashSet<>();
            for (OperationsReport report : reports) {
                // Sheet 0 stays the untouched template for every clone and is removed only after
                // all reports are written, so the output holds just the filled copies.
                Sheet sheet = workbook.cloneSheet(0);
                List<Map<String, String>> topics = new ArrayList<>();
                // Topics are collected into a list because fill needs their count before it writes
                // any rows.
                for (Iterator<Map<String, String>> it = report.getTopics(); it.hasNext(); ) {
                    topics.add(it.next());
                }
                fill(sheet, report.getHeader(), topics, hidden);
                String name = MachineExportUtils.trimToEmpty(report.getHeader().get("AC"));
                name = name.isEmpty() ? "Выписка" : name;
                String unique = name;
                // Repeated account numbers get a numbered suffix: a second "40702" sheet becomes
                // "40702 (2)" and a third "40702 (3)".
                for (int i = 2; !sheetNames.add(unique); i++) {
                    unique = name + " (" + i + ")";
                }
                workbook.setSheetName(workbook.getSheetIndex(sheet), unique);
            }
            workbook.removeSheetAt(0);
            workbook.write(outputStream);
        }
    }

    /**
     * Реестр платежей: одна строка данных на платеж, параметры - в ячейки <code>${ИМЯ}</code>.
     */
    public static void exportPaymentRegistry(List<Map<String, String>> payments, InputStream template,
                                             OutputStream outputStream, String[] hideFieldNames,
                                             Map<String, String> params) throws IOException {
        try (Workbook workbook = new HSSFWorkbook(template)) {
            // Writes into the template's own first sheet; other sheets are left untouched.
            fill(workbook.getSheetAt(0), params, payments, toSet(hideFieldNames));
            workbook.write(outputStream);
        }
    }

    private static Set<String> toSet(String[] names) {
        // Null means nothing is hidden.
        return names == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(names));
    }

    private static void fill(Sheet sheet, Map<String, String> values, List<Map<String, String>> items,
                             Set<String> hidden) {
        // Without a data row, only the ${NAME} pass runs.
        int templateRowNum = findRowTemplate(sheet);
        if (templateRowNum >= 0) {
            Row templateRow = sheet.getRow(templateRowNum);
            hideColumns(sheet, templateRow, hidden);
            int count = items.size();
            // Rows below the data row move down count - 1 places to make room for the copies; when
            // the template is the last row, nothing needs moving.
            if (count > 1 && templateRowNum < sheet.getLastRowNum()) {
                sheet.shiftRows(templateRowNum + 1, sheet.getLastRowNum(), count - 1);
            }
            // Filling runs backwards, so the template row is filled last, after every copy has
            // been taken from its unfilled markers. For three items, rows t+2 and t+1 are copies
            // and row t is the template itself.
            for (int i = count - 1; i >= 0; i--) {
                Row row = i == 0 ? templateRow : copyRow(sheet, templateRow, templateRowNum + i);
                fillRow(row, items.get(i), hidden);
            }
            // With no items, the data row is removed and the rows below close the gap.
            if (count == 0) {
                sheet.removeRow(templateRow);
                if (templateRowNum < sheet.getLastRowNum()) {
                    sheet.shiftRows(templateRowNum + 1, sheet.getLastRowNum(), -1);
                }
            }
        }
        // This pass runs after the data rows are filled, so values written into them are scanned
        // too; only text that still contains "${" is touched.
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getCellType() == CellType.STRING && cell.getStringCellValue().contains("${")) {
                    setValue(cell, cell.getStringCellValue(), HEADER_FIELD, values, hidden);
                }
            }
        }
    }

    private static int findRowTemplate(Sheet sheet) {
        for (Row row : sheet) {
            for (Cell cell : row) {
                // Only the first matching row counts; any later row with #{...} markers is not
                // treated as a data row.
                if (cell.getCellType() == CellType.STRING && ROW_FIELD.matcher(cell.getStringCellValue()).find()) {
                    return row.getRowNum();
                }
            }
        }
        return -1;
    }

    private static void hideColumns(Sheet sheet, Row templateRow, Set<String> hidden) {
        for (Cell cell : templateRow) {
            if (cell.getCellType() != CellType.STRING) {
                continue;
            }
            Matcher matcher = ROW_FIELD.matcher(cell.getStringCellValue());
            while (matcher.find()) {
                if (hidden.contains(matcher.group(1))) {
                    // A column is hidden if any marker in its cell names a hidden field.
                    sheet.setColumnHidden(cell.getColumnIndex(), true);
                }
            }
        }
    }

    private static Row copyRow(Sheet sheet, Row source, int rowNum) {
        // Copies the height, the style and any string or numeric value; other cell types, such as
        // formulas, come out blank with only the style.
        Row row = sheet.createRow(rowNum);
        row.setHeight(source.getHeight());
        for (Cell sourceCell : source) {
            Cell cell = row.createCell(sourceCell.getColumnIndex());
            cell.setCellStyle(sourceCell.getCellStyle());
            if (sourceCell.getCellType() == CellType.STRING) {
                cell.setCellValue(sourceCell.getStringCellValue());
            } else if (sourceCell.getCellType() == CellType.NUMERIC) {
                cell.setCellValue(sourceCell.getNumericCellValue());
            }
        }
        return row;
    }

    private static void fillRow(Row row, Map<String, String> item, Set<String> hidden) {
        for (Cell cell : row) {
            if (cell.getCellType() == CellType.STRING) {
                setValue(cell, cell.getStringCellValue(), ROW_FIELD, item, hidden);
            }
        }
    }

    private static void setValue(Cell cell, String text, Pattern pattern, Map<String, String> values,
                                 Set<String> hidden) {
        Matcher matcher = pattern.matcher(text);
        // The numeric path needs the whole cell text to be one marker of an amount field that is
        // not hidden. A whole-cell "#{D}" whose converted amount matches NUMBER becomes a numeric
        // cell, while "Sum: #{D}" always stays text.
        if (matcher.matches() && AMOUNT_FIELDS.contains(matcher.group(1)) && !hidden.contains(matcher.group(1))) {
            String amount = MachineExportUtils.toPlainAmount(values.get(matcher.group(1)));
            if (NUMBER.matcher(amount).matches()) {
                cell.setCellValue(new BigDecimal(amount).doubleValue());
                return;
            }
        }
        // matches() moved the matcher, so it is reset before the find loop; an amount that does
        // not match NUMBER also ends up here as text.
        matcher.reset();
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // Hidden fields give empty text; quoteReplacement keeps "$" and "\" in values from
            // being read as group references.
            String value = hidden.contains(name) ? "" : MachineExportUtils.trimToEmpty(values.get(name));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        cell.setCellValue(result.toString());
    }
}

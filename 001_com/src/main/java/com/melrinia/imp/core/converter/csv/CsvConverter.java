/*
 * Converts a CSV file by reading a header row, translating its column names through ColumnMapping,
 * then writing one ImportDocument per following row through IBankDocumentWriter.
 * try-with-resources closes both files even when a row fails.
 */
package com.melrinia.imp.core.converter.csv;

import com.melrinia.imp.core.converter.ColumnMapping;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentWriter;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV в кодировке Cp1251 с разделителем ';': первая строка содержит имена полей, каждая
 * следующая строка - один документ.
 */
public class CsvConverter implements IConverter {

    private static final String ENCODING = "Cp1251";

    private final String defaultDocType;

    public CsvConverter(String defaultDocType) {
        this.defaultDocType = defaultDocType;
    }

    @Override
    public void convert(ConverterContext converterContext, ImportSession session) throws IOException {
        // Reads in Cp1251, with ';' as the separator and the first-line flag set.
        try (CsvReader reader = new CsvReader(converterContext.getInputFile(), ENCODING, new CsvSettings(';', true));
             IBankDocumentWriter output = new IBankDocumentWriter(converterContext.getOutputFile())) {
            List<String> header = reader.nextRecords();
            // A missing first record is reported as a file with no documents; a header with no
            // data rows produces an output without documents.
            if (header == null) {
                throw new ImportException("Файл импорта не содержит ни одного документа");
            }
            List<String> fields = new ArrayList<>();
            for (String column : header) {
                fields.add(ColumnMapping.toField(column));
            }
            while (reader.hasRecords()) {
                // A row missing trailing values just lacks those fields; a row without a DOC_TYPE
                // value gets the default type given to the constructor.
                output.write(ColumnMapping.toDocument(fields, reader.nextRecords(), defaultDocType));
            }
        }
    }
}

/*
 * Converts a DBF file record by record: DbfReader decodes the data as Cp866 and prints dates as
 * dd.MM.yyyy, and each record goes through ColumnMapping into IBankDocumentWriter. Unlike CSV, a
 * file with no records yields an empty output without an error.
 */
package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.converter.ColumnMapping;
import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentWriter;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * DBF (dBase III, данные в Cp866): каждая запись - один документ, имена полей переводятся по
 * {@link ColumnMapping}.
 */
public class DbfConverter implements IConverter {

    private static final DbfSettings SETTINGS = new DbfSettings("Cp866", "dd.MM.yyyy");

    private final String defaultDocType;

    public DbfConverter(String defaultDocType) {
        this.defaultDocType = defaultDocType;
    }

    @Override
    public void convert(ConverterContext converterContext, ImportSession session) throws IOException {
        try (DbfReader reader = new DbfReader(converterContext.getInputFile(), SETTINGS);
             IBankDocumentWriter output = new IBankDocumentWriter(converterContext.getOutputFile())) {
            List<String> fields = null;
            while (reader.hasRecords()) {
                // The field list is built once, on the first record, from the reader's
                // name-to-index map; each translated name is placed at its column index so it
                // lines up with the values from nextRecords.
                if (fields == null) {
                    Map<String, Integer> names = reader.getFieldNames();
                    String[] ordered = new String[names.size()];
                    names.forEach((name, index) -> ordered[index] = ColumnMapping.toField(name));
                    fields = new ArrayList<>(Arrays.asList(ordered));
                }
                output.write(ColumnMapping.toDocument(fields, reader.nextRecords(), defaultDocType));
            }
        }
    }
}

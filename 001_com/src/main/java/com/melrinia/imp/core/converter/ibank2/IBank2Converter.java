package com.melrinia.imp.core.converter.ibank2;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentReader;
import com.melrinia.imp.core.converter.IBankDocumentWriter;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;

/**
 * Файл формата IBANK2 уже во внутреннем формате: документы проверяются чтением и переписываются.
 */
public class IBank2Converter implements IConverter {

    @Override
    public void convert(ConverterContext converterContext, ImportSession session) throws IOException {
        try (IBankDocumentReader input = new IBankDocumentReader(converterContext.getInputFile());
             IBankDocumentWriter output = new IBankDocumentWriter(converterContext.getOutputFile())) {
            while (input.hasDocument()) {
                output.write(input.nextDocument());
            }
        }
    }
}

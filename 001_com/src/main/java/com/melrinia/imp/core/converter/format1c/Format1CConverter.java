package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IBankDocumentWriter;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Преобразует файл обмена 1С (1CClientBankExchange) или реестр зарплатного проекта 1С (XML
 * СчетаПК) во внутренний формат. Секции документов неизвестного вида пропускаются, их названия
 * сохраняются в атрибуте сессии {@link #SKIPPED_SECTIONS_ATTRIBUTE}.
 */
public class Format1CConverter implements IConverter {

    public static final String SKIPPED_SECTIONS_ATTRIBUTE = "1C_SKIPPED_SECTIONS";

    private static final String HEADER = "1CClientBankExchange";
    private static final String SECTION_DOCUMENT = "СекцияДокумент";
    private static final String END_DOCUMENT = "КонецДокумента";

    private static final Map<String, String> DOC_TYPES = new HashMap<>();
    private static final Map<String, IFieldsConverter> CONVERTERS = new HashMap<>();

    static {
        DOC_TYPES.put("платежное поручение", "doc/payment");
        DOC_TYPES.put("платежное требование", "doc/payment_request");
        CONVERTERS.put("doc/payment", new PaymentFieldsConverter());
        CONVERTERS.put("doc/payment_request", new PaymentRequestFieldsConverter());
    }

    @Override
    public void convert(ConverterContext converterContext, ImportSession session) throws IOException {
        byte[] bytes = Files.readAllBytes(converterContext.getInputFile().toPath());
        List<ImportDocument> documents;
        if (isXml(bytes)) {
            documents = new ArrayList<>();
            ImportDocument registry = new SalaryRegistryFieldsConverter().toBNF(SalaryRegistryXmlReader.read(bytes));
            registry.setDocType("doc/salary_registry");
            documents.add(registry);
        } else {
            documents = readExchange(bytes, session);
        }
        try (IBankDocumentWriter output = new IBankDocumentWriter(converterContext.getOutputFile())) {
            for (ImportDocument document : documents) {
                output.write(document);
            }
        }
    }

    private static boolean isXml(byte[] bytes) {
        for (byte b : bytes) {
            if (b == '<') {
                return true;
            }
            if (b != ' ' && b != '\r' && b != '\n' && b != '\t' && (b & 0xFF) != 0xEF && (b & 0xFF) != 0xBB && (b & 0xFF) != 0xBF) {
                return false;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<ImportDocument> readExchange(byte[] bytes, ImportSession session) {
        String text = new String(bytes, Charset.forName("Cp1251"));
        // the header of a DOS file is itself in Cp866
        String dosText = new String(bytes, Charset.forName("Cp866"));
        if (dosText.contains("Кодировка=DOS")) {
            text = dosText;
        }
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().startsWith(HEADER)) {
            throw new ImportException("Неверный формат файла импорта 1С");
        }
        List<ImportDocument> result = new ArrayList<>();
        List<String> skipped = (List<String>) session.getAttribute(SKIPPED_SECTIONS_ATTRIBUTE);
        if (skipped == null) {
            skipped = new ArrayList<>();
            session.addAttribute(SKIPPED_SECTIONS_ATTRIBUTE, skipped);
        }
        ImportDocument section = null;
        String docType = null;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith(SECTION_DOCUMENT + "=")) {
                String kind = trimmed.substring(SECTION_DOCUMENT.length() + 1).trim();
                docType = DOC_TYPES.get(kind.toLowerCase());
                if (docType == null) {
                    skipped.add(kind);
                }
                section = new ImportDocument(docType);
            } else if (END_DOCUMENT.equals(trimmed)) {
                if (section != null && docType != null) {
                    ImportDocument document = CONVERTERS.get(docType).toBNF(section);
                    document.setDocType(docType);
                    result.add(document);
                }
                section = null;
            } else if (section != null) {
                int eq = trimmed.indexOf('=');
                if (eq > 0) {
                    section.put(trimmed.substring(0, eq), trimmed.substring(eq + 1));
                }
            }
        }
        if (section != null) {
            throw new ImportException("Неверный формат файла импорта 1С: отсутствует КонецДокумента");
        }
        return result;
    }
}

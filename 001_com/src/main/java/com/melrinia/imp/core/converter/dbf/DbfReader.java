package com.melrinia.imp.core.converter.dbf;

import com.melrinia.imp.core.exception.ImportException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательный класс для считывания DBF-файла
 */
class DbfReader implements AutoCloseable {
    /**
     * These are the dBase record flags '*' (deleted) and ' ' (active).
     */
    private static final int DELETED_RECORD = 42;
    private static final int ACTUAL_RECORD = 32;

    /**
     * In dBase, the file header and each field descriptor are 32 bytes long.
     */
    private static final int FILE_HEADER_LENGTH = 0x20;
    private static final int FIELD_HEADER_LENGTH = 0x20;

    private final File file;

    // Настройки чтения файла импорта
    private final DbfSettings settings;

    private DataInputStream dataStream;

    // Заголовок файла
    private DbfFileHeader dbfFileHeader;

    // Заголовки полей
    private List<DbfFieldHeader> dbfFieldHeaders;

    // Считанные записи
    private List<String> records;

    // Количество прочитанных записей
    private int rowCount;

    DbfReader(File file, DbfSettings settings) {
        this.file = file;
        this.settings = settings;
    }

    /**
     * Maps each field name to its index in the lists from nextRecords. This works only after the
     * header has been read by hasRecords. With a duplicate name, the later index wins.
     */
    Map<String, Integer> getFieldNames() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < dbfFieldHeaders.size(); i++) {
            DbfFieldHeader h = dbfFieldHeaders.get(i);
            map.put(h.getFieldName(), i);
        }
        return map;
    }

    /**
     * Проверяет, остались ли в файле записи
     *
     * @return true, если есть необработанные записи, иначе false
     */
    boolean hasRecords() throws IOException {
        if (records == null) {
            if (!readNext())
                return false;
        }
        return true;
    }

    /**
     * Возвращает список значений очередной записи DBF-файла
     *
     * @return список значений записи или null, если список записей исчерпан
     */
    List<String> nextRecords() throws IOException {
        if (hasRecords()) {
            List<String> result = records;
            records = null;
            return result;
        }

        return null;
    }

    @Override
    public void close() throws IOException {
        if (dataStream != null) {
            dataStream.close();
        }
    }

    // Заполняет заголовок файла и заголовки полей, если они не были считаны
    private void ensureHeaderFilled() throws IOException {
        // A null dataStream means the header has not been read yet.
        if (dataStream == null) {
            // Буфер для чтения заголовка
            final byte buffer[] = new byte[FILE_HEADER_LENGTH];

            dataStream = new DataInputStream(new FileInputStream(file));

            dataStream.readFully(buffer);

            // Определяем, сколько записей находится в файле
            dbfFileHeader = new DbfFileHeader();
            // Bytes 4–7 hold the record count in little-endian order. getInt expects the most
            // significant byte first, so the bytes are passed in reverse. For example, 0A 00 00 00
            // gives 10.
            int totalRecordCount = getInt(buffer[0x07], buffer[0x06],
                    buffer[0x05], buffer[0x04]);

            if (totalRecordCount <= 0) {
                throw new ImportException(
                        totalRecordCount == 0
                        ? "Файл импорта не содержит ни одного документа"
                        : "Некорректный формат файла DBF");
            }

            dbfFileHeader.setTotalRecordCount(totalRecordCount);

            // Заголовок файла
            int headerLength = getInt(buffer[0x09], buffer[0x08]);

            if (headerLength >= file.length() || headerLength <= 0) { // файл слишком маленький для такого заголовка
                throw new ImportException("Некорректный формат файла DBF: невалидный заголовок");
            }

            dbfFileHeader.setHeaderLength(headerLength);

            // Размер записи
            int singleRecordLength = getInt(buffer[0x0b], buffer[0x0a]);

            if (singleRecordLength <= 0) {
                throw new ImportException("Некорректный формат файла DBF: невалидный размер записи");
            }

            if ((singleRecordLength * totalRecordCount) >= file.length()) { // файл слишком маленький для такого числа записей
                throw new ImportException("Некорректный формат файла DBF: невалидный размер записи");
            }

            dbfFileHeader.setSingleRecordLength(singleRecordLength);

            // Теперь считываем заголовки столбцов
            int fieldCount = (headerLength - FILE_HEADER_LENGTH) / FIELD_HEADER_LENGTH;

            dbfFieldHeaders = new ArrayList<DbfFieldHeader>(fieldCount + 1);

            byte[] fieldBytes = new byte[FIELD_HEADER_LENGTH];

            for (int i = 0; i < fieldCount; i++) {
                dataStream.readFully(fieldBytes);

                DbfFieldHeader fieldHeader = new DbfFieldHeader();

                // Trimming also removes the NUL padding of the 11-byte name. Byte 11 is the type,
                // byte 16 the length, and byte 17 the decimal count.
                String fieldName = getString(fieldBytes, 0, 11, settings.getDataEncoding());

                fieldHeader.setFieldName(fieldName);
                fieldHeader.setFieldTypeChar((char) (0xFF & fieldBytes[11]));
                fieldHeader.setFieldLength(0xFF & fieldBytes[16]);
                fieldHeader.setDecimalPlace(0xFF & fieldBytes[17]);

                if ('D' == fieldHeader.getFieldTypeChar()) {
                    fieldHeader.setDateFormat(settings.getDateFormat());
                }

                fieldHeader.setFieldType(AbstractDbfFieldType.create(fieldHeader));

                dbfFieldHeaders.add(fieldHeader);
            }

            int delimiter = dataStream.read();

            // A field count that does not match the actual descriptors fails here.
            if (delimiter != 0x0D) {
                throw new ImportException("Некорректный формат файла DBF: невалидный заголовок");
            }

            // Positions the stream at the first record. In the 97-byte example, nothing is
            // skipped.
            dataStream.skipBytes(headerLength - FILE_HEADER_LENGTH - FIELD_HEADER_LENGTH * fieldCount - 1);
        }
    }

    private int getInt(byte b1, byte b2) {
        // Masking prevents sign extension. For example, 0x01 and 0x61 give 0x0161 = 353.
        return (b1 & 0xFF) << 8 | b2 & 0xFF;
    }

    private int getInt(byte b1, byte b2, byte b3, byte b4) {
        // A high bit in b1 gives a negative result, which the count check rejects.
        return b1 << 24 & 0xFF000000 | b2 << 16 & 0xFF0000 | b3 << 8 & 0xFF00 | b4 & 0xFF;
    }

    private boolean readNext() throws IOException {
        ensureHeaderFilled();

        if (rowCount < dbfFileHeader.getTotalRecordCount()) {
            byte[] recordBytes = new byte[dbfFileHeader.getSingleRecordLength()];

            dataStream.readFully(recordBytes);
            // rowCount counts deleted records too, so reading stops at the header's total.
            rowCount++;

            // За удаленную запись берем следующую после нее
            while (recordBytes[0] == DELETED_RECORD && rowCount < dbfFileHeader.getTotalRecordCount()) {
                dataStream.readFully(recordBytes);
                rowCount++;
            }

            // Если запись актуальна
            if (recordBytes[0] == ACTUAL_RECORD) {
                // Offset 1 skips the flag byte, and fields follow each other in header order.
                int bytesConsumed = 1;
                records = new ArrayList<String>();

                for (DbfFieldHeader header : dbfFieldHeaders) {
                    String strValue = getString(recordBytes, bytesConsumed, header.getFieldLength(), settings.getDataEncoding());
                    bytesConsumed += header.getFieldLength();

                    AbstractDbfFieldType fieldType = header.getFieldType();
                    strValue = fieldType.format(strValue);

                    records.add(strValue);
                }
            }
        }

        return records != null;
    }

    /**
     * Получить строку по смещению и длине в заданной кодировке.
     * Результат обрезается с краёв, что убирает в том числе нулевые символы-заполнители.
     *
     * @param buffer   читаемый буфер
     * @param start    смещение, относительно которого считается строка
     * @param length   кол-во байт для считывания
     * @param encoding кодировка
     */
    private String getString(byte buffer[], int start, int length, final String encoding) throws IOException {
        byte[] tmp = new byte[length];
        System.arraycopy(buffer, start, tmp, 0, length);  // массив байт нужной строки из дбф файла
        return new String(tmp, encoding).trim();
    }

}

package com.melrinia.imp.core.converter.csv;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Вспомогательный класс для считывания CSV-файла
 */
public class CsvReader implements AutoCloseable {
    // Максимальное количество значений в одной записи
    private static final int RECORD_COUNT_LIMIT = 150;

    /**
     * Input ends when getNextChar returns CHAR_EOF, so a literal NUL character in the data also
     * ends the current record.
     */
    private static final char CHAR_QUOTE = '"';
    private static final char CHAR_CARET = '\r';
    private static final char CHAR_EOL = '\n';
    private static final char CHAR_EOF = '\0';

    // Файл импорта
    private File file;

    // Кодировка
    private String encoding;

    private BufferedReader nativeReader;

    // Считанные записи
    private List<String> records;

    // Разделитель полей
    private char separator;

    // Настройки файла импорта
    private CsvSettings settings;

    // Признак, указывающий, что файл считан полностью
    private boolean readed;

    /**
     * The unread characters of buffer are those from cursor up to readedCount.
     */
    private int cursor;
    private int readedCount;
    private char[] buffer = new char[1024];

    /**
     * The file is opened on the first read, not here.
     */
    public CsvReader(File file, String encoding, CsvSettings settings) {
        this.file = file;
        this.encoding = encoding;
        this.separator = settings.getSeparator();
        this.settings = settings;
    }

    /**
     * Проверяет, остались ли в файле записи
     *
     * @return true, если есть необработанные записи, иначе false
     */
    public boolean hasRecords() throws IOException {
        // A non-null records holds a record that has been read but not yet taken, so repeated
        // calls do not consume input.
        if (records == null) {
            if (!readNext())
                return false;
        }
        return true;
    }

    /**
     * Возвращает список значений очередной записи файла
     *
     * @return список значений записи или null, если список записей исчерпан
     */
    public List<String> nextRecords() throws IOException {
        if (hasRecords()) {
            List<String> result = records;
            // Clearing records makes the next hasRecords call read a new line.
            records = null;
            return result;
        }

        return null;
    }

    @Override
    public void close() throws IOException {
        if (nativeReader != null) {
            nativeReader.close();
            // Setting readed stops ensureOpen from reopening the file after close.
            readed = true;
        }
    }

    private void ensureOpen() throws IOException {
        if (!readed && nativeReader == null) {
            nativeReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
            // The skipped header line is read through the same BufferedReader, so character
            // reading continues right after it.
            if (!settings.isFirstStringRead())
                nativeReader.readLine();
        }
    }

    private boolean readNext() throws IOException {
        if (readed)
            return false;

        ensureOpen();
        records = new ArrayList<String>();

        String value = getNextRecordValue();
        while (value != null) {
            addRecordValue(value);
            value = getNextRecordValue();
        }

        // An empty line yields false, so a loop on hasRecords stops there.
        return !records.isEmpty();
    }

    /**
     * Returns the value when a separator ends it. At the end of a line it returns null after
     * adding the last value itself through processRecordEnd.
     */
    private String getNextRecordValue() throws IOException {
        char c = getNextChar(true);

        // Запись пуста или окончание строки - вернем null вместо значения.
        if (isEndOfRecord(c))
            return null;

        boolean quotingOpen = false;
        // Quoting applies only when the first non-space character of the value is a quote.
        boolean isQuotable = CHAR_QUOTE == c; // Надо ли использовать кавычки?
        int quotesCount = 0;

        StringBuilder result = new StringBuilder();

        while (c != separator || quotingOpen) {
            if (c == CHAR_EOF) {
                if (isQuotable && quotingOpen)
                    throw new ImportException("Некорректный формат файла CSV");

                processRecordEnd(result.toString());
                return null;
            }

            if (isQuotable) { // Ожидаются кавычки в начале и в конце строки
                if (quotingOpen) { // Кавычки уже начались
                    if (CHAR_QUOTE == c) { // Текущий символ - кавычка
                        quotesCount++;
                        char next = getNextChar(); // Посмотрим, что дальше

                        if (CHAR_QUOTE == next) { // Два символа кавычки подряд - эскейпинг
                            quotesCount++;
                            result.append(CHAR_QUOTE);
                            c = getNextChar(); // Возьмем следующий после пары кавычек
                            continue;
                        } else if (separator == next) { // Ожидаем разделитель колонок
                            quotingOpen = false; // Закрываем кавычки
                            c = next; // Ожидаем дальнейший разделитель строки во внешнем цикле
                            continue;
                        } else if (quotesCount % 2 == 0) { // Нет, не подряд.
                            if (isEndOfRecord(next)) { // Конец записи
                                processRecordEnd(result.toString());
                                return null;
                            }
                            // Следующее значение
                            String nextValue = getNextRecordValue();
                            boolean recordEnded = nextValue == null;
                            nextValue = nextValue == null ? "" : nextValue;

                            String trimmedValue = (next + nextValue).trim();

                            if (trimmedValue.length() != 0) {
                                // Удаляем незакрытую кавычку
                                if (trimmedValue.endsWith("\""))
                                    trimmedValue = trimmedValue.substring(0, trimmedValue.length() - 1);

                                // Проверяем четность количества кавычек:
                                // нечетность указывает на то, что результирующее значение
                                // фактически содержало кавычки до сработывания
                                // алгоритма "распарсивания" данного файла.
                                // Если это так, то восстановим значение по-максимуму
                                int oldQuotesCount = trimmedValue.length() - trimmedValue.replace("\"", "").length();
                                if (oldQuotesCount % 2 != 0)
                                    result.append(c);
                            }

                            result.append(trimmedValue);

                            if (recordEnded) { // Вложенный вызов дошёл до конца записи
                                processRecordEnd(result.toString());
                                return null;
                            }

                            quotingOpen = false; // Выходим
                            // The separator was already consumed by the recursive call, so the
                            // loop exits without reading another character.
                            c = separator;
                            continue;
                        }

                        c = next; // Обрабатываем уже считанный символ
                        continue;
                    } else {
                        // Line feeds inside quotes are dropped, so a quoted value spanning lines
                        // is joined without a break.
                        if (acceptSymbol(c))
                            result.append(c);
                    }
                } else { // Кавычки ещё не начались
                    if (CHAR_QUOTE == c) { // Начинаем кавычки
                        quotingOpen = true;
                        quotesCount++;
                    } else {
                        if (!acceptSymbol(c))
                            throw new ImportException("Некорректный формат файла CSV");

                        result.append(c);
                    }
                }
            } else {
                // In an unquoted value, a line feed or end of input ends the whole record, not
                // just the value.
                if (isEndOfRecord(c)) {
                    processRecordEnd(result.toString());
                    return null;
                }
                result.append(c);
            }

            c = getNextChar(); // Продолжаем цикл
        }

        return result.toString().trim();
    }

    /**
     * An empty last value is dropped, so "a;b;" gives [a, b], while "a;;b" gives [a, "", b].
     */
    private void processRecordEnd(String record) throws IOException {
        String trimmed = record.trim();

        if (!trimmed.isEmpty())
            addRecordValue(trimmed);
    }

    // Отделяем символы, которые используются при парсинге на низком уровне
    private boolean acceptSymbol(char c) {
        return !(CHAR_EOL == c || CHAR_CARET == c || c == CHAR_EOF);
    }

    private void addRecordValue(String value) throws IOException {
        // The 151st value of a record throws.
        if (records.size() + 1 > RECORD_COUNT_LIMIT) {
            throw new ImportCoreException("Превышено максимальное количество значений в одной строке");
        }
        // При заданном в настройках разделителе "точка с запятой" необходимо
        // производить замену в сумме ',' на '.'.
        String fixedValue = value;

        // This applies only with the ';' separator. "1234,56" becomes "1234.56" and "-5,0" becomes
        // "-5.0"; "1,2,3" and "12," stay unchanged.
        if (separator == ';' && isAmountWithComma(value))
            fixedValue = value.replace(',', '.');

        records.add(fixedValue);
    }

    /**
     * Carriage returns are always skipped, so CRLF lines behave like LF lines. With lTrimSpaces,
     * leading spaces are skipped, but tabs are not.
     */
    private char getNextChar(boolean lTrimSpaces) throws IOException {
        if (readed)
            throw new ImportCoreException("Файл уже вычитан");

        char result;

        if (cursor < readedCount) {
            result = buffer[cursor];
            cursor++;
            if (result == CHAR_CARET) // Пропускаем каретку
                return getNextChar(lTrimSpaces);

            if (lTrimSpaces && result == ' ')
                return getNextChar(true);
        } else { // Читаем новую порцию из файла
            readedCount = nativeReader.read(buffer);

            // Once readed is set, any further call throws, which is why readNext checks readed
            // first.
            if (readedCount == -1) {
                readed = true;
                result = CHAR_EOF;
            } else {
                cursor = 0;
                result = getNextChar(lTrimSpaces); // Продолжаем с начала новой порции
            }
        }

        return result;
    }

    private char getNextChar() throws IOException {
        return getNextChar(false);
    }

    private boolean isEndOfRecord(char c) {
        return CHAR_EOL == c || c == CHAR_EOF;
    }

    private static boolean isAmountWithComma(String str) {
        if (str.isEmpty())
            return false;
        boolean commaPresented = false;
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            // Символ '-' допускается только первым
            if (!Character.isDigit(ch) && !(i == 0 && ch == '-')) {
                // Кроме цифр допускается только одна запятая, и она не может быть последним символом.
                if (commaPresented || ch != ',' || i == str.length() - 1)
                    return false;
                commaPresented = true;
            }
        }
        return commaPresented;
    }
}

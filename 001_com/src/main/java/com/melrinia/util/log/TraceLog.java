/*
 * Writes timestamped lines to a stream as UTF-8 and filters them by a level threshold that can be
 * changed at run time. All writing and setting go through the instance lock. This keeps lines from
 * different threads from interleaving and keeps the shared date format from being used
 * concurrently.
 */
package com.melrinia.util.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Текстовый журнал с уровнями: пишутся записи с уровнем не выше установленного
 * (1 - ошибки, 2 - информация, 3 - отладка). Каждая строка начинается с даты и времени.
 */
public class TraceLog {

    public static final int ERROR_LEVEL = 1;
    public static final int INFO_LEVEL = 2;
    public static final int DEBUG_LEVEL = 3;

    private final PrintWriter writer;
    private int level = INFO_LEVEL;
    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public TraceLog(OutputStream stream) {
        // Auto-flush is on, so every println reaches the stream at once.
        this.writer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), true);
    }

    public synchronized void setLevel(int level) {
        this.level = level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Запись уровня "информация".
     */
    public void write(String message) {
        write(INFO_LEVEL, message);
    }

    public synchronized void write(int messageLevel, String message) {
        // A message is written when its level is not above the threshold. At level 2, errors and
        // info pass and debug is dropped; level 0 drops everything.
        if (messageLevel > level) {
            return;
        }
        writer.println(dateFormat.format(new Date()) + " " + message);
    }

    /**
     * Исключение пишется с уровнем "ошибка" вместе со стеком вызовов.
     */
    public synchronized void write(Throwable e) {
        if (ERROR_LEVEL > level || e == null) {
            return;
        }
        writer.println(dateFormat.format(new Date()) + " " + e);
        e.printStackTrace(writer);
    }

    public synchronized void close() {
        // Closing the writer also closes the stream given to the constructor.
        writer.close();
    }
}

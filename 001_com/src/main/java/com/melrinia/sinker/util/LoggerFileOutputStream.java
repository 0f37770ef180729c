/*
 * Writes log bytes to a file that is rotated when the stream opens and again whenever a write
 * would pass the size limit or the file has been open too long. Every write goes through one
 * synchronized path that checks rotation before writing and updates the byte count afterwards.
 */
package com.melrinia.sinker.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Файл журнала с ротацией: при открытии прежний файл сдвигается в копии name.1 ... name.N, при
 * превышении maxSize (байт, 0 - без ограничения) или возраста maxDays (0 - без ограничения)
 * файл ротируется заново. Хранится не более backupCount копий.
 */
public class LoggerFileOutputStream extends OutputStream {

    private final File file;
    private final long maxSize;
    private final int maxDays;
    private final int backupCount;
    private OutputStream out;
    private long size;
    /**
     * Set by rotate, so the age limit counts from when this stream opened the file, not from when
     * the file was created.
     */
    private long openTime;

    public LoggerFileOutputStream(File file, int maxSize, int maxDays, int backupCount) throws IOException {
        this.file = file;
        this.maxSize = maxSize;
        this.maxDays = maxDays;
        this.backupCount = backupCount;
        rotate();
    }

    private void rotate() throws IOException {
        if (out != null) {
            out.close();
        }
        if (file.exists() && file.length() > 0) {
            if (backupCount > 0) {
                // With backupCount 3: name.3 is deleted, name.2 becomes name.3, name.1 becomes
                // name.2 and the current file becomes name.1.
                new File(file.getPath() + "." + backupCount).delete();
                for (int i = backupCount - 1; i >= 1; i--) {
                    File backup = new File(file.getPath() + "." + i);
                    if (backup.exists()) {
                        backup.renameTo(new File(file.getPath() + "." + (i + 1)));
                    }
                }
                file.renameTo(new File(file.getPath() + ".1"));
            } else {
                file.delete();
            }
        }
        out = new FileOutputStream(file, true);
        // Starts from the file's length, which is 0 once the old file has been moved but otherwise
        // counts the bytes already there.
        size = file.length();
        openTime = System.currentTimeMillis();
    }

    private void checkRotate(int length) throws IOException {
        // size > 0 keeps an empty file from being rotated, so a single write larger than maxSize
        // still goes into it; with maxSize 1000 and size 900, a write of 200 rotates first.
        boolean tooBig = maxSize > 0 && size + length > maxSize && size > 0;
        // 24L makes the product a long, so a large maxDays does not overflow int.
        boolean tooOld = maxDays > 0 && System.currentTimeMillis() - openTime > maxDays * 24L * 60 * 60 * 1000;
        if (tooBig || tooOld) {
            rotate();
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        checkRotate(1);
        out.write(b);
        size++;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkRotate(len);
        out.write(b, off, len);
        size += len;
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        out.close();
    }
}

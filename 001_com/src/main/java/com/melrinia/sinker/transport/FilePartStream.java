package com.melrinia.sinker.transport;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Собирает файл из частей, дописывая их одну за другой.
 */
class FilePartStream implements Closeable {

    private final OutputStream out;

    FilePartStream(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file, true));
    }

    void append(File part) throws IOException {
        Files.copy(part.toPath(), out);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}

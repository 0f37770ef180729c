/*
 * Maps a web app file to its compressed stored resource and opens it decompressed. getFile checks
 * that the path lies strictly inside the web app folder, turns the relative path into an escaped
 * name with toResourceName, and asks AppStore for that file. getStream wraps the file in an
 * InflaterInputStream.
 */
package com.melrinia.pc_banking.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;

/**
 * Файлы веб-приложения, распакованные загрузчиком из resources/webapps.dat. Каждый файл
 * webapp/&lt;путь&gt; хранится сжатым (deflate) в resources/&lt;имя&gt;, где имя - путь относительно
 * webapp/ с разделителем '/', в котором все символы, кроме латинских букв, цифр, '-' и '_',
 * заменены на %XX (байты UTF-8). Например, "img/icons/splash.jpg" хранится как
 * "img%2Ficons%2Fsplash%2Ejpg". Имя не содержит точки, поэтому сервер отдает такой файл с
 * Content-Encoding: deflate.
 */
public class WebAppSecFile implements ISecFile {

    @Override
    public InputStream getStream(File file, AppStore appStore) throws IOException {
        File resource = this.getFile(file, appStore);
        if (!resource.isFile()) {
            throw new FileNotFoundException("Ресурс '" + file.getName() + "' не найден");
        }
        // InflaterInputStream reads zlib-wrapped deflate data; closing the returned stream also
        // closes the file stream inside it.
        return new InflaterInputStream(new FileInputStream(resource));
    }

    @Override
    public File getFile(File file, AppStore appStore) throws IOException {
        Path base = appStore.getWebAppFolder().toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        // Paths are normalized first, so "webapp/../x" falls outside the base and is rejected. The
        // folder itself is rejected as well, since it has no resource name.
        if (!path.startsWith(base) || path.equals(base)) {
            throw new FileNotFoundException("Ресурс '" + file.getName() + "' не найден");
        }
        // Backslashes become '/', so a Windows path escapes to the same name as on other systems.
        String relative = base.relativize(path).toString().replace('\\', '/');
        return appStore.getResourceFile(toResourceName(relative));
    }

    static String toResourceName(String relativePath) {
        StringBuilder name = new StringBuilder();
        for (byte b : relativePath.getBytes(StandardCharsets.UTF_8)) {
            // Working byte by byte means a non-ASCII letter is escaped once per UTF-8 byte: "я"
            // becomes "%D1%8F".
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                name.append(c);
            } else {
                name.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return name.toString();
    }
}

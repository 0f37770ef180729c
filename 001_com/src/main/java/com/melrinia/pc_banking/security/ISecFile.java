package com.melrinia.pc_banking.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Доступ к защищенным файлам веб-приложения: файл webapp/... отображается на свое хранимое
 * представление.
 */
public interface ISecFile {

    /**
     * Содержимое файла веб-приложения в исходном виде.
     */
    InputStream getStream(File file, AppStore appStore) throws IOException;

    /**
     * Хранимый файл, соответствующий файлу веб-приложения.
     */
    File getFile(File file, AppStore appStore) throws IOException;
}

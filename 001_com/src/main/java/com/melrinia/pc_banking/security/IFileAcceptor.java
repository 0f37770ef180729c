/*
 * Filter that Folder applies to both files and subfolders while walking.
 */
package com.melrinia.pc_banking.security;

import java.io.File;

/**
 * Фильтр файлов приложения.
 */
public interface IFileAcceptor {

    boolean accept(File file);
}

/*
 * Recursively gathers files under a root folder through a filter. Entries the filter rejects are
 * skipped, accepted folders are descended into, and accepted regular files are added to one shared
 * result list in listing order.
 */
package com.melrinia.pc_banking.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Папка, файлы которой перебираются рекурсивно.
 */
public class Folder {
    private final File folder;

    public Folder(File folder) {
        this.folder = folder;
    }

    /**
     * Файлы папки и ее подпапок, принятые фильтром. Подпапка просматривается, только если фильтр
     * принимает ее саму.
     */
    public List<File> listFiles(IFileAcceptor acceptor) {
        List<File> result = new ArrayList<>();
        this.collect(this.folder, acceptor, result);
        return result;
    }

    private void collect(File dir, IFileAcceptor acceptor, List<File> result) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable directory, so such a folder
        // contributes nothing.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!acceptor.accept(f)) {
                continue;
            }
            if (f.isDirectory()) {
                this.collect(f, acceptor, result);
            } else if (f.isFile()) {
                result.add(f);
            }
        }
    }
}

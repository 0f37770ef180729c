/*
 * Prevents a second running copy by holding an operating system lock on ./lock in the working
 * directory. The channel and lock stay in static fields and are never released, so the lock lasts
 * as long as the process.
 */
package com.melrinia.sinker.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * Блокировка файла ./lock: не дает запустить вторую копию программы. Блокировка держится до
 * завершения процесса.
 */
public final class LockFile {

    private static final String NAME = "./lock";
    private static FileChannel channel;
    private static FileLock fileLock;

    private LockFile() {
    }

    /**
     * @return true, если блокировка получена (или уже удерживается этим процессом)
     */
    public static synchronized boolean lock() {
        if (fileLock != null) {
            return true;
        }
        try {
            channel = FileChannel.open(new File(NAME).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock;
            // OverlappingFileLockException arises when this JVM already holds it through another
            // channel.
            fileLock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            fileLock = null;
        }
        // On failure the opened channel is closed, so a later call starts again from scratch.
        if (fileLock == null && channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // блокировка не получена, канал больше не нужен
            }
            channel = null;
        }
        return fileLock != null;
    }
}

/*
 * Holds one process-wide exclusive lock on ./lock, creating the file if needed. The channel stays
 * open while the lock lives, since closing it frees the lock; unlock releases, then closes, and
 * clears both fields so lock can run again. Both methods synchronize on the class so the fields
 * change together.
 */
package com.melrinia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

public class LockFile {

    private static final String name = "./lock";
    private static FileChannel channel;
    private static FileLock fileLock;

    public synchronized static boolean lock() {
        if (fileLock != null) {
            return true;
        }

        try {
            channel = FileChannel.open(new File(name).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Gives null when another process holds the lock; an overlapping lock inside this JVM
            // throws instead.
            fileLock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            e.printStackTrace();
        } finally {
            if (fileLock == null) {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                }
                channel = null;
            }
        }

        return fileLock != null;
    }

    public synchronized static void unlock() {
        if (fileLock == null) {
            return;
        }
        try {
            fileLock.release();
        } catch (IOException e) {
            //ignored
        }
        fileLock = null;
        try {
            channel.close();
        } catch (IOException e) {
            //ignored
        }
        channel = null;
    }
}

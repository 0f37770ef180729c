package com.melrinia.sinker.update;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.dao.DatabaseManager;

import java.io.File;

/**
 * Общие функции шагов обновления.
 */
public final class UpdateUtils {

    private UpdateUtils() {
    }

    /**
     * Файлы клиентских БД: все *.odb папки БД, кроме tmp.odb, iBank.odb и claddr.odb; null, если
     * папки нет.
     */
    public static File[] getClientDbFiles(AppStore appStore) {
        File dbDir = appStore.getAppFile(DatabaseManager.DB_DIR);
        return dbDir.listFiles(f -> {
            String name = f.getName();
            return f.isFile() && name.toLowerCase().endsWith(".odb")
                    && !name.equalsIgnoreCase("tmp.odb")
                    && !name.equalsIgnoreCase(DatabaseManager.IBANK_DB)
                    && !name.equalsIgnoreCase("claddr.odb");
        });
    }
}

package com.melrinia.sinker.update;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.exec.ApplyNewOfflineVersion;
import com.melrinia.util.xml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Обновление приложения. Локальное обновление - пакет update/update.zip в папке приложения
 * (его туда кладет загрузка обновления с сервера банка): архив файлов приложения с путями
 * относительно его папки. Пакет может заменять только файлы, входящие в хэш приложения
 * (lib/, resources/, help/, скрипт запуска, launcher.jar - см. AppStore.accept).
 */
public class UpdateCenter {

    public static final String LOCAL_UPDATE_FILE = "update/update.zip";

    /**
     * Сценарий шагов обновления баз данных в корне пакета (см. ActionFlow); он не копируется в
     * папку приложения. Последним всегда выполняется ApplyNewOfflineVersion.
     */
    public static final String ACTIONS_FILE = "actions.xml";

    /**
     * Применяет локальный пакет обновления, если он есть.
     *
     * @return true, если файлы приложения обновлены и нужен перезапуск
     */
    public boolean checkLocalUpdate(AppStore appStore) throws Exception {
        File updateFile = appStore.getAppFile(LOCAL_UPDATE_FILE);
        if (!updateFile.isFile()) {
            return false;
        }
        File tmpFolder = appStore.getAppFile("update/tmp");
        deleteRecursive(tmpFolder);
        List<String> names = new ArrayList<>();
        XMLElement actions = null;
        // Сначала весь пакет распаковывается во временную папку, так что испорченный пакет не
        // меняет ни одного файла приложения.
        try (ZipFile zip = new ZipFile(updateFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName().replace('\\', '/');
                if (ACTIONS_FILE.equals(name)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        actions = XMLElement.read(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    continue;
                }
                File target = appStore.getAppFile(name).toPath().toAbsolutePath().normalize().toFile();
                if (!isInside(appStore.getRootFolder(), target) || !appStore.accept(target)) {
                    throw new IOException("Недопустимый файл в пакете обновления: " + name);
                }
                File tmp = new File(tmpFolder, name);
                tmp.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                names.add(name);
            }
        }
        for (String name : names) {
            File target = appStore.getAppFile(name);
            target.getParentFile().mkdirs();
            Files.move(new File(tmpFolder, name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        deleteRecursive(tmpFolder);
        runActions(appStore, actions);
        Files.delete(updateFile.toPath());
        return true;
    }

    /**
     * Шаги обновления баз данных; выполняются до открытия баз обработчиком запросов.
     */
    private void runActions(AppStore appStore, XMLElement actions) throws Exception {
        Handler.initUpdateLogger();
        ActionFlow flow = new ActionFlow(appStore, Handler.getLog());
        if (actions != null) {
            flow.run(actions);
        }
        flow.run(new ActionContext(ApplyNewOfflineVersion.class.getName(), Collections.emptyMap()));
    }

    private static boolean isInside(File base, File file) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

    private static void deleteRecursive(File file) throws IOException {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursive(f);
            }
        }
        Files.deleteIfExists(file.toPath());
    }
}

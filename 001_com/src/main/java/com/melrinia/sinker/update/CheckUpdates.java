/*
 * Handles CHECK_UPDATES. It sends the installed version to the bank, or "0" when none is stored,
 * and stops there unless the reply's "update" flag reads true. Otherwise it fetches the package
 * through FilePartDownloader, moves the finished file into the app store's update file, records
 * the pending version and offers a restart. loadParts and clearParts keep the DownloadFilePart
 * rows of one fileId in step with the part files on disk. A rerun therefore either continues from
 * every kept part or starts again at offset 0 through requestFirstPart. Kept parts are removed
 * only after the move succeeds, and the meta record is loaded again before the version is written.
 */
package com.melrinia.sinker.update;

import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.ServerRequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.transport.FilePart;
import com.melrinia.sinker.transport.FilePartDownloader;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.transport.UpdateFileNotFoundException;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Удаленная часть обновления (uid CHECK_UPDATES): спрашивает сервер банка о версии новее
 * установленной (RefsMetaInfo "OfflineVersion"), загружает пакет частями FILE_PART с дозакачкой
 * (принятые части записаны в DownloadFilePart и переживают обрыв и перезапуск), кладет его в
 * update/update.zip и запоминает версию как "NewOfflineVersion". Пакет применяет
 * UpdateCenter.checkLocalUpdate при следующем запуске.
 */
public class CheckUpdates implements ServerRequestHandler {

    @Override
    public ServerResponse invoke(ServerRequest request) throws Exception {
        // The main database DAO arrives in the request parameters under "$ibank_dao". This handler
        // neither opens nor closes it.
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$ibank_dao");
        TraceLog log = Handler.getLog();
        RefsMetaInfo meta = dao.load(RefsMetaInfo.class);
        // A missing meta record and a missing key both send version "0" below.
        String current = meta == null ? null : meta.refs.get("OfflineVersion");

        Properties param = new Properties();
        param.setProperty("VERSION", current == null ? "0" : current);
        ServerResponse response = TransportSystem.doRequest(new ServerRequest("CHECK_UPDATES", param));
        if (!(response.getData() instanceof Map)) {
            throw new SinkerException(4, "Неверный ответ сервера на запрос обновлений");
        }
        Map<?, ?> info = (Map<?, ?>) response.getData();
        Map<String, Object> result = new LinkedHashMap<>();
        // String.valueOf turns a missing key into "null" and a Boolean true into "true". So only a
        // true flag, boolean or string, goes on to the download. Any other reply answers
        // update=false and leaves the kept parts alone.
        if (!"true".equals(String.valueOf(info.get("update")))) {
            result.put("update", "false");
            return new ServerResponse(request.uid, result, "object");
        }
        String version = String.valueOf(info.get("version"));
        String fileId = String.valueOf(info.get("fileId"));
        log.write("Доступно обновление " + version + " (" + info.get("fileName") + ", " + info.get("size") + " байт)");

        // The resume table is created on first use, before loadParts lists it.
        if (!dao.existsSchema(DownloadFilePart.class)) {
            dao.createSchema(DownloadFilePart.class);
        }
        // The local file name follows the offered version, e.g. "update-3.0.zip" for version 3.0.
        FilePartDownloader downloader = new FilePartDownloader("update-" + version + ".zip");
        List<FilePart> parts = loadParts(dao, fileId);
        File file;
        try {
            // With no kept parts, the part at offset 0 is fetched and stored as resume info first.
            // With kept parts, the downloader continues after them and the count goes to the log.
            if (parts.isEmpty()) {
                parts.add(requestFirstPart(fileId, downloader, dao));
            } else {
                log.write("Продолжение загрузки обновления с " + parts.size() + " принятых частей");
            }
            file = downloader.download(parts, log, dao);
        } catch (UpdateFileNotFoundException e) {
            clearParts(dao, fileId);
            throw new SinkerException(4, e.getMessage(), e);
        }

        AppStore appStore = AppStore.currentAppStore();
        File target = appStore.getAppFile(UpdateCenter.LOCAL_UPDATE_FILE);
        // The parent folder is created because the move fails when it is missing.
        target.getParentFile().mkdirs();
        // REPLACE_EXISTING overwrites a package from an earlier download that has not been applied
        // yet.
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The first part stays in the in-memory list after clearParts deletes its row and file,
        // and removeFileFromServer is given it afterwards.
        FilePart first = parts.get(0);
        // Parts are cleared only once the package is in place, so a failed move leaves them for a
        // resume.
        clearParts(dao, fileId);
        downloader.removeFileFromServer(first, log);

        // The record is read again and created when absent, so a database without one still stores
        // the pending version.
        meta = dao.load(RefsMetaInfo.class);
        if (meta == null) {
            meta = new RefsMetaInfo();
        }
        // Only NewOfflineVersion is set here. OfflineVersion keeps the installed version until the
        // package is applied.
        meta.refs.set("NewOfflineVersion", version);
        dao.updateOrm(meta);

        result.put("update", "true");
        result.put("version", version);
        result.put("description", info.get("description"));
        // askRestart comes last, so the package and the version are stored before the server may
        // be stopped.
        result.put("restart", String.valueOf(askRestart()));
        return new ServerResponse(request.uid, result, "object");
    }

    /**
     * Asks the bank for the file at offset 0. A FILE_NOT_FOUND property becomes
     * UpdateFileNotFoundException, which invoke answers by clearing the parts. A reply that is not
     * a FilePart fails with IllegalStateException. The part is saved as resume info before it is
     * returned.
     */
    private FilePart requestFirstPart(String fileId, FilePartDownloader downloader, IVelnovioDao dao) throws Exception {
        Properties param = new Properties();
        param.setProperty("FILE_ID", fileId);
        param.setProperty("FILE_OFFSET", "0");
        ServerResponse response = TransportSystem.doRequest(new ServerRequest("FILE_PART", param));
        String notFound = response.props.getProperty("FILE_NOT_FOUND");
        if (notFound != null) {
            throw new UpdateFileNotFoundException(notFound);
        }
        if (!(response.getData() instanceof FilePart)) {
            throw new IllegalStateException("Ожидается информация о загружаемом файле, а получен объект: " + response.getData());
        }
        FilePart part = (FilePart) response.getData();
        downloader.saveUpdateDownloadInfo(part, dao);
        return part;
    }

    /**
     * Части, принятые раньше, в порядке смещения; если файла какой-то части нет, загрузка
     * начинается заново.
     */
    private List<FilePart> loadParts(IVelnovioDao dao, String fileId) throws Exception {
        List<FilePart> parts = new ArrayList<>();
        for (DownloadFilePart p : dao.list(DownloadFilePart.class)) {
            // Rows of any other fileId are skipped and kept.
            if (!fileId.equals(p.fileId)) {
                continue;
            }
            File f = new File(p.filePath);
            // One bad part invalidates the whole set: a part file that is gone, or whose length
            // differs from the row. Example: rows of 4096 and 4096 bytes where the second file
            // holds 1000 bytes drop both rows, and invoke starts again at offset 0.
            if (!f.isFile() || f.length() != p.fileLength) {
                clearParts(dao, fileId);
                return new ArrayList<>();
            }
            // The byte count and length come from the row, while the bytes themselves stay in the
            // kept file.
            parts.add(new FilePart(p.fileId, p.serverByteCount, p.fileLength, f, null));
        }
        return parts;
    }

    /**
     * The result of delete() is ignored, so a part file that is already gone does not stop its row
     * from being removed.
     */
    private void clearParts(IVelnovioDao dao, String fileId) throws Exception {
        for (DownloadFilePart p : dao.list(DownloadFilePart.class)) {
            if (fileId.equals(p.fileId)) {
                new File(p.filePath).delete();
                dao.deleteOrm(p.oid);
            }
        }
    }

    /**
     * С согласия пользователя приложение останавливается, чтобы обновление применилось при
     * следующем запуске.
     */
    private boolean askRestart() {
        try {
            if (JsBridgeProxy.getInstance().showUpdateConfirmDialog()) {
                // The stop runs on its own thread so this call can still return the response. A
                // failing dialog is logged and counts as no restart.
                new Thread(PcBankingServer::stop, "update-restart").start();
                return true;
            }
        } catch (Exception e) {
            Handler.writeLog("Запрос подтверждения обновления", e);
        }
        return false;
    }
}

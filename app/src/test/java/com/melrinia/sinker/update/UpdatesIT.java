/*
 * Tests the update path end to end. CHECK_UPDATES runs through the page bridge against the
 * BankServer fixture, and UpdateCenter.checkLocalUpdate runs on packages built in memory. The
 * download test makes the fixture cut the connection mid-transfer, checks the kept
 * DownloadFilePart rows and resumes. It then removes the offered file to reach the not-found case.
 * The local tests write update/update.zip with steps in actions.xml and check their effect on the
 * main database, a client database and the offline profile, and what stays pending when a step
 * fails. The tests share the main database and the package path, and each resets them in finally.
 */
package com.melrinia.sinker.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.DocsTestClient;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.EndpointSettings;
import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** CHECK_UPDATES with a FILE_PART download resumed after a cut, and a local update whose steps run on the databases. */
class UpdatesIT {

    /**
     * Package prefix of the step classes named in actions.xml.
     */
    private static final String STEPS = "com.melrinia.sinker.update.exec.";
    /**
     * A relative File of the same constant, resolved against the working directory.
     */
    private static final File PACKAGE = new File(UpdateCenter.LOCAL_UPDATE_FILE);

    @Test
    void checkUpdatesDownloadsThePackageInPartsAndResumesAfterACut() throws Exception {
        File state = BankServerFixture.start();
        // actions.xml plus one 20000-byte entry, which makes the package need several 4096-byte
        // parts.
        byte[] pkg = zip("<actions/>", "help/updates-it.bin", 20000);
        File offered = Files.write(Files.createTempFile("updates-it", ".zip"), pkg).toFile();
        bank(state, "add-update", "3.0", offered.getPath(), "Тестовое обновление");
        // With parts of 4096 and a break at 8192, the first run keeps 4096 + 4096 bytes and is
        // then cut, as asserted below.
        bank(state, "set", "filePartSize", "4096");
        bank(state, "set", "filePartBreakAt", "8192");
        String[] login = RemoteIT.login("ООО Обновление", "7", "Новиков", "Николай");
        try {
            String cut = checkUpdates();
            assertTrue(cut.contains("\"error\"") && cut.contains("Связь прервана"), cut);
            assertEquals("4096 4096", parts().stream().map(p -> String.valueOf(p.fileLength)).collect(Collectors.joining(" ")), "two parts kept after the cut");

            bank(state, "set", "filePartBreakAt", "0");
            // a database without its meta record: the version is the first value it stores
            RefsMetaInfo saved = ibank().load(RefsMetaInfo.class);
            ibank().deleteOrm(saved.oid);
            String done = checkUpdates();
            RefsMetaInfo stored = ibank().load(RefsMetaInfo.class);
            // putIfAbsent keeps NewOfflineVersion 3.0 from the new record and brings back the
            // other saved keys.
            saved.refs.values.forEach(stored.refs.values::putIfAbsent);
            ibank().updateOrm(stored);
            // restart is "false" because checkUpdates answers the dialog with no.
            assertTrue(done.contains("\"update\":\"true\"") && done.contains("\"version\":\"3.0\"") && done.contains("\"restart\":\"false\""), done);
            assertArrayEquals(pkg, Files.readAllBytes(PACKAGE.toPath()), "the downloaded package is whole");
            assertTrue(parts().isEmpty(), "the kept parts are cleared");
            assertEquals("3.0", ibank().load(RefsMetaInfo.class).refs.get("NewOfflineVersion"));
            // The log file is named by the login's second element. The message shows the second
            // run continued from the two kept parts.
            assertTrue(Files.readString(new File("log", login[1] + ".log").toPath(), StandardCharsets.UTF_8)
                    .contains("Продолжение загрузки обновления с 2 принятых частей"), "resumed at the third part");

            // Without the offered file in the fixture's state, the next run is expected to end in
            // the not-found error.
            Files.delete(new File(state, "updates/3.0-" + offered.getName()).toPath());
            String gone = checkUpdates();
            assertTrue(gone.contains("\"error\"") && gone.contains("не найден на сервере"), gone);
            assertTrue(parts().isEmpty(), "nothing kept of a file the bank no longer has");
        } finally {
            // The fixture settings, the pending version and the package are reset even when an
            // assertion fails, since the other tests read the same state.
            bank(state, "set", "filePartBreakAt", "0");
            bank(state, "set", "filePartSize", "0");
            setPendingVersion(null);
            Files.deleteIfExists(PACKAGE.toPath());
            Files.deleteIfExists(offered.toPath());
            TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
            TestServer.service("/signerSession/close/" + login[0], "");
        }
    }

    /** What PcBankingServer does at start with update/update.zip: the package's files, its steps on iBank.odb and the client databases, then the new version. */
    @Test
    void localUpdateRunsItsStepsOnTheDatabasesAndAppliesTheNewVersion() throws Exception {
        // A client database is created, closed and opened again through withDao to add a WebTexts
        // schema and a PaymentDeliveryOrderInfo row, which two of the steps remove.
        DocsTestClient client = new DocsTestClient("775");
        client.close();
        client.withDao(dao -> {
            dao.createSchema(WebTexts.class);
            dao.insertOrm(new WebTexts());
            return dao.insertOrm(new PaymentDeliveryOrderInfo());
        });
        RussianSWIFTInfo bic = new RussianSWIFTInfo();
        bic.bic = "049999901";
        // A blank account of two spaces, which the BIC step must turn into null.
        bic.account = "  ";
        Long bicOid = ibank().insertOrm(bic);
        // A pending version of 2.5, which a successful run must move to OfflineVersion.
        setPendingVersion("2.5");
        File added = new File("help/updates-it.bin");
        // Three steps in order plus one 100-byte file under help/.
        Files.write(PACKAGE.toPath(), zip("<actions>"
                + "<action class=\"" + STEPS + "DeleteWebTextsAction\"/>"
                + "<action class=\"" + STEPS + "UpdateBicRefAction\"/>"
                + "<action class=\"" + STEPS + "RemoveSchemaAction\" scheme=\"client\" rmClass=\"" + PaymentDeliveryOrderInfo.class.getName() + "\"/>"
                + "</actions>", added.getPath(), 100));
        try {
            assertTrue(new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore()), "a restart is needed");
            assertEquals(100, added.length(), "the package's file is in place");
            assertFalse(PACKAGE.exists(), "the package is used up");
            // Both schemas are gone from the client database: WebTexts through its own step,
            // PaymentDeliveryOrderInfo through RemoveSchemaAction with scheme "client".
            assertEquals("false false", client.withDao(dao -> dao.existsSchema(WebTexts.class) + " " + dao.existsSchema(PaymentDeliveryOrderInfo.class)));
            assertNull(((RussianSWIFTInfo) ibank().load(bicOid)).account, "a blank BIC account becomes null");
            RefsMetaInfo meta = ibank().load(RefsMetaInfo.class);
            assertEquals("2.5", meta.refs.get("OfflineVersion"));
            assertNull(meta.refs.get("NewOfflineVersion"));
        } finally {
            ibank().deleteOrm(bicOid);
            Files.deleteIfExists(added.toPath());
            Files.deleteIfExists(PACKAGE.toPath());
        }
    }

    /** The endpoint step switches the program's connection settings (common_profile.transport of the common profile) to HTTPS and trusts the host. */
    @Test
    void endpointStepSwitchesTheCommonProfileToHttps() throws Exception {
        // The original profile is kept so finally can restore it.
        JsonObject original = profileRequest("LOAD_OFFLINE_PROFILE", null).getAsJsonObject("data");
        JsonObject profile = original.deepCopy();
        profile.getAsJsonObject("common_profile").remove("transport");
        profileRequest("STORE_OFFLINE_PROFILE", profile.toString());
        // A package of two steps and no files: the EndpointSettings schema is removed, then the
        // endpoint step runs.
        Files.write(PACKAGE.toPath(), zip("<actions>"
                + "<action class=\"" + STEPS + "RemoveSchemaAction\" scheme=\"ibank\" rmClass=\"" + EndpointSettings.class.getName() + "\"/>"
                + "<action class=\"" + STEPS + "CreateEndpointNetworkSettingsAction\"/>"
                + "</actions>"));
        try {
            // a profile without its transport section fails the step; the next run does it again
            assertThrows(Exception.class, () -> new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore()));
            profile = original.deepCopy();
            profile.getAsJsonObject("common_profile").getAsJsonObject("transport").addProperty("HOST", "bank.example");
            profile.getAsJsonObject("common_profile").getAsJsonObject("transport").addProperty("PORT", "9443");
            profileRequest("STORE_OFFLINE_PROFILE", profile.toString());
            // The package is written again with only the endpoint step.
            Files.write(PACKAGE.toPath(), zip("<actions><action class=\"" + STEPS + "CreateEndpointNetworkSettingsAction\"/></actions>"));
            assertTrue(new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore()));
            JsonObject transport = profileRequest("LOAD_OFFLINE_PROFILE", null).getAsJsonObject("data")
                    .getAsJsonObject("common_profile").getAsJsonObject("transport");
            // The three values are joined into one string, so a failure shows all of them along
            // with the whole transport section.
            assertEquals("true bank.example 9443", transport.get("USE_HTTPS_ENDPOINT").getAsString() + " "
                    + transport.get("HTTPS_HOST").getAsString() + " " + transport.get("HTTPS_PORT").getAsString(), transport.toString());
            assertTrue(ibank().load(EndpointSettings.class).checkHost("bank.example"), "the host is trusted");
        } finally {
            profileRequest("STORE_OFFLINE_PROFILE", original.toString());
            if (ibank().existsSchema(EndpointSettings.class)) {
                ibank().deleteSchema(EndpointSettings.class);
            }
            Files.deleteIfExists(PACKAGE.toPath());
        }
    }

    /**
     * Sends a request the way the page does, with an empty param object. A null data becomes JSON
     * null through addProperty.
     */
    private static JsonObject profileRequest(String uid, String data) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("uid", uid);
        request.add("param", new JsonObject());
        request.addProperty("data", data);
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/doRequest", request.toString());
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** A package with a file outside the program's files changes nothing; a failing step stops the script before the version is applied. */
    @Test
    void refusedPackageAndFailingStepLeaveTheVersionPending() throws Exception {
        setPendingVersion("2.6");
        File added = new File("help/updates-it-refused.bin");
        try {
            // The second file's path is the main database. The package is expected to be refused
            // before anything is written, including the allowed file listed first.
            Files.write(PACKAGE.toPath(), zip("<actions/>", added.getPath(), 10, "db/iBank.odb", 10));
            IOException refused = assertThrows(IOException.class, () -> new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore()));
            assertTrue(refused.getMessage().contains("db/iBank.odb"), refused.getMessage());
            assertFalse(added.exists(), "no file of a refused package is written");

            // scheme "all" with rmClass "x". The test only expects an error that mentions
            // "scheme".
            Files.write(PACKAGE.toPath(), zip("<actions><action class=\"" + STEPS + "RemoveSchemaAction\" scheme=\"all\" rmClass=\"x\"/></actions>", added.getPath(), 10));
            Exception failed = assertThrows(Exception.class, () -> new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore()));
            assertTrue(failed.getMessage().contains("scheme"), failed.getMessage());
            assertEquals("2.6", ibank().load(RefsMetaInfo.class).refs.get("NewOfflineVersion"), "the version is not applied");
            assertTrue(PACKAGE.exists(), "the package stays for the next start");
        } finally {
            setPendingVersion(null);
            Files.deleteIfExists(added.toPath());
            Files.deleteIfExists(PACKAGE.toPath());
        }
    }

    /** CHECK_UPDATES as the page sends it; the page's answer to the update dialog is "no" (a "yes" stops the program). */
    private static String checkUpdates() throws Exception {
        // The request runs on its own thread so this one can poll the page's command queue every
        // 100 ms. Whenever the confirm dialog is asked for, it answers false.
        FutureTask<HttpResponse<String>> request = new FutureTask<>(() ->
                TestServer.service("/synchronizeTransportBridge/doRequest", "{\"uid\":\"CHECK_UPDATES\",\"param\":{}}"));
        new Thread(request).start();
        while (!request.isDone()) {
            if (TestServer.service("/jsCommandProcessor/check", "").body().contains("showUpdateConfirmDialog")) {
                TestServer.service("/jsCommandProcessor/result", "{\"result\":false}");
            }
            Thread.sleep(100);
        }
        assertEquals(200, request.get().statusCode(), request.get().body());
        return request.get().body();
    }

    private static List<DownloadFilePart> parts() throws Exception {
        // Only rows whose fileId is "update-3.0", the id the test expects for version 3.0.
        return ibank().list(DownloadFilePart.class).stream().filter(p -> "update-3.0".equals(p.fileId)).collect(Collectors.toList());
    }

    private static IVelnovioDao ibank() throws Exception {
        TestServer.url();
        return DaoFactory.createDao(IVelnovioDao.class, Handler.getMainDatabase());
    }

    private static void setPendingVersion(String version) throws Exception {
        RefsMetaInfo meta = ibank().load(RefsMetaInfo.class);
        // The finally blocks pass null here to reset the pending version.
        meta.refs.set("NewOfflineVersion", version);
        ibank().updateOrm(meta);
    }

    /** An update package: actions.xml and files of random bytes, given as path, size pairs. */
    private static byte[] zip(String actions, Object... files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seeded with the argument count, so the same arguments give the same bytes on every run.
        Random random = new Random(files.length);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(UpdateCenter.ACTIONS_FILE));
            zip.write(actions.getBytes(StandardCharsets.UTF_8));
            // files holds pairs: files[i] is a path and files[i + 1] an Integer size. An odd count
            // or wrong types end in an exception.
            for (int i = 0; i < files.length; i += 2) {
                byte[] data = new byte[(Integer) files[i + 1]];
                random.nextBytes(data);
                zip.putNextEntry(new ZipEntry((String) files[i]));
                zip.write(data);
            }
        }
        return out.toByteArray();
    }

    private static void bank(File state, String... command) throws Exception {
        // Appends "--state" and the state folder to the command, e.g. set filePartSize 4096
        // --state <folder>, and runs the fixture's main in this JVM.
        String[] args = Arrays.copyOf(command, command.length + 2);
        System.arraycopy(new String[]{"--state", state.getPath()}, 0, args, command.length, 2);
        bankserver.BankServer.main(args);
    }
}

/*
 * Loads a client's print and export settings from the stored profile and supplies compiled
 * JasperReports forms. The constructor converts the profile to XML and parses its print and export
 * sections, so each instance fixes its settings at creation. getJasperReport serves forms from a
 * static cache keyed by section and file. Sections starting with custom_ are unpacked from a gzip
 * archive in the main database, and others come from the application store; both are compiled with
 * the Nashorn expression compiler. resetCache empties both static caches, so the next request
 * reloads forms from their source.
 */
package com.melrinia.sinker.export;

import __.Ff;

import com.melrinia.entity.EntityHeader;
import com.melrinia.entity.StreamHeader;
import com.melrinia.ibank.export.ExportSettings;
import com.melrinia.ibank.export.IExportSettings;
import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.compilers.NashornExpressionCompiler;
import com.melrinia.sinker.util.Messages;
import com.melrinia.util.xml.XMLElement;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class ExportHelper {

    private static final String PRINT_SETTINGS_PROFILE_SECTION = "print";
    private static final String EXPORT_SETTINGS_PROFILE_SECTION = "export";

    private final IPrintSettings printSettings;
    private final IExportSettings exportSettings;

    private final IVelnovioDao clientDao;

    /**
     * Compiled reports keyed as "sec/file", shared by all instances until resetCache.
     */
    private static final Map<String, JasperReport> compiledJasperReports
            = new HashMap<String, JasperReport>();
    /**
     * Maps a custom section name to its unpacked files (file name to raw JRXML bytes). A file's
     * bytes are removed once that file has been compiled.
     */
    private static final Map<String, Map<String, byte[]>> customForms
            = new HashMap<String, Map<String, byte[]>>();

    public ExportHelper(IVelnovioDao dao) throws SinkerException {
        this.clientDao = dao;
        XMLElement profile = loadProfileXml();
        this.printSettings = parsePrintSettings(profile);
        this.exportSettings = parseExportSettings(profile);
    }

    public static void resetCache() {
        compiledJasperReports.clear();
        customForms.clear();
    }

    public JasperReport getJasperReport(String sec, String file) throws SinkerException {
        String key = sec + "/" + file;
        JasperReport rep = null;
        // A cache hit returns before any loading or compiling.
        if ((rep = compiledJasperReports.get(key)) != null) {
            return rep;
        }
        JasperDesign jd = null;
        try {
            if (sec.startsWith("custom_")) {
                // The whole archive of a custom section is unpacked on first use; later files of
                // the same section are taken from this map without a database read.
                if (customForms.get(sec) == null) {
                    IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler
                            .getMainDatabase());
                    CustomPrintForm cpForm = dao.loadCustomPrintForm(sec);
                    customForms.put(sec, parseEntity(cpForm));
                }
                // If the section has no such file, get returns null and the ByteArrayInputStream
                // constructor throws, which is reported below as ResourceNotFound.
                jd = JRXmlLoader.load(new ByteArrayInputStream(customForms.get(sec).get(file)));
            } else {

                try (InputStream is = AppStore.currentAppStore().getJasperFormSecStream(sec, file)) {
                    jd = JRXmlLoader.load(is);
                }
            }

        } catch (Throwable e) {
            // Any load failure, errors included, becomes SinkerException code 4 with the
            // ResourceNotFound message.
            throw new SinkerException(4, Messages.get("ResourceNotFound"),
                    e);
        }

        try {
            NashornExpressionCompiler compiler = new NashornExpressionCompiler(DefaultJasperReportsContext
                    .getInstance());
            rep = compiler.compileReport(jd);
            compiledJasperReports.put(key, rep);
            // Once the compiled report is cached, its raw bytes are not needed again, so after
            // this getCustomForm no longer lists that file.
            Optional.ofNullable(customForms.get(sec)).ifPresent(value -> value.remove(file));
        } catch (Exception e) {
            // Compile failures surface unchecked instead of as SinkerException.
            throw new RuntimeException(e);
        }
        return rep;
    }

    /**
     * The print data is a gzip stream holding an EntityHeader followed by each stream's bytes back
     * to back in header order. Streams must therefore be read by index with their exact sizes; a
     * repeated name overwrites the earlier entry.
     */
    private Map<String, byte[]> parseEntity(CustomPrintForm cpForm) throws IOException {

        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        try (InputStream gzin = new GZIPInputStream(new ByteArrayInputStream(cpForm.printData))) {
            final EntityHeader header = new EntityHeader(gzin);
            for (int i = 0, count = header.getStreamsCount(); i < count; i++) {
                final StreamHeader sh = header.getStreamHeader(i);
                files.put(sh.getName(), readByteArray(gzin, sh.getSize()));
            }
        }
        return files;
    }

    /**
     * Loops because read may return fewer bytes than requested; a size of 1000 could arrive as 600
     * and then 400. A negative return before the buffer is full means truncated data and raises
     * EOFException. A size of 0 returns an empty array without reading.
     */
    private byte[] readByteArray(InputStream in, int size) throws IOException {
        byte[] buf = new byte[size];
        for (int offset = 0, r; offset < buf.length; offset += r) {
            if ((r = in.read(buf, offset, buf.length - offset)) < 0) {
                throw new EOFException();
            }
        }
        return buf;
    }

    public Map<String, ?> prepareContent(IExportService exportService, PersistentDocument persistentDocument) throws Exception {
        // Delegates to DocumentContentHelper, whose preparer engines are shared by all instances.
        return DocumentContentHelper.prepareContent(exportService, persistentDocument).getPreparedMap();
    }

    /**
     * Returns null when the jasper_docs resource is absent; any failure while reading it becomes
     * code 4 ResourceNotFound.
     */
    public static Map getJasperDocs() throws SinkerException {
        try {
            Map resDoc = Handler.getResource("sys_res", "ref/jasper_docs");
            if (resDoc == null) {
                return null;
            }
            return (Map) resDoc.get("jasper_docs");
        } catch (Exception ex) {
            throw new SinkerException(4, Messages
                    .get("ResourceNotFound"), ex);
        }
    }

    /**
     * Print time for statement headers (TS): the current time when the client's print settings
     * ask for the system date, otherwise null. Without a mounted client database it is null too.
     */
    public static String getPrintTimestamp() {
        try {
            if (Handler.getClientDatabase() == null) {
                return null;
            }
            IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
            // A full ExportHelper is built only to read the settings, so each call loads and
            // parses the profile again. Any SinkerException from that is caught below and yields
            // null.
            return new ExportHelper(dao).getPrintSettings().isPrintSystemDate()
                    ? com.melrinia.sinker.util.DateUtils.getTSDF().format(new java.util.Date()) : null;
        } catch (SinkerException e) {
            return null;
        }
    }

    public IPrintSettings getPrintSettings() {
        return printSettings;
    }

    public IExportSettings getExportSettings() {
        return exportSettings;
    }

    /**
     * Returns null until getJasperReport has loaded the section, and leaves out files that have
     * already been compiled.
     */
    public Map<String, byte[]> getCustomForm(String docKey) {
        return customForms.get(docKey);
    }

    private XMLElement loadProfileXml() throws SinkerException {
        try {
            // A client without a profile yet (nothing loaded it) gets the empty one, as LOAD_PROFILE
            // does; an IOException and Ff end as ClientsProfileNotFound with code 4.
            Profile profile = clientDao.loadExistsClientProfile();
            String content = profile.getContent();
            // The profile content is parsed into a map and turned into XML so that the settings
            // parsers can query it as nodes under profile.
            Map<String, Object> settingsMap = OfflineUtils.parseObject(content, Map.class);
            return OfflineUtils.toXml(settingsMap);
        } catch (IOException e) {
            throw new SinkerException(4, Messages
                    .get("ClientsProfileNotFound"), e);
        } catch (Ff ff) {
            throw new SinkerException(4, Messages
                    .get("ClientsProfileNotFound"), ff);
        }
    }

    private IPrintSettings parsePrintSettings(XMLElement xmlProfile) {
        // Only the first print node is used. Without one, an empty element stands in, so every
        // flag takes its default.
        Enumeration<?> printSettings = xmlProfile.getSingleNode("profile").getNodes(
                PRINT_SETTINGS_PROFILE_SECTION);
        XMLElement printConfig = printSettings.hasMoreElements() ? (XMLElement) printSettings
                .nextElement() : new XMLElement(PRINT_SETTINGS_PROFILE_SECTION);
        return new ClientPrintSettings(printConfig);
    }

    private IExportSettings parseExportSettings(XMLElement xmlProfile) {
        Enumeration<?> exportSettings = xmlProfile.getSingleNode("profile").getNodes(
                EXPORT_SETTINGS_PROFILE_SECTION);
        XMLElement exportConfig = exportSettings.hasMoreElements() ? (XMLElement) exportSettings
                .nextElement() : new XMLElement(EXPORT_SETTINGS_PROFILE_SECTION);
        // Defaults to the semicolon symbol. The word TAB stored in the profile is mapped to a tab
        // character before lookup, so it resolves the same as a literal tab.
        String separator = exportConfig.getStringAttribute("EXPORT_SEPARATOR", CsvSeparatorType
                .SEMICOLON.getSymbol());
        if ("TAB".equals(separator)) {
            separator = "\t";
        }
        CsvSeparatorType csvSeparator = CsvSeparatorType.getValueOf(separator);
        return new ExportSettings(csvSeparator);
    }
}

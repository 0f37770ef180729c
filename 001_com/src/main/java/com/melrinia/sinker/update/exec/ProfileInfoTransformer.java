/*
 * Turns an XML profile document into a JSON string. The root element's children each become a map
 * of their attributes, keyed by the child's name. The whole result is wrapped under the root
 * element's name. Children named import and export also copy selected legacy attributes into one
 * shared pluginProperties map under new key names. Checkbox attributes become booleans, and export
 * paths are split into directory and file name. The four static key tables are filled once when
 * the class loads and are only read after that.
 */
package com.melrinia.sinker.update.exec;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.util.xml.XMLElement;

import java.io.File;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

class ProfileInfoTransformer {

    /**
     * Maps legacy import attribute names to pluginProperties keys; entries whose legacy name
     * contains "CB_" are checkbox flags and are stored as booleans.
     */
    private static final Map<String, String> IMPORT_KEYS = initImportKeys();
    private static final Map<String, String> EXPORT_DIR_KEYS = initExportDirKeys();
    /**
     * Keyed by the values of EXPORT_DIR_KEYS, so a legacy export attribute reaches its filename
     * key in two lookups, e.g. "CSV_EXPORT_FILE" to "export_csv_dir" to "export_csv_filename".
     */
    private static final Map<String, String> EXPORT_FILENAME_KEYS = initExportFilenameKeys();
    /**
     * Legacy export checkbox attributes, handled apart from the directory keys because their
     * values become booleans instead of split paths.
     */
    private static final Map<String, String> EXPORT_CBX_KEYS = initExportCbxKeys();

    private ProfileInfoTransformer() {
        // no op
    }

    private static Map<String, String> initImportKeys() {
        Map<String, String> importKeys = new HashMap<>();

        importKeys.put("DIR", "import_dir");

        importKeys.put("1C_IMPORT_DIR", "import_1c_dir");
        importKeys.put("IBANK2_IMPORT_DIR", "import_ibank_dir");
        importKeys.put("CSV_IMPORT_DIR", "import_csv_dir");
        importKeys.put("DBF_IMPORT_DIR", "import_dbf_dir");

        importKeys.put("1C_DICT_DIR", "import_1c_dict");
        importKeys.put("IBANK2_DICT_DIR", "import_ibank_dict");
        importKeys.put("CSV_DICT_DIR", "import_csv_dict");
        importKeys.put("DBF_DICT_DIR", "import_dbf_dict");

        importKeys.put("CB_1C_IMPORT_DIR", "import_1c_dir_cbx");
        importKeys.put("CB_IBANK2_IMPORT_DIR", "import_ibank_dir_cbx");
        importKeys.put("CB_CSV_IMPORT_DIR", "import_csv_dir_cbx");
        importKeys.put("CB_DBF_IMPORT_DIR", "import_dbf_dir_cbx");

        return importKeys;
    }

    private static Map<String, String> initExportDirKeys() {
        Map<String, String> exportDirKeys = new HashMap<>();

        exportDirKeys.put("FILE", "export_common_dir");

        exportDirKeys.put("1C_EXPORT_FILE", "export_1c_dir");
        exportDirKeys.put("IBANK2_EXPORT_FILE", "export_ibank_dir");
        exportDirKeys.put("CSV_EXPORT_FILE", "export_csv_dir");
        exportDirKeys.put("DBF_EXPORT_FILE", "export_dbf_dir");

        return exportDirKeys;
    }

    private static Map<String, String> initExportFilenameKeys() {
        Map<String, String> exportDirKeys = new HashMap<>();

        exportDirKeys.put("export_common_dir", "export_common_filename");

        exportDirKeys.put("export_1c_dir", "export_1c_filename");
        exportDirKeys.put("export_ibank_dir", "export_ibank_filename");
        exportDirKeys.put("export_csv_dir", "export_csv_filename");
        exportDirKeys.put("export_dbf_dir", "export_dbf_filename");

        return exportDirKeys;
    }

    private static Map<String, String> initExportCbxKeys() {
        Map<String, String> exportCbxKeys = new HashMap<>();

        exportCbxKeys.put("CB_1C_EXPORT_FILE", "export_1c_dir_cbx");
        exportCbxKeys.put("CB_IBANK2_EXPORT_FILE", "export_ibank_dir_cbx");
        exportCbxKeys.put("CB_CSV_EXPORT_FILE", "export_csv_dir_cbx");
        exportCbxKeys.put("CB_DBF_EXPORT_FILE", "export_dbf_dir_cbx");

        return exportCbxKeys;
    }

    /**
     * Example: a profile root holding an import child with DIR="/in" yields the root name mapped
     * to {import: {DIR: "/in"}, pluginProperties: {import_dir: "/in"}}.
     */
    static String profileXmlToJson(String content) {
        XMLElement rootElement = XMLElement.makeFromString(content);

        Map<String, Object> rootValue = profileToMap(rootElement);

        Map<String, Object> result = new HashMap<>();
        result.put(rootElement.getName(), rootValue);

        return OfflineUtils.formatToJson(result);
    }

    /**
     * One pluginProperties map is shared by every import and export child, so both sections write
     * into it. Children with the same name replace earlier entries in the HashMap. A child named
     * pluginProperties is overwritten by the put after the loop.
     */
    private static Map<String, Object> profileToMap(XMLElement profile) {
        Map<String, Object> result = new HashMap<>();

        Map<String, Object> pluginProperties = new HashMap<>();

        Enumeration<XMLElement> enumerateChildren = profile.enumerateChildren();
        while (enumerateChildren.hasMoreElements()) {
            XMLElement child = enumerateChildren.nextElement();

            String name = child.getName();

            // Only import and export children get key translation; every other child keeps its
            // attributes verbatim.
            if ("import".equals(name)) {
                result.put(name, prepareImportProperties(pluginProperties, child));
            } else if ("export".equals(name)) {
                result.put(name, prepareExportProperties(pluginProperties, child));
            } else {
                result.put(name, xmlAttributesToMap(child));
            }
        }

        result.put("pluginProperties", pluginProperties);

        return result;
    }

    /**
     * Copies every attribute as a string, so the result holds no booleans; an element without
     * attributes yields an empty map.
     */
    private static Map<String, Object> xmlAttributesToMap(XMLElement element) {
        Map<String, Object> result = new HashMap<>();

        Enumeration<String> enumerateAttributeNames = element.enumerateAttributeNames();
        while (enumerateAttributeNames.hasMoreElements()) {
            String name = enumerateAttributeNames.nextElement();
            String value = element.getStringAttribute(name);
            result.put(name, value);
        }

        return result;
    }

    private static Map<String, Object> prepareImportProperties(Map<String, Object> pluginProperties, XMLElement element) {
        for (String oldKey : IMPORT_KEYS.keySet()) {
            String value = element.getStringAttribute(oldKey);
            if (value != null) {
                // For CB_ keys, only the exact string "true" gives Boolean true and any other
                // present value gives false; other keys keep the raw string.
                Object cbxValue = oldKey.contains("CB_") ? "true".equals(value) : value;

                pluginProperties.put(IMPORT_KEYS.get(oldKey), cbxValue);
            }
        }

        // The returned import section still carries the legacy attribute names; the translated
        // copies live only in pluginProperties.
        return xmlAttributesToMap(element);
    }

    private static Map<String, Object> prepareExportProperties(Map<String, Object> pluginProperties, XMLElement element) {
        // The export section starts as a full copy of the attributes, legacy path keys included,
        // and only gains filename entries below.
        Map<String, Object> result = xmlAttributesToMap(element);

        for (String oldKey : EXPORT_DIR_KEYS.keySet()) {
            Map.Entry<String, String> dirAttrs = getExportDirAttributes(oldKey, element);
            // A missing attribute, or a path without a separator, returns null here, so that key
            // adds nothing to either map.
            if (dirAttrs != null) {
                String newKey = EXPORT_DIR_KEYS.get(oldKey);
                String filenameKey = EXPORT_FILENAME_KEYS.get(newKey);

                pluginProperties.put(newKey, dirAttrs.getKey());
                // The directory goes to pluginProperties while the file name stays in the export
                // section; e.g. "/out/pay.txt" with '/' as separator puts "/out" under
                // export_common_dir and "pay.txt" under export_common_filename.
                result.put(filenameKey, dirAttrs.getValue());
            }
        }

        for (String cbxKey : EXPORT_CBX_KEYS.keySet()) {
            String cbxValue = element.getStringAttribute(cbxKey);
            if (cbxValue != null) {
                // Same rule as import checkboxes: exactly "true" is true, any other present value
                // is false.
                pluginProperties.put(EXPORT_CBX_KEYS.get(cbxKey), "true".equals(cbxValue));
            }
        }

        return result;
    }

    // Splits the attribute's path into directory and file name
    private static Map.Entry<String, String> getExportDirAttributes(String oldDirKey, XMLElement element) {
        String path = element.getStringAttribute(oldDirKey);

        // The split uses the platform's File.separatorChar at the last occurrence. "/x" gives an
        // empty directory. A trailing separator, as in "/out/", gives an empty file name.
        if (path != null && path.lastIndexOf(File.separatorChar) != -1) {
            String dir = path.substring(0, path.lastIndexOf(File.separatorChar));
            String filename = path.substring(path.lastIndexOf(File.separatorChar) + 1);

            return new AbstractMap.SimpleImmutableEntry<>(dir, filename);
        }

        return null;
    }
}

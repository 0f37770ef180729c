/*
 * Identifies a print resource by module, file name and locale; JasperFormBuilder splits qualified
 * parameter names into these parts to load subreports and images.
 */
package com.melrinia.ibank.print;

import java.util.Locale;

public class PrintResourcesInfo {

    private final String moduleName;
    private final String fileName;
    private final Locale locale;

    public PrintResourcesInfo(String fileName) {
        // The file name doubles as the module name, and the locale defaults to Util.RU_LOCALE.
        this(fileName, fileName);
    }

    public PrintResourcesInfo(String moduleName, String fileName) {
        this(moduleName, fileName, Util.RU_LOCALE);
    }

    public PrintResourcesInfo(String moduleName, String fileName, Locale locale) {
        this.moduleName = moduleName;
        this.fileName = fileName;
        this.locale = locale;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getFileName() {
        return fileName;
    }

    public Locale getLocale() {
        return locale;
    }

}

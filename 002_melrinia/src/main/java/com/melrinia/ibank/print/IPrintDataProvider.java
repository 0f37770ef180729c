package com.melrinia.ibank.print;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * Iterated once per createJasperPrints and closed right after.
 */
public interface IPrintDataProvider<InputType> extends Iterator<InputType>, AutoCloseable {

    /**
     * Unless this is overridden, every report gets index 0.
     */
    default int getCurrentIndex() {
        return 0;
    }

    JRDataSource createJasperDataSource(InputType inputType) throws Exception;

    /**
     * Lets a provider add report parameters before each form is filled.
     */
    default void putAdditionalParams(java.util.Map<String, Object> params) {
    }
}

/*
 * Immutable bundle handed to an IConverter: the file to read, the file to write, and a Helper
 * through which the converter reaches data sources.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.source.IAccountSource;

import java.io.File;

/**
 * Входной и выходной файлы преобразования и источники данных для преобразователя.
 */
public class ConverterContext {

    /**
     * Источники данных, доступные преобразователям.
     */
    public interface Helper {
        /**
         * The only data source exposed to converters; whoever creates the context supplies the
         * implementation.
         */
        IAccountSource getAccountSource();
    }

    private final File inputFile;
    private final File outputFile;
    private final Helper helper;

    public ConverterContext(File inputFile, File outputFile, Helper helper) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.helper = helper;
    }

    public File getInputFile() {
        return inputFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public Helper getHelper() {
        return helper;
    }
}

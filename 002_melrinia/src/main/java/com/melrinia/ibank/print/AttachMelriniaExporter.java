/*
 * Exports one handler wrapper into its own in-memory byte buffer rather than a caller-supplied
 * stream.
 */
package com.melrinia.ibank.print;

import java.io.ByteArrayOutputStream;

public class AttachMelriniaExporter extends MelriniaExporter {

    public AttachMelriniaExporter(ExporterType exporterType, NamedPrintHandlerWrapper namedWrapper) {
        super(exporterType, new ByteArrayOutputStream(), namedWrapper);
    }
}

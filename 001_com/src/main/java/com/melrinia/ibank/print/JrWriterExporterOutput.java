/*
 * Creates the writer lazily on the first getWriter call, with the encoding given at construction,
 * and returns that same writer afterwards. Stream exporters write to the stream directly. close
 * flushes the writer first and then the stream, so characters buffered by the writer reach the
 * stream before the caller goes on using it.
 */
package com.melrinia.ibank.print;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.export.OutputStreamExporterOutput;
import net.sf.jasperreports.export.WriterExporterOutput;

/**
 * Exporter output over a caller's stream that serves both stream exporters (PDF, XLSX, DOCX) and
 * writer exporters (RTF, CSV). close() only flushes: the caller owns the stream and may write
 * further entries into it (ZIP).
 */
public class JrWriterExporterOutput implements WriterExporterOutput, OutputStreamExporterOutput {
    private final OutputStream outputStream;
    private final String encoding;
    /**
     * Null until getWriter is first called.
     */
    private Writer writer;

    public JrWriterExporterOutput(OutputStream outputStream, String encoding) {
        this.outputStream = outputStream;
        this.encoding = encoding;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public Writer getWriter() {
        if (writer == null) {
            try {
                // An unknown encoding name is only reported here, on the first getWriter call, as
                // JRRuntimeException rather than at construction.
                writer = new OutputStreamWriter(outputStream, encoding);
            } catch (UnsupportedEncodingException e) {
                throw new JRRuntimeException(e);
            }
        }
        return writer;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() {
        try {
            // The writer must be flushed before the stream. Otherwise bytes still held by the
            // OutputStreamWriter would not be included in the stream flush.
            if (writer != null) {
                writer.flush();
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new JRRuntimeException(e);
        }
    }
}

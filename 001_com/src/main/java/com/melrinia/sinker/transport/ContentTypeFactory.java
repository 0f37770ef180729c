/*
 * Turns response bodies from either connection type into Java objects, chosen by an exact
 * content-type string, and writes Java objects out as request bodies. The paired connection
 * methods differ only in connection class. Each wraps the stream in gzip when the encoding is
 * exactly "gzip", then hands off to objectFromStream or writeData. Text and XML default to Cp1251,
 * and use UTF-8 only for the two content types that name it. File bodies are spooled to numbered
 * files under workspace/downloads, named from a counter shared by all callers.
 */
package com.melrinia.sinker.transport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.xml.XMLElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Endcoding\Decoding support input\output streams in consideration Content-Type
 */
class ContentTypeFactory {

  /**
   * Used only to parse JSON bodies into a Map; one Gson instance can be shared across threads.
   */
  private static final Gson GSON = new GsonBuilder().create();
  /**
   * Seeded with the clock at class load and shared by all threads; incrementAndGet gives each call
   * a distinct number.
   */
  private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

  private ContentTypeFactory() {
  }

  /**
   * Decode input stream
   *
   * @param contentType Content-Type of stream
   * @param connection
   * @param contentEncoding Encoding if stream present
   * @param headers Optional parameters if stream present
   * @return Java representation of Content-Type
   * @throws Exception
   */
  static Object objectFromConnection(String contentType, IBTPConnection connection,
          String contentEncoding, Properties headers) throws Exception {
    // The match is exact and case-sensitive, so "GZIP" or null reads the stream as is.
    boolean isCompressed = "gzip".equals(contentEncoding);
    // The outer finally still disconnects if the GZIPInputStream constructor fails, because that
    // constructor reads the gzip header before the inner try holds any resource to close.
    try {
      try (InputStream stream = new BufferedInputStream(isCompressed
              ? new GZIPInputStream(connection.getInputStream())
              : connection.getInputStream())) {
        // The stream is closed before the disconnect, since try-with-resources ends before the
        // finally block runs.
        return objectFromStream(contentType, stream, headers);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Decode input stream
   *
   * @param contentType Content-Type of stream
   * @param connection
   * @param contentEncoding Encoding if stream present
   * @param headers Optional parameters if stream present
   * @return Java representation of Content-Type
   * @throws Exception
   */
  static Object objectFromHttpsConnection(String contentType, HttpsURLConnection connection,
          String contentEncoding, Properties headers) throws Exception {
    // Same flow as objectFromConnection, for HTTPS connections.
    boolean isCompressed = "gzip".equals(contentEncoding);
    try {
      try (InputStream stream = new BufferedInputStream(isCompressed
              ? new GZIPInputStream(connection.getInputStream())
              : connection.getInputStream())) {
        return objectFromStream(contentType, stream, headers);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Encode object to output stream
   *
   * @param data Object for encoding
   * @param connection
   * @param contentEncoding Encoding param
   * @throws Exception
   */
  static void objectToConnection(Object data, IBTPConnection connection, String contentEncoding)
          throws Exception {
    boolean isCompressed = "gzip".equals(contentEncoding);
    // Closing the GZIPOutputStream is what writes the gzip trailer. The connection is not
    // disconnected here, so the caller can still read the response.
    try (OutputStream stream = isCompressed
            ? new GZIPOutputStream(connection.getOutputStream())
            : connection.getOutputStream()) {
      writeData(data, stream);
    }
  }

  /**
   * Encode object to output stream
   *
   * @param data Object for encoding
   * @param connection
   * @param contentEncoding Encoding param
   * @throws Exception
   */
  static void objectToHttpsConnection(Object data, HttpsURLConnection connection, String contentEncoding)
          throws Exception {
    boolean isCompressed = "gzip".equals(contentEncoding);
    try (OutputStream stream = isCompressed
            ? new GZIPOutputStream(connection.getOutputStream())
            : connection.getOutputStream()) {
      writeData(data, stream);
    }
  }

  /**
   * Dispatches on the runtime type. Collections recurse element by element into the same stream,
   * so a list of two strings is sent back to back with no separator. An object of any other type
   * writes nothing.
   */
  private static void writeData(Object data, OutputStream stream) throws Exception {
    if (data instanceof String) {
      // String.getBytes replaces characters that Cp1251 cannot map with the charset's replacement
      // byte.
      stream.write(((String) data).getBytes("Cp1251"));
      stream.flush();
    } else if (data instanceof XMLElement) {
      // The writer is flushed but not closed, so the underlying stream stays open for the caller's
      // try-with-resources.
      OutputStreamWriter writer = new OutputStreamWriter(stream, "Cp1251");
      ((XMLElement) data).write(writer);
      writer.flush();
    } else if (data instanceof Collection) {
      Collection<Object> _collection = (Collection<Object>) data;
      for (Object _element : _collection) {
        writeData(_element, stream);
      }
      stream.flush();
    } else if (data instanceof Map) {
      Map<String, Object> _postMap = (Map<String, Object>) data;
      ContentConverter.toOutputStreamFromMap(_postMap, stream);
    } else if (data instanceof File) {
      // The opened file stream goes through the InputStream branch, whose try-with-resources
      // closes it.
      writeData(new FileInputStream((File) data), stream);
    } else if (data instanceof byte[]) {
      stream.write((byte[]) data);
      stream.flush();
    } else if (data instanceof InputStream) {
      try (InputStream writeStream = new BufferedInputStream((InputStream) data)) {
        int length;
        byte[] buffer = new byte[8196];
        // Copies until read returns -1. Flushing after each chunk pushes data to the connection as
        // it is read.
        while ((length = writeStream.read(buffer)) >= 0) {
          stream.write(buffer, 0, length);
          stream.flush();
        }
      }
    }
  }

  private static Object objectFromStream(String contentType, InputStream stream, Properties headers)
          throws Exception {
    // A null content type yields an empty string without reading the body.
    if (contentType == null) {
      return "";
    } else if ("raw".equals(contentType)) {
      return rawFromStream(stream);
    } else if ("xml".equals(contentType)) {
      return xmlFromStream(stream);
    } else if ("raw-doc".equals(contentType)) {
      return rawDocFromStream(stream);
    } else if ("text/plain".equals(contentType)) {
      return textFromStream(stream, "Cp1251");
    } else if ("text/html;charset=UTF-8".equals(contentType)) {
      return textFromStream(stream, "UTF-8");
    } else if ("text/html".equals(contentType)) {
      return textFromStream(stream, "Cp1251");
    } else if ("file".equals(contentType)) {
      return readFile(stream, headers);
    } else if ("application/json;charset=UTF-8".equals(contentType)) {
      String jsonString = textFromStream(stream, "UTF-8");
      // A JSON object becomes a Map, and by Gson's default JSON numbers inside it become Double
      // values.
      return GSON.fromJson(jsonString, Map.class);
    }

    throw new IllegalArgumentException("Content-Type " + contentType + " not supported !");
  }

  /**
   * headers must be non-null and carry EXPECTED_BYTES as a decimal int, or parseInt throws
   * NumberFormatException; FILE_ID may be absent and is then null. Read failures do not propagate:
   * the IOException is stored in the FilePart with the count so far. For example, expecting 10000
   * bytes and failing after one 8192-byte read gives receivedBytes 8192.
   */
  private static FilePart readFile(InputStream stream, Properties headers) {
    String fileId = headers.getProperty("FILE_ID");
    int expectedBytes = Integer.parseInt(headers.getProperty("EXPECTED_BYTES"));
    int receivedBytes = 0;

    File file = createNextFile();
    IOException error = null;
    // The input stream is not closed here; the caller's try-with-resources closes it.
    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
      byte[] buffer = new byte[8192];
      int bytesRead;

      while ((bytesRead = stream.read(buffer)) > 0) {
        output.write(buffer, 0, bytesRead);
        receivedBytes += bytesRead;
      }
    } catch (IOException ex) {
      error = ex;
    }

    return new FilePart(fileId, expectedBytes, receivedBytes, file, error);
  }

  /**
   * Генератор файла по атомарно увеличивающимуся счётчику
   *
   * @see #COUNTER
   */
  private static File createNextFile() {
    // The path is relative to the working directory. The result of mkdirs is ignored, so an
    // existing directory is fine.
    File tmpDir = new File("workspace", "downloads");
    tmpDir.mkdirs();
    String name;
    File file;
    do {
      long id = COUNTER.incrementAndGet();
      name = new StringBuilder("part_").append(id).append(".dat").toString();
      file = new File(tmpDir, name);
    } while (file.exists());
    return file;
  }

  private static Object rawFromStream(InputStream stream) throws IOException {
    return byteArrayFromStream(stream);
  }

  private static byte[] byteArrayFromStream(InputStream stream) throws IOException {
    // Reads in 256-byte chunks into a growing buffer, so the whole body is held in memory.
    byte[] challenge = new byte[256];
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream(256)) {
      int length;
      while ((length = stream.read(challenge)) >= 0) {
        bos.write(challenge, 0, length);
      }
      return bos.toByteArray();
    }
  }

  private static String textFromStream(InputStream stream, String encoding) throws IOException {
    String test = new String(byteArrayFromStream(stream), encoding);
    return test;
  }

  private static Content rawDocFromStream(InputStream stream) throws IOException {
    return RefInformator.REF_INFORMATOR.toContent(stream);
  }

  private static XMLElement xmlFromStream(InputStream stream) throws Exception {
    // The body is decoded as Cp1251 before XMLElement parses the characters; closing the reader
    // also closes the stream.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, "Cp1251"))) {
      XMLElement req = new XMLElement();
      req.parseFromReader(br);
      return req;
    }
  }
}

/*
 * Parses an entity bundle header from a stream into one StreamHeader per body, kept in the order
 * the bodies follow. Callers read getStreamsCount and getStreamHeader, then read each body from
 * the same stream by its size, in index order.
 */
package com.melrinia.entity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header of an entity bundle (a custom print form: its report files and images). The bundle
 * is the header followed by the stream bodies back to back, in header order. The header is, in
 * DataOutput form: int count, then for each stream its name (writeUTF) and its size (int).
 */
public class EntityHeader {

	private final StreamHeader[] streams;

	/**
	 * Reads the header; the stream is left at the first body.
	 */
	public EntityHeader(InputStream in) throws IOException {
		// DataInputStream does not buffer, so after the loop the underlying stream sits exactly at
		// the first body; a buffering wrapper here would read past it.
		DataInputStream din = new DataInputStream(in);
		int count = din.readInt();
		// A negative count is rejected before the array is allocated; zero gives an empty header.
		if (count < 0)
			throw new IOException("Неверное число потоков в заголовке: " + count);
		streams = new StreamHeader[count];
		for (int i = 0; i < count; i++) {
			String name = din.readUTF();
			int size = din.readInt();
			if (size < 0)
				throw new IOException("Неверный размер потока " + name + ": " + size);
			streams[i] = new StreamHeader(name, size);
		}
	}

	public int getStreamsCount() {
		return streams.length;
	}

	public StreamHeader getStreamHeader(int index) {
		return streams[index];
	}
}

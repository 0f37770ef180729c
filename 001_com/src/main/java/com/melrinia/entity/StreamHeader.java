/*
 * Immutable pair of a bundle stream's name and its byte length, built by EntityHeader from the
 * header fields.
 */
package com.melrinia.entity;

/**
 * One stream (file) of an entity bundle: its name and its length in bytes.
 */
public class StreamHeader {

	private final String name;
	private final int size;

	public StreamHeader(String name, int size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}
}

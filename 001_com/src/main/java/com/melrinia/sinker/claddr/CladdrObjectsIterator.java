/*
 * Read-only iterator over a list of found address objects; remove is not overridden, so the
 * default Iterator.remove throws UnsupportedOperationException.
 */
package com.melrinia.sinker.claddr;

import com.melrinia.sinker.core.CladdrObject;

import java.util.Iterator;
import java.util.List;

/**
 * Перебор найденных адресных объектов.
 */
public class CladdrObjectsIterator implements Iterator<CladdrObject> {

	private final Iterator<? extends CladdrObject> it;

	public CladdrObjectsIterator(List<? extends CladdrObject> objects) {
		this.it = objects.iterator();
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public CladdrObject next() {
		return it.next();
	}
}

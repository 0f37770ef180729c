/*
 * Builds a Services object from an XML document. It reads the id of the single Handler element,
 * then walks its Service children in document order and turns each into a Service with its id,
 * path, description and content type.
 */
package com.melrinia.sinker.transport;

import com.melrinia.util.xml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

class ServicesParser {
	
	Services parse(XMLElement doc) throws IOException {
		return parseServices(doc);
	}

	/**
	 * Parses the Handler element and its services.
	 */
	private Services parseServices(XMLElement doc) {
		XMLElement root = doc.getSingleNode("Handler");
		// A document with no Handler element is rejected rather than giving an empty service list.
		if (root == null) {
			throw new IllegalStateException("Handler tag not found");
		}
		String id = root.getStringAttribute("id");
		List<Service> services = parseServiceList(root);
		return new Services(id, services);
	}

	/**
	 * For each Service tag creates a service object.
	 */
	private List<Service> parseServiceList(XMLElement root) {
		List<Service> services = new ArrayList();
		Enumeration nodes = root.getNodes("Service");
		// Services keep document order and duplicate ids are not filtered.
		while (nodes.hasMoreElements()) {
			XMLElement node = (XMLElement)nodes.nextElement();
			Service service = parseService(node);
			services.add(service);
		}
		return services;
	}

	/**
	 * Reads the id, path, desc and type attributes of a Service tag.
	 */
	private Service parseService(XMLElement node) {
		String id = node.getStringAttribute("id");
		String path = node.getStringAttribute("path");
		// When desc or type is absent, the description becomes empty and the content type becomes
		// plain text in Cp1251.
		String description = node.getStringAttribute("desc", "");
		String contentType = node.getStringAttribute("type", "text/plain; charset=Cp1251");
		return new Service(id, path, description, contentType);
	}

	
}

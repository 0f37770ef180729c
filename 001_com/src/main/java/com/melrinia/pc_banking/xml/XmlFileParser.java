/*
 * Streams an XML document through SAX and rebuilds as XMLElement trees only the parts under
 * subscribed paths. Register listeners with addNodeListener before calling parse. Each parse uses
 * a fresh NodeHandler, which tracks the current path, at most one open subscribed Node, and stacks
 * of child elements and their text. Finished children go to Node.addChild, which calls streaming
 * handlers at once and buffers the child only if some handler collects. Collecting handlers run
 * when the subscribed element closes.
 */
package com.melrinia.pc_banking.xml;

import com.melrinia.util.xml.XMLElement;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Потоковый разбор XML-файла: обработчики подписываются на узлы по пути из имен элементов через
 * '/', начиная с корня ("sync", "sync/body"). Дочерние элементы подписанного узла передаются
 * обработчику целиком, остальной документ в памяти не держится. Кодировка берется из
 * XML-декларации файла.
 */
public class XmlFileParser {

	private final Map<String, List<AbstractNodeHandler>> listeners = new HashMap<>();

	public void addNodeListener(String path, AbstractNodeHandler handler) {
		listeners.computeIfAbsent(path, k -> new ArrayList<>()).add(handler);
	}

	public void parse(File file) throws Exception {
		parse(new InputSource(file.toURI().toString()));
	}

	public void parse(InputStream in) throws Exception {
		parse(new InputSource(in));
	}

	public void parse(Reader reader) throws Exception {
		parse(new InputSource(reader));
	}

	private void parse(InputSource source) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// A document with a DOCTYPE declaration fails to parse, so no DTD or external entity is
		// ever loaded.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser parser = factory.newSAXParser();
		try {
			parser.parse(source, new NodeHandler());
		} catch (SAXException e) {
			// Handler exceptions arrive wrapped by endElement. Rethrowing the cause means the
			// caller sees, for example, the original IOException rather than a SAXException.
			if (e.getException() != null) {
				throw e.getException();
			}
			throw e;
		}
	}

	private class NodeHandler extends DefaultHandler {
		private final Deque<String> path = new ArrayDeque<>();
		/** Подписанные узлы, внутри которых находится разбор. */
		private final Deque<Node> nodes = new ArrayDeque<>();
		/** Строящиеся дочерние поддеревья текущего подписанного узла. */
		private final Deque<XMLElement> elements = new ArrayDeque<>();
		private final Deque<StringBuilder> texts = new ArrayDeque<>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			path.addLast(qName);
			// The path is built from qualified names starting at the root. For <sync><body> the
			// second start gives sync/body, and this must match the registered key exactly,
			// prefixes included.
			String currentPath = String.join("/", path);
			XMLElement element = new XMLElement(qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			List<AbstractNodeHandler> handlers = listeners.get(currentPath);
			// Only one subscribed node is open at a time. A subscribed path nested inside another
			// is built as an ordinary child, and elements outside any subscribed node are never
			// stored.
			if (handlers != null && nodes.isEmpty()) {
				nodes.addLast(new Node(element, handlers, path.size()));
			} else if (!nodes.isEmpty()) {
				elements.addLast(element);
				texts.addLast(new StringBuilder());
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text is kept only for children that are being built. Text directly inside the
			// subscribed element, or outside it, is dropped.
			if (!texts.isEmpty()) {
				texts.peekLast().append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				Node node = nodes.peekLast();
				// The subscribed node has closed when the depth matches and no child is open.
				// Streaming handlers have already run for each child, so only collecting handlers
				// are called here.
				if (node != null && node.depth == path.size() && elements.isEmpty()) {
					nodes.removeLast();
					for (AbstractNodeHandler handler : node.handlers) {
						if (handler.isCollectChildren()) {
							handler.handle(node.element, Collections.enumeration(node.children));
						}
					}
				} else if (!elements.isEmpty()) {
					XMLElement element = elements.removeLast();
					// Text that is only whitespace counts as no content, so indentation between
					// tags leaves the content unset.
					String text = texts.removeLast().toString().trim();
					if (!text.isEmpty()) {
						element.setContent(text);
					}
					if (!elements.isEmpty()) {
						elements.peekLast().addChild(element);
					} else {
						node.addChild(element);
					}
				}
			} catch (SAXException e) {
				throw e;
			} catch (Exception e) {
				throw new SAXException(e);
			} finally {
				// Popping in finally keeps the path balanced even when a handler throws.
				path.removeLast();
			}
		}
	}

	private static class Node {
		final XMLElement element;
		final List<AbstractNodeHandler> handlers;
		final int depth;
		final List<XMLElement> children = new ArrayList<>();

		Node(XMLElement element, List<AbstractNodeHandler> handlers, int depth) {
			this.element = element;
			this.handlers = handlers;
			this.depth = depth;
		}

		void addChild(XMLElement child) throws Exception {
			boolean collect = false;
			for (AbstractNodeHandler handler : handlers) {
				if (handler.isCollectChildren()) {
					collect = true;
				} else {
					// A streaming handler gets the parent's attributes with a one-element
					// enumeration. The child is kept only when at least one handler collects, so
					// memory stays flat for streaming-only paths.
					handler.handle(element, Collections.enumeration(Collections.singletonList(child)));
				}
			}
			if (collect) {
				children.add(child);
			}
		}
	}
}

/*
 * Base class for the callbacks that XmlFileParser runs for a subscribed element. Each handler
 * fixes its mode when it is constructed, and the parser reads that mode through isCollectChildren.
 */
package com.melrinia.pc_banking.xml;

import com.melrinia.util.xml.XMLElement;

import java.util.Enumeration;

/**
 * Обработчик узла XML-файла, разбираемого {@link XmlFileParser}.
 */
public abstract class AbstractNodeHandler {

	private final boolean collectChildren;

	/**
	 * @param collectChildren true - обработчик вызывается один раз в конце узла со всеми его
	 *                        дочерними элементами; false - вызывается на каждый дочерний элемент,
	 *                        как только тот прочитан, и дочерние элементы не накапливаются
	 *                        (для больших файлов)
	 */
	protected AbstractNodeHandler(boolean collectChildren) {
		this.collectChildren = collectChildren;
	}

	public boolean isCollectChildren() {
		// The parser reads this once for every finished child and again when the node ends, so
		// handlers in both modes can share one path.
		return collectChildren;
	}

	/**
	 * @param node     узел с атрибутами, без дочерних элементов
	 * @param children дочерние элементы узла (полные поддеревья)
	 */
	public abstract void handle(XMLElement node, Enumeration<XMLElement> children) throws Exception;
}

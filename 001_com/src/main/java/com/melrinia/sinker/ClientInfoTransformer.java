/*
 * Converts the client XML received during sync into the ClientInfo JSON. One pass over the root's
 * children sorts them by element name into six collections and ignores unknown elements. The
 * result is serialized with OfflineUtils.formatToJson, with the keys in a fixed order.
 */
package com.melrinia.sinker;

import com.melrinia.util.xml.XMLElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Переводит XML клиента из синхронизации в JSON ClientInfo (см. ClientInfoData): attr NAME/VAL -
 * "main"; Bank (BIC TYPE=BIC CODE, атрибуты банка, BIC_ACC - корр. счет) - "banks" с BIC и BIC_CODE;
 * ClientAccounts/Account - "accounts" (атрибуты счета и BIC банка); property NAME/VAL -
 * "properties"; permission SCHEME/MASK - "permissions"; multiclient ID/NAME - "multiclients".
 */
public final class ClientInfoTransformer {

	private ClientInfoTransformer() {
	}

	public static String clientXmlToJson(String clientXml) {
		XMLElement client = XMLElement.makeFromString(clientXml);
		Map<String, Object> main = new LinkedHashMap<>();
		List<Map<String, String>> banks = new ArrayList<>();
		List<Map<String, String>> accounts = new ArrayList<>();
		Map<String, String> properties = new LinkedHashMap<>();
		Map<String, String> permissions = new LinkedHashMap<>();
		List<Map<String, String>> multiclients = new ArrayList<>();
		for (XMLElement child : client.getChildren()) {
			String name = child.getName();
			if ("attr".equals(name)) {
				// In the keyed maps a repeated NAME or SCHEME keeps its last value. LinkedHashMap
				// otherwise keeps document order.
				main.put(child.getStringAttribute("NAME"), child.getStringAttribute("VAL"));
			} else if ("property".equals(name)) {
				properties.put(child.getStringAttribute("NAME"), child.getStringAttribute("VAL"));
			} else if ("permission".equals(name)) {
				permissions.put(child.getStringAttribute("SCHEME"), child.getStringAttribute("MASK"));
			} else if ("multiclient".equals(name)) {
				multiclients.add(attributes(child));
			} else if ("Bank".equals(name)) {
				Map<String, String> bank = attributes(child);
				// Only the BIC child with TYPE=BIC supplies the code. A bank without one gets null
				// under both BIC and BIC_CODE, and so do its accounts.
				XMLElement bic = child.getSingleNode("BIC[@TYPE=BIC]");
				String bicCode = bic == null ? null : bic.getStringAttribute("CODE");
				bank.put("BIC", bicCode);
				// CashFlowReportLoader reads the same code as BIC_CODE
				bank.put("BIC_CODE", bicCode);
				banks.add(bank);
				// Accounts of all banks go into one flat list, each tagged with the code of the
				// bank it was nested under.
				Enumeration<XMLElement> list = child.getNodes("ClientAccounts/Account");
				// A null enumeration is treated as a bank without accounts.
				while (list != null && list.hasMoreElements()) {
					Map<String, String> account = attributes(list.nextElement());
					account.put("BIC", bicCode);
					accounts.add(account);
				}
			}
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("main", main);
		json.put("banks", banks);
		json.put("accounts", accounts);
		json.put("multiclients", multiclients);
		json.put("properties", properties);
		json.put("permissions", permissions);
		return OfflineUtils.formatToJson(json);
	}

	/**
	 * Copies every attribute as text, in the element's attribute order. Nested elements are not
	 * included.
	 */
	private static Map<String, String> attributes(XMLElement element) {
		Map<String, String> result = new LinkedHashMap<>();
		Enumeration<String> names = element.enumerateAttributeNames();
		while (names.hasMoreElements()) {
			String n = names.nextElement();
			result.put(n, element.getStringAttribute(n));
		}
		return result;
	}
}

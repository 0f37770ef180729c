/*
 * Builds the field map for a new document of a requested type. invoke checks Content-Type and
 * returns createCorrectTemplate, which replaces every null with an empty string. createTemplate
 * does the real work: it lists all scalar fields of the description, then fills date, number,
 * account, BIC, bank and client fields through putMeta. putMeta maps a meta name to a field name,
 * and putIfField writes a value only if it is non-null and the template already has that key.
 * Fields the description does not name stay empty.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Шаблон нового документа: все поля описания, дата - сегодня, номер - следующий за наибольшим
 * номером документов этого типа, данные клиента (плательщика, у платежного требования - получателя) -
 * из сведений о клиенте, счет и БИК - из параметров acc и bic, наименование и корр. счет банка - из
 * справочника БИК. Поля клиента и его банка называет meta описания (account, bic, bankname,
 * bankaccount, client_name, client_inn).
 */
public class DocumentCreator implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam param = request.param;
		String type = param.getProperty("Content-Type");
		if (type == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
		}
		IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
		return new Response(request.uid, createCorrectTemplate(type, dao, param), "object");
	}

	/**
	 * Шаблон с пустыми строками вместо отсутствующих значений.
	 */
	public Map<String, String> createCorrectTemplate(String docType, IVelnovioDao dao, RequestParam param) throws SinkerException {
		Map<String, String> template = createTemplate(docType, dao, param);
		// Edits the LinkedHashMap in place, so the keys keep the order of the description's
		// fields.
		template.replaceAll((k, v) -> v == null ? "" : v);
		return template;
	}

	public static Map<String, String> createTemplate(String type, IVelnovioDao dao, RequestParam param) throws SinkerException {
		// The type is checked against Handler's definitions before ContentConverter.getDocDef is
		// called, so an unknown type fails with UnknownDocumentType.
		if (Handler.getDocDefenition(type) == null) {
			throw new SinkerException(4, Messages.get("UnknownDocumentType", type));
		}
		ContentMeta meta = ContentConverter.getDocDef(type);
		Map<String, String> template = new LinkedHashMap<>();
		for (ContentField field : meta.getFields()) {
			// List fields are never keys, so putIfField can never write into them.
			if (!field.isListField()) {
				template.put(field.getName(), null);
			}
		}
		putMeta(meta, template, "date", DateUtils.formatDate(DateUtils.getTodayDate()));
		putMeta(meta, template, "number", nextNumber(dao, type, meta));
		putMeta(meta, template, "account", param.getProperty("acc"));
		putMeta(meta, template, "bic", param.getProperty("bic"));
		// The bank lookup runs only for a non-empty bic. If it returns null, bankname and
		// bankaccount are left unfilled.
		RussianSWIFTInfo bank = loadBank(param.getProperty("bic"));
		if (bank != null) {
			putMeta(meta, template, "bankname", bank.name);
			putMeta(meta, template, "bankaccount", bank.account);
		}
		ClientInfoData client = dao.loadClientInfoData();
		putMeta(meta, template, "client_name", client.getMainProperty("NAME"));
		putMeta(meta, template, "client_inn", client.getMainProperty("INN"));
		// KPP is placed by the literal field name "KPP", not through the meta section, so it is
		// filled only for types that have a field with that exact name.
		putIfField(template, "KPP", client.getMainProperty("KPP"));
		return template;
	}

	private static RussianSWIFTInfo loadBank(String bic) throws SinkerException {
		if (bic == null || bic.isEmpty()) {
			return null;
		}
		try {
			return Handler.getIbankDao().loadRussianSwiftInfo(bic);
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotLoadBanks"), e);
		}
	}

	/**
	 * Does nothing when the meta has no section field with this name, or when that section field
	 * does not name a document field.
	 */
	private static void putMeta(ContentMeta meta, Map<String, String> template, String metaName, String value) {
		if (meta.hasMetaSectionField(metaName)) {
			MetaSectionField f = meta.getMetaSectionField(metaName);
			if (f.isFieldName()) {
				putIfField(template, f.getFieldName(), value);
			}
		}
	}

	private static void putIfField(Map<String, String> template, String name, String value) {
		if (value != null && template.containsKey(name)) {
			template.put(name, value);
		}
	}

	/**
	 * Scans every stored document of the type and takes the largest number. It returns null when
	 * the type has no "number" meta, and putMeta then skips it.
	 */
	private static String nextNumber(IVelnovioDao dao, String type, ContentMeta meta) throws SinkerException {
		if (!meta.hasMetaSectionField("number")) {
			return null;
		}
		String field = meta.getMetaSectionField("number").getFieldName();
		long max = 0;
		try {
			for (PersistentDocument doc : dao.listPersistentDocument(type, null, null, null)) {
				String num = meta.getStringValue(field, doc.getContent());
				// Only values that are 1 to 18 digits after trimming count, so Long.parseLong
				// cannot overflow. Example: "7", " 12 " and "A-3" give max 12.
				if (num != null && num.trim().matches("\\d{1,18}")) {
					max = Math.max(max, Long.parseLong(num.trim()));
				}
			}
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), e);
		}
		// Example: max 12 gives "13". With no numeric numbers max stays 0, so the result is "1".
		return String.valueOf(max + 1);
	}

	public boolean isReadOnly() {
		return true;
	}
}

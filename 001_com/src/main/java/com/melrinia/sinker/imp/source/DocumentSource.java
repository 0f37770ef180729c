/*
 * Serves import code with document templates, stored documents, document link targets and
 * transliteration, backed by the client DAO. loadDocuments builds a filter query for the document
 * type and translates it into the DAO's query string with a bound status list. It then converts
 * each stored document's content into an ImportDocument limited to the selected fields. Failures
 * in template creation and loading are rethrown as ImportCoreException.
 */
package com.melrinia.sinker.imp.source;

import __.DaoException;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.query.FilterQueryBuilder;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.DocumentCreator;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.text.Transliterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DocumentSource implements IDocumentSource
{
	private final IVelnovioDao clientDao;

	public DocumentSource(IVelnovioDao clientDao)
	{
		this.clientDao = clientDao;
	}

	@Override
	public ImportDocument createTemplate(String type, HashMap<String, String> params)
	{
		try
		{
			final ImportDocument doc = new ImportDocument();
			RequestParam paramsRq = null;
			// When params are given, only "bic" and "acc" are copied into the request and other
			// keys are ignored. Without params, the creator receives a null request.
			if (params != null)
			{
				paramsRq = new RequestParam();
				paramsRq.put("bic", params.get("bic"));
				paramsRq.put("acc", params.get("acc"));
			}

			doc.putAll(DocumentCreator.createTemplate(type, clientDao, paramsRq));
			return doc;
		}
		catch (Exception ex)
		{
			throw new ImportCoreException("Ошибка при создании шаблона документа", ex);
		}
	}

	@Override
	public List<ImportDocument> loadDocuments(DocumentFilter filter)
	{
		final String type = filter.getType();
		final FilterQueryBuilder builder = new FilterQueryBuilder(new FieldMetaSource(type));
		// Both DATE_DOC bounds are inclusive. The field metadata source lets the builder resolve
		// field names for this type.
		builder.gte("DATE_DOC", ImportUtils.formatDate(filter.getBeginDate()));
		builder.lte("DATE_DOC", ImportUtils.formatDate(filter.getEndDate()));
		builder.andList(filter.getAdditionalFilters());
		try
		{
			// The status condition is appended after translation. Its {0} placeholder is filled by
			// the single statuses argument passed below.
			final String qstr = new QueryTranslator(type, builder.build()).getVelnovioQueryString() + " && status IN {0}";
			final int[] statusCodes = filter.getStatuses();
			// The int codes are boxed into an Integer array. The cast to Object passes the whole
			// array as one query parameter instead of spreading it over the varargs.
			final Integer[] statuses = new Integer[statusCodes.length];
			for (int i = 0; i < statusCodes.length; i++)
			{
				statuses[i] = statusCodes[i];
			}

			final List<PersistentDocument> docs = clientDao.listPersistentDocumentByQuery(qstr, (Object) statuses);
			final List<ImportDocument> result = new ArrayList<>();

			for (PersistentDocument doc : docs)
			{
				final ImportDocument c = OfflineImportUtils.makeContentFromTypedContent(
					ContentConverter.toTypedContent(doc.getType(), doc.getContent()), filter.getSelectFields());
				// ID and EXT_ID are set after conversion, so they replace any content fields with
				// the same names; EXT_ID stays null until the bank has the document.
				c.put("ID", String.valueOf(doc.oid));
				c.put("EXT_ID", doc.externalId);

				result.add(c);
			}
			return result;
		}
		catch (Exception ex)
		{
			throw new ImportCoreException("Ошибка при загрузке списка документов", ex);
		}
	}

	@Override
	public String getDocLinkId(String type, long oid, String name)
	{
		try
		{
			final DocLinks link = clientDao.loadDocLink(type, oid, name);
			// A missing link gives null rather than an exception.
			return link == null ? null : String.valueOf(link.targetId);
		}
		catch (DaoException ex)
		{
			throw new ImportCoreException("Ошибка при получении связи документа", ex);
		}
	}

	@Override
	public String transliterateByIcao9303(String value)
	{
		// Delegates straight to Transliterator, without any DAO access.
		return Transliterator.transliterateByIcao9303(value);
	}
}

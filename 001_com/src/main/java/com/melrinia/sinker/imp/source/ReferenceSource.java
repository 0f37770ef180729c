/*
 * Gives the import core reference books and thesauri. getReference caches one InfReference per
 * name. The three names in RECORDS are built from the client database rows of their record class,
 * and every other name is loaded as a thesaurus through ReferenceContentsLoader over both DAOs.
 * getThesaurus instead reads a static resource, flattens its nested maps and lists into topics
 * through addTopics, and is not cached. getPaymentTypesRef is the payments thesaurus of payment
 * types.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfReference;
import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.ReferenceContentsLoader;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.core.BudgetCodeInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;
import com.melrinia.sinker.services.impl.reference.ThesaurusResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Справочники читаются целиком один раз за импорт; тезаурусы берутся из ресурсов описаний
 * документов.
 */
public class ReferenceSource implements IReferenceSource
{
	private final IVelnovioDao ibankDao;
	private final IVelnovioDao clientDao;
	/**
	 * Reference name to loaded reference; filled only on successful loads and kept as long as this
	 * source lives.
	 */
	private final Map<String, InfReference> cache = new HashMap<>();

	/** Записи банка, которые синхронизация (SYNCRECORDS) хранит в базе клиента: поля по их описаниям, ID - номер банка. */
	private static final Map<String, Class<? extends ContentRef>> RECORDS = Map.of(
		"budget_codes_ref", BudgetCodesRefInfo.class,
		"budget_codes_sections", BudgetCodeSectionInfo.class,
		"budget_codes", BudgetCodeInfo.class);

	public ReferenceSource(IVelnovioDao ibankDao, IVelnovioDao clientDao)
	{
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
	}

	@Override
	public InfReference getReference(String refName)
	{
		// A load that fails caches nothing, so a later call for the same name tries again.
		InfReference reference = cache.get(refName);
		if (reference == null)
		{
			try
			{
				if (RECORDS.containsKey(refName))
				{
					// Record references are cached and returned straight away and skip the
					// thesaurus path below.
					cache.put(refName, reference = loadRecords(RECORDS.get(refName)));
					return reference;
				}
				// A default ThesaurusRequest is used, so the request adds no filter of its own.
				final ThesaurusResponse response = new ReferenceContentsLoader()
					.loadListResponseThesaurus(ibankDao, clientDao, refName, new ThesaurusRequest());
				reference = new InfReference();
				// Each content row becomes one topic built from the row's map.
				for (Map<String, ?> row : response.getContent())
				{
					reference.add(new InfTopic(row));
				}
			}
			catch (Exception ex)
			{
				throw new ImportCoreException("Ошибка при загрузке справочника " + refName, ex);
			}
			cache.put(refName, reference);
		}
		return reference;
	}

	private InfReference loadRecords(Class<? extends ContentRef> recordClass) throws Exception
	{
		final InfReference reference = new InfReference();
		for (ContentRef record : clientDao.list(recordClass))
		{
			final InfTopic topic = new InfTopic();
			// "ID" is set first from the record's external id, then every field in the record's
			// metadata is added by name as a string value.
			topic.put("ID", String.valueOf(record.getExternalId()));
			for (ContentField field : record.getMeta().getFields())
			{
				topic.put(field.getName(), record.getStringValue(field.getName()));
			}
			reference.add(topic);
		}
		return reference;
	}

	/**
	 * Ресурс тезауруса может хранить список записей (в том числе под одним ключом), карту записей
	 * или карту "код - значение"; последняя дает записи с полями code и value.
	 */
	@Override
	public Collection<InfTopic> getThesaurus(String entity, String refName)
	{
		final List<InfTopic> result = new ArrayList<>();
		// A missing resource yields an empty list rather than null.
		final Map<?, ?> resource = Handler.getResource(entity, refName);
		if (resource == null)
		{
			return result;
		}
		for (Map.Entry<?, ?> entry : resource.entrySet())
		{
			// The entry key is passed down because scalar values use it as their code.
			addTopics(result, String.valueOf(entry.getKey()), entry.getValue());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static void addTopics(List<InfTopic> result, String key, Object value)
	{
		// Example: the resource {"01": "Cash", "items": [{...}, {...}]} gives the topic code=01,
		// value=Cash plus the two maps as topics. Keys of map values are not kept.
		if (value instanceof Map)
		{
			result.add(new InfTopic((Map<String, ?>) value));
		}
		else if (value instanceof Collection)
		{
			for (Object item : (Collection<?>) value)
			{
				// Nested collections recurse with the outer key. Example: {"A": ["x", "y"]} gives
				// two topics: code=A, value=x and code=A, value=y.
				addTopics(result, key, item);
			}
		}
		else
		{
			final InfTopic topic = new InfTopic();
			topic.put("code", key);
			// A null value stays null in the topic instead of becoming the text "null".
			topic.put("value", value == null ? null : String.valueOf(value));
			result.add(topic);
		}
	}

	@Override
	public Iterable<InfTopic> getPaymentTypesRef()
	{
		return getThesaurus("entity/payment", "ref/payment-types");
	}
}

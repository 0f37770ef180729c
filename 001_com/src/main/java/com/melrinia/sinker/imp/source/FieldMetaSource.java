/*
 * Exposes field metadata for one document type, read from the definition ContentConverter returns
 * for that type. Each method fetches that definition again instead of caching it. getFieldInfo
 * resolves either a plain field name or a composite name for a field inside a list field, then
 * copies the field's id, format, name, required flag, description and deprecated flag into an
 * InfField. getFieldInfoByMetaName first maps a meta section name to a field name and then
 * resolves it the same way.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.CompositeName;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.text.FormaterFactory;

import java.text.Format;
import java.text.ParseException;
import java.util.Map;

public class FieldMetaSource implements IFieldMetaSource
{
	private final String docType;

	public FieldMetaSource(String docType)
	{
		this.docType = docType;
	}

	@Override
	public boolean isValid()
	{
		// Validity is tested by trying to load the definition, and an exception of any kind marks
		// the type as invalid.
		try
		{
			ContentConverter.getDocDef(docType);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	@Override
	public String getDocType()
	{
		return docType;
	}

	@Override
	public InfField getFieldInfo(String docPath)
	{
		final ContentMeta docDef = ContentConverter.getDocDef(docType);
		ContentField field = null;

		CompositeName cFieldName;
		// When make returns non-null, the path is composite. The list field is looked up by its
		// name, and its subfields are then scanned for the first one whose name matches.
		if ((cFieldName = CompositeName.make(docPath)) != null)
		{
			final ContentField listField = docDef.getListField(cFieldName.getListFieldName());
			if (listField != null)
			{
				for (ContentField f : listField.getFields())
				{
					if (f.getName().equals(cFieldName.getFieldName()))
					{
						field = f;
						break;
					}
				}
			}
		}
		else
		{
			field = docDef.getField(docPath);
		}

		// An unknown plain field, an unknown list field and a missing subfield all end here with
		// null rather than an exception.
		if (field == null)
		{
			return null;
		}

		final InfField fieldInfo = new InfField(field.getId());
		fieldInfo.setFormatterRule(field.getFormatRule());
		fieldInfo.setFormatter(field.getFormater());
		fieldInfo.setName(field.getName());
		fieldInfo.setRequired(field.isRequired());
		fieldInfo.setNativeName(field.getDescription());
		fieldInfo.setDeprecated(field.isDeprecated());

		return fieldInfo;
	}

	@Override
	public InfField getFieldInfoByMetaName(String metaSectionFieldName)
	{
		final ContentMeta docDef = ContentConverter.getDocDef(docType);
		final MetaSectionField metaField = docDef.getMetaSectionField(metaSectionFieldName);
		// Only meta entries that name a field are resolved; any other entry gives null.
		if (metaField != null && metaField.isFieldName())
		{
			return getFieldInfo(metaField.getFieldName());
		}
		return null;
	}

	@Override
	public Format getFormatter(InfField field) throws ParseException
	{
		return FormaterFactory.getFormater(field.getFormatter(), field.getFormatterRule());
	}

	@Override
	public boolean hasAttachments()
	{
		final ContentMeta docDef = ContentConverter.getDocDef(docType);
		return docDef.hasAttachments();
	}

	@Override
	public boolean hasDrafts()
	{
		final ContentMeta docDef = ContentConverter.getDocDef(docType);
		return docDef.hasDrafts();
	}

	@Override
	public String getStringValue(Map<?, ?> map, String key)
	{
		// A missing key gives null, and a value that is not a String throws ClassCastException.
		return (String)map.get(key);
	}
}

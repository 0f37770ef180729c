/*
 * Turns an XML metadata node into a ContentMeta by reading its type, id and description
 * attributes, parsing every "field" child into a ContentField, and reading an optional "key" child
 * into a KeyFieldInfo. A field whose formater is "list" becomes a nested ContentFields, and its
 * own "field" children are parsed the same way. When a reference class is supplied, class field
 * names in fields and the key are resolved by reflection on that class, and an unknown name stops
 * parsing with an IllegalStateException. The parser keeps no state between calls.
 */
package com.melrinia.sinker.content;

import com.melrinia.sinker.thesaurus.IRef;
import com.melrinia.util.xml.XMLElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * xml-парсер контент-метаданных
 */
public class ContentMetaParser {

  /**
   * Only these attribute names are allowed on a key element; any other name, checked before
   * anything else is read, makes parseKey throw.
   */
  private final static List<String> KEY_ATTRIBUTES = Arrays.asList("ABSENT", "CLASS_FIELD_NAME", "CONTENT_FIELD_NAME",
    "CONTENT_ID_NAME");

  /**
   *
   * @param meta XML-узел с мета-данными.
   * @return мета-данные по контенту
   */
  public ContentMeta parseMeta(XMLElement meta) {
    // With a null class, class_field_name attributes are never resolved, so every ContentField
    // gets a null class field and the key's CLASS_FIELD_NAME is only checked for presence.
    return parseMeta(meta, MetaSection.EMPTY_SECTION, null);
  }

  /**
   *
   * @param meta XML-узел с мета-данными.
   * @param cls класс справочника, поля которого связываются с полями контента
   * @return мета-данные по контенту
   */
  public ContentMeta parseMeta(XMLElement meta, Class<IRef> cls) {
    return parseMeta(meta, MetaSection.EMPTY_SECTION, cls);
  }

  /**
   *
   * @param meta XML-узел с мета-данными.
   * @param section секция мета-данных контента
   * @param cls класс справочника, поля которого связываются с полями контента
   * @return мета-данные по контенту
   */
  public ContentMeta parseMeta(XMLElement meta, MetaSection section, Class<IRef> cls) {

    String type = meta.getStringAttribute("type");
    String sysId = meta.getStringAttribute("id");
    String desc = meta.getStringAttribute("description");
    // Fields are parsed before the key, so a bad field name fails the whole call before the key
    // element is looked at.
    List<ContentField> fields = parseFields(meta, cls);
    KeyFieldInfo key = parseKey(meta, cls, type);

    return new ContentMeta(type, sysId, desc, fields, section, key);
  }

  /**
   * Returns null both when there is no key element and when ABSENT is "true"; ABSENT defaults to
   * false, so a key element without it must carry CLASS_FIELD_NAME.
   */
  private KeyFieldInfo parseKey(XMLElement meta, Class<IRef> cls, String refType) {
    XMLElement keyElement = meta.getSingleNode("key");
    if (keyElement != null) {
      if (!keyElement.getBooleanAttribute("ABSENT", "true", "false", false)) {
        Enumeration attr = keyElement.enumerateAttributeNames();

        while (attr.hasMoreElements()) {
          // ABSENT is itself in the allowed list, so a key that names ABSENT="false" still passes
          // this check.
          if (!KEY_ATTRIBUTES.contains(attr.nextElement())) {
            throw new IllegalStateException("Не корректные атрибуты ключа для справочника " + refType);
          }
        }

        String classFieldName = keyElement.getStringAttribute("CLASS_FIELD_NAME");
        if (classFieldName == null) {
          throw new IllegalStateException("Не задан обязательный атрибут CLASS_FIELD_NAME для ключа справочника " + refType);
        }
        // The returned Field is discarded; the call only checks that the named field exists on
        // cls, and does nothing when cls is null.
        getClassField(classFieldName, cls);
        String contentFieldName = keyElement.getStringAttribute("CONTENT_FIELD_NAME");
        String contentIdName = keyElement.getStringAttribute("CONTENT_ID_NAME");
        if (contentIdName == null) {
          // CONTENT_ID_NAME falls back to "ID" when it is omitted, while CONTENT_FIELD_NAME has no
          // default and may stay null.
          contentIdName = "ID";
        }
        return new KeyFieldInfo(classFieldName, contentFieldName, contentIdName);
      }
      else {
        return null;
      }
    }
    return null;
  }

  private List<ContentField> parseFields(XMLElement meta, Class<IRef> cls) {

    List<ContentField> fields = new ArrayList<ContentField>();

    Enumeration enu = meta.getNodes("field");
    while (enu.hasMoreElements()) {
      XMLElement field = (XMLElement) enu.nextElement();

      fields.add(parseField(field, cls));
    }

    return fields;
  }

  private ContentField parseField(XMLElement field, Class<IRef> cls) {
    String formater = field.getStringAttribute("formater");
    // The match is case-insensitive, so "LIST" also selects the nested list form; any other value,
    // or none, gives a plain field.
    if ("list".equalsIgnoreCase(formater)) {
      return parseListField(field);
    }
    return parsePlainField(field, cls);
  }

  private ContentField parsePlainField(XMLElement field, Class<IRef> cls) {

    int id = field.getIntAttribute("id");
    String binName = field.getStringAttribute("name").toUpperCase();
    // The stored name is upper-cased and the online name defaults to its lower-case form, e.g.
    // name="Amount" gives "AMOUNT" and "amount".
    String onlineName = field.getStringAttribute("online_name", binName.toLowerCase());
    String description = field.getStringAttribute("desc");
    // A plain field is required unless required is exactly "0", so a missing attribute means
    // required; list fields use the opposite rule below.
    boolean required = !"0".equals(field.getStringAttribute("required"));
    String formater = field.getStringAttribute("formater");
    String formaterRule = field.getStringAttribute("formater-rule");
    boolean exclude = "1".equals(field.getStringAttribute("exclude"));
    Field classField = getClassField(field.getStringAttribute("class_field_name"), cls);
    // Both flags accept "1" and "0" and default to false when the attribute is absent.
    boolean restrictChars = field.getBooleanAttribute("restrict-chars", "1", "0", false);
    boolean deprecated = field.getBooleanAttribute("deprecated", "1", "0", false);

    return new ContentField(id, binName, onlineName, description, required, formater, formaterRule, exclude, classField,
      restrictChars, deprecated);
  }

  private Field getClassField(String fieldName, Class cls) {
    if (fieldName != null && cls != null) {
      try {
        // Class.getField finds only public fields, inherited ones included.
        return cls.getField(fieldName);
      } catch (NoSuchFieldException e) {
        throw new IllegalStateException("Не найдено поле " + fieldName + " в классе " + cls.getName(), e);
      }
    }
    return null;
  }

  private ContentFields parseListField(XMLElement element) {
    int id = element.getIntAttribute("id");
    String binName = element.getStringAttribute("name");
    // Unlike a plain field, a list field is required only when the attribute is exactly "1".
    boolean required = "1".equals(element.getStringAttribute("required"));
    String description = element.getStringAttribute("desc");
    boolean deprecated = element.getBooleanAttribute("deprecated", "1", "0", false);

    // Nested fields are parsed with no class, so their class_field_name attributes are never
    // resolved.
    List<ContentField> fields = parseFields(element, null);

    return new ContentFields(id, binName, description, required, deprecated, fields);
  }

}

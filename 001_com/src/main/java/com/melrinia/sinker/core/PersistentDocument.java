/*
 * Holds one stored document and reads its content by field name, through the definition that
 * ContentConverter returns for type. attributes is a separate string map stored alongside the
 * content. The definition is looked up again on every read. Content positions come from field ids,
 * so content must follow the same definition that type names; otherwise names map to the wrong
 * slots.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;

import java.util.HashMap;
import java.util.Map;

/**
 * A stored document: its type ("doc/..."), status code, bank identifier, content indexed by the
 * field ids of the document definition, and named attributes (A attachments, H history, BID ...).
 */
public class PersistentDocument extends VelnovioOrm {
  public String type;
  public int status;
  public String externalId;
  public int version;
  public int signGroups;
  public Object[] content;
  /**
   * Starts empty. getAttribule and setAttribule also cope with the field being set to null, and
   * setAttribule recreates the map on its first write.
   */
  public Map<String, String> attributes = new HashMap<String, String>();

  public String getType() {
    return type;
  }

  public int getStatus() {
    return status;
  }

  public int getVersion() {
    return version;
  }

  public int getSignGroups() {
    return signGroups;
  }

  public Object[] getContent() {
    return content;
  }

  public String getExternalID() {
    return externalId;
  }

  public String getAttribule(String name) {
    return attributes == null ? null : attributes.get(name);
  }

  public void setAttribule(String name, String value) {
    // A null value removes the name, so after setAttribule("A", null), getAttribule("A") gives
    // null just as for a name that was never set.
    if (attributes == null)
      attributes = new HashMap<String, String>();
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  private ContentMeta getMeta() {
    return ContentConverter.getDocDef(type);
  }

  public String getStringValue(String name) {
    return getMeta().getStringValue(name, content);
  }

  /**
   * The value of the field with that name, as stored (null for an unknown field).
   */
  public Object getTypedValue(String name) {
    ContentField field = getMeta().getField(name);
    // Returns null in three cases: the name is not in the definition, content is null, or content
    // is shorter than the field's id.
    if (field == null || content == null || field.getId() >= content.length)
      return null;
    return content[field.getId()];
  }

  /**
   * The meta section of the definition names either a field (its value is returned) or a value
   * itself; a name the section lacks gives null.
   */
  public String getMetaValue(String metaName) {
    ContentMeta meta = getMeta();
    if (!meta.hasMetaSectionField(metaName))
      return null;
    MetaSectionField f = meta.getMetaSectionField(metaName);
    // Example: a meta entry that names the field "amount" returns that field's string value from
    // content; an entry holding a fixed value returns the value as is.
    return f.isFieldName() ? meta.getStringValue(f.getFieldName(), content) : f.getValue();
  }
}

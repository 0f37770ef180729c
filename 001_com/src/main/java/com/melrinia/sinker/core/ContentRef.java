/*
 * Reads a reference row's values out of its content array, using the field definition that
 * ContentConverter returns for the row's reference type. Subclasses choose that type either with a
 * @Ref annotation or by overriding getRefType. Every getter resolves the definition again through
 * getMeta on each call, and positions in content are the definition's field ids.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;

import java.lang.annotation.Annotation;

/**
 * A reference row whose values are kept in content, indexed by the field ids of the reference
 * definition. The definition is found by the reference type: the type of the class's @Ref, or the
 * one the class gives in getRefType.
 */
public class ContentRef extends AbstractRef implements Comparable<ContentRef> {
  public Object[] content;

  protected String getRefType() {
    for (Annotation a : getClass().getAnnotations()) {
      // Matches the annotation by simple name and calls type() reflectively, so any annotation
      // named Ref is accepted; a class with no such annotation and no override throws
      // IllegalStateException.
      if (a.annotationType().getSimpleName().equals("Ref")) {
        try {
          return (String) a.annotationType().getMethod("type").invoke(a);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalStateException("Не задан тип справочника для " + getClass().getName());
  }

  public ContentMeta getMeta() {
    return ContentConverter.getDocDef(getRefType());
  }

  public Object getValue(String name) {
    int id = getMeta().getField(name).getId();
    // Null content gives null, and so does a field id past the end of a shorter content array.
    return content == null || id >= content.length ? null : content[id];
  }

  public String getStringValue(String name) {
    return getMeta().getStringValue(name, content);
  }

  public Integer getIntValue(String name) {
    Object v = getValue(name);
    if (v == null)
      return null;
    if (v instanceof Number)
      return ((Number) v).intValue();
    // A non-number value is parsed as trimmed text: " 42 " gives 42, blank gives null and "4a"
    // throws NumberFormatException. A Double 3.7 becomes 3.
    String s = v.toString().trim();
    return s.isEmpty() ? null : Integer.valueOf(s);
  }

  /**
   * By externalId.
   */
  @Override
  public int compareTo(ContentRef o) {
    // Ascending by externalId; Long.compare is used instead of subtraction, so large ids cannot
    // overflow into the wrong sign.
    return Long.compare(externalId, o.externalId);
  }
}

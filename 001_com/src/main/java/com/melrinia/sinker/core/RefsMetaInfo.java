/*
 * Single stored row holding a string map inside refs; every version and flag is read and written
 * by key through Refs.
 */
package com.melrinia.sinker.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Метаданные iBank.odb: версии справочников и служебные отметки (launch, cbc, NeedSynchronize,
 * OfflineVersion, ext_accounts.&lt;id&gt; ...). Одна запись в БД.
 */
public class RefsMetaInfo extends VelnovioOrm {
  public Refs refs = new Refs();

  /**
   * Значения по ключам; set с null удаляет ключ.
   */
  public static class Refs {
    public Map<String, String> values = new HashMap<String, String>();

    public String get(String key) {
      return values.get(key);
    }

    /**
     * A null value deletes the key instead of storing null, so get cannot tell a removed key from
     * one never set.
     */
    public void set(String key, String value) {
      if (value == null)
        values.remove(key);
      else
        values.put(key, value);
    }
  }
}

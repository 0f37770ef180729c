/*
 * Read-only view over the client's JSON, parsed once by Gson into a raw map. Sections are fetched
 * by name, and anything of the wrong shape reads as empty: a missing or non-object section gives
 * an empty map, and a non-list section or a non-object row gives no rows. Lookups by key compare
 * trimmed text and return the first match.
 */
package com.melrinia.sinker.core;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The client's data, read from the JSON of ClientInfo: an object with "main" (the client's
 * properties: TYPE, NAME, NAME_LATIN ...), "banks" (rows with BIC_CODE ...), "accounts" (rows with
 * IBANK_CODE ...), "multiclients" (rows with ID, NAME), "properties" (client properties) and
 * "permissions" (permission masks by scheme).
 */
public class ClientInfoData {

  private final Map<String, Object> data;

  @SuppressWarnings("unchecked")
  public ClientInfoData(String json) {
    // null text, or JSON whose content is null, leaves an empty map; malformed JSON makes Gson
    // throw JsonSyntaxException.
    Map<String, Object> parsed = json == null ? null : new Gson().fromJson(json, Map.class);
    this.data = parsed == null ? Collections.<String, Object>emptyMap() : parsed;
  }

  @SuppressWarnings("unchecked")
  public Map getMainClientInfo() {
    Object main = data.get("main");
    return main instanceof Map ? (Map) main : Collections.emptyMap();
  }

  public String getMainProperty(String name) {
    Object v = getMainClientInfo().get(name);
    return v == null ? null : v.toString();
  }

  /**
   * A value of the "properties" object (client properties), or null.
   */
  public String getProperty(String name) {
    Object props = data.get("properties");
    Object v = props instanceof Map ? ((Map) props).get(name) : null;
    return v == null ? null : v.toString();
  }

  /**
   * The permission mask of a scheme from the "permissions" object, or null.
   */
  public String getPermission(String scheme) {
    Object perms = data.get("permissions");
    Object v = perms instanceof Map ? ((Map) perms).get(scheme) : null;
    return v == null ? null : v.toString();
  }

  public List<Map> getBanks() {
    return rows("banks");
  }

  /**
   * The account rows (values as text).
   */
  public List<Map<String, String>> getAccounts() {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    // Gson reads JSON numbers in a raw map as Double, so a numeric 5 in a row becomes "5.0" here,
    // while text stays as written.
    for (Map m : rows("accounts"))
      result.add(strings(m));
    return result;
  }

  public List<Map<String, String>> getMulticlients() {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    for (Map m : rows("multiclients"))
      result.add(strings(m));
    return result;
  }

  /**
   * The first bank row whose key field equals value, or null.
   */
  public Map getBank(String value, String key) {
    // The value comes first and the key field name second.
    return find(rows("banks"), key, value);
  }

  /**
   * The account row with that IBANK_CODE (values as text), or null.
   */
  @SuppressWarnings("unchecked")
  public <V> Map<String, V> getAccountFromIbankCode(String ibankCode) {
    Map m = find(rows("accounts"), "IBANK_CODE", ibankCode);
    // Converted only after the match, so the returned map is a fresh string copy of the row.
    return m == null ? null : (Map<String, V>) (Map) strings(m);
  }

  private static Map find(List<Map> rows, String key, String value) {
    for (Map m : rows) {
      Object v = m.get(key);
      // Both sides are trimmed, so " 123 " matches "123"; a null value or a row without the key
      // never matches.
      if (v != null && value != null && v.toString().trim().equals(value.trim()))
        return m;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private List<Map> rows(String name) {
    Object v = data.get(name);
    List<Map> result = new ArrayList<Map>();
    // Only a list counts, and only its object elements; anything else yields an empty list.
    if (v instanceof List)
      for (Object o : (List<Object>) v)
        if (o instanceof Map)
          result.add((Map) o);
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> strings(Map m) {
    // Keys are stringified; null values stay null rather than becoming "null".
    Map<String, String> result = new java.util.LinkedHashMap<String, String>();
    for (Map.Entry<Object, Object> e : ((Map<Object, Object>) m).entrySet())
      result.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
    return result;
  }
}

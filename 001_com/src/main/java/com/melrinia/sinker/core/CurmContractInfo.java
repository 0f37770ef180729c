/*
 * Stores a versioned contract record whose payload is a JSON string, and parses that string into a
 * map when asked.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.OfflineUtils;

import java.io.IOException;
import java.util.Map;

public class CurmContractInfo extends VelnovioOrm {

  public String externalId;
  public int version;
  public String data;

  /**
   * @return данные контракта/кредитного договора, разобранные из JSON-строки data
   */
  public Map<String, Object> toMap() {
    try {
      // Each call parses data again, and any IOException is rethrown as an unchecked
      // RuntimeException.
      return OfflineUtils.parseObject(data, Map.class);
    }
    catch (IOException e) {
      throw new RuntimeException("Ошибка при получении данных контракта/кредитного договора", e);
    }
  }
}

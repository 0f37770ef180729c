/*
 * Lists the supported cryptographic means, each with a short id, a readable name and the Protocol
 * used to reach its key. The lookups by id scan every constant in declaration order and compare
 * ids exactly and case-sensitively. They return null for an unknown or null id rather than
 * throwing, so callers must check for null from both public static lookups.
 */
package com.melrinia.sinker.transport;

/**
 * Перечисление поддерживаемых СКЗИ
 * 
 */
public enum Crypto {

  /**
   * The first eight constants use FILE_PROTOCOL and the rest use MSKEY_PROTOCOL. STANDART has an
   * empty name, so getCryptographyNameById("std") returns "" rather than null.
   */
  STANDART("std", "", Protocol.FILE_PROTOCOL), AGAVA("agava", "ПБЗИ \"Агава-С 5.0\"",
          Protocol.FILE_PROTOCOL), CRC("crc", "ПБЗИ \"Крипто-Си 1.0\"", Protocol.FILE_PROTOCOL),
  CRC2("crc2", "ПБЗИ \"Крипто-Си\" Версия 2.0",
          Protocol.FILE_PROTOCOL), CCOM("ccom", "СКЗИ \"Крипто-КОМ 3.2\"",
          Protocol.FILE_PROTOCOL), CCOM33("ccom33", "СКЗИ \"Крипто-КОМ 3.3\"",
          Protocol.FILE_PROTOCOL), CCOM34("ccom34", "СКЗИ \"Крипто-КОМ 3.4\"",
          Protocol.FILE_PROTOCOL), CCOM341("ccom341",
          "СКЗИ \"Крипто-КОМ 3.4\" (вариант исполнения 42, 43)",
          Protocol.FILE_PROTOCOL), IBANK2KEY("ibank2key",
          "USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")",
          Protocol.MSKEY_PROTOCOL), RUTOKEN("rutoken", "СКЗИ \"РУТОКЕН ЭЦП\"",
          Protocol.MSKEY_PROTOCOL), RUTOKEN2("rutoken_2", "СКЗИ \"Рутокен ЭЦП 2.0\"",
          Protocol.MSKEY_PROTOCOL), RUTOKEN2100("rutoken_2100",
          "СКЗИ \"Рутокен ЭЦП 2.0 2100\"", Protocol.MSKEY_PROTOCOL), RUTOKEN3000("rutoken_3000",
          "СКЗИ \"Рутокен ЭЦП 2.0 3000\"", Protocol.MSKEY_PROTOCOL), RUTOKEN3("rutoken_3",
          "СКЗИ \"Рутокен ЭЦП 3.0\"",
          Protocol.MSKEY_PROTOCOL), JACARTA("jacarta",
          "СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ",
          Protocol.MSKEY_PROTOCOL), CRYPTOKENEP("cryptokenep",
          "Персональное средство электронной подписи \"Криптотокен ЭП\"",
          Protocol.MSKEY_PROTOCOL), MSKEY5("mskey5", "СКЗИ \"MS_KEY K\" Исп.5.1.1",
          Protocol.MSKEY_PROTOCOL), MSKEY5_ANGARA("angara",
          "СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1",
          Protocol.MSKEY_PROTOCOL), TRUSTSCREEN_VERSION_1("trustscreen_1",
          "Трастскрин версии 1.0",
          Protocol.MSKEY_PROTOCOL);

  // Id СКЗИ
  private String id;
  // Наименование
  private String name;
  // Протокол
  private Protocol protocol;

  private Crypto(String id, String name, Protocol protocol) {
    this.id = id;
    this.name = name;
    this.protocol = protocol;
  }

  /**
   * @return Id СКЗИ
   * */
  public final String getId() {
    return id;
  }

  /**
   * @return Наименование
   * */
  public final String getName() {
    return name;
  }

  /**
   * @return Протокол
   * */
  public final Protocol getProtocol() {
    return protocol;
  }

  /**
   * Получить протокол доступа по Id СКЗИ
   *
   * @param id Id СКЗИ
   * @return Протокол доступа к ключу СКЗИ
   * */
  public static Protocol getProtocolForCryptography(String id) {
    // For example, "rutoken" yields MSKEY_PROTOCOL, while "RuToken" yields null.
    Crypto cryptography = getCryptographyById(id);
    if (cryptography != null) {
      return cryptography.getProtocol();
    }
    return null;
  }

  /**
   * Получить наименование СКЗИ по Id
   *
   * @param id Id СКЗИ
   * @return Наименование используемого Id СКЗИ
   * */
  public static String getCryptographyNameById(String id) {
    Crypto cryptography = getCryptographyById(id);
    if (cryptography != null) {
      return cryptography.getName();
    }
    return null;
  }

  /**
   * Calling equals on the constant's id keeps a null argument from throwing. The listed ids are
   * all distinct, so at most one constant can match.
   */
  private static Crypto getCryptographyById(String id) {
    for (Crypto crypto : Crypto.values()) {
      if (crypto.getId().equals(id)) {
        return crypto;
      }
    }
    return null;
  }
}

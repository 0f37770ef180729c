package com.melrinia.sinker.transport;

import __.i;
import __.l;
import __.o;
import __.r;

import com.melrinia.signer.EnvInfo;
import com.melrinia.signer.entities.OsInfo;

import java.util.Arrays;
import java.util.List;

class EnvInfoHelper {

  static final String USER_PROFILE = "1";
  static final String NETWORK_DEVICE = "2";
  static final String OS_GENERAL = "3";
  static final String EVENTS_START = "9";
  static final String DFP = "12";

  private EnvInfoHelper() {
  }

  /**
   * Only codes "1", "2" and "3" are handled. EVENTS_START, DFP and any other code throw Error, and
   * a null element throws NullPointerException.
   */
  static String getEnvInfo(String... envAttributes) {
    o result = new o();

    for (String param : envAttributes) {
      switch (param) {
        case USER_PROFILE:
          result.a(USER_PROFILE, getUserProfile());
          break;
        case NETWORK_DEVICE:
          result.a(NETWORK_DEVICE, getNetworkDevice());
          break;
        case OS_GENERAL:
          result.a(OS_GENERAL, getOsGeneral());
          break;
        default:
          throw new Error("This parameter not implemented yet");
      }
    }

    return result.toString();
  }

  private static l getUserProfile() {
    o result = new o();

    result.a("compName", EnvInfo.getComputerName());
    result.a("userName", EnvInfo.getUserName());

    return result;
  }

  private static l getNetworkDevice() {
    o result = new o();

    result.a("localIp", EnvInfo.getLocalIp());
    i macs = new i();
    List<String> macsList = Arrays.asList(EnvInfo.getMacAdresses());
    macsList.forEach(mac -> macs.a(new r(mac)));
    result.a("macs", macs);

    return result;
  }

  private static l getOsGeneral() {
    o result = new o();
    OsInfo osInfo = EnvInfo.getOsInfo();

    String bitness = System.getProperty("os.arch");
    if (bitness != null) {
      // An os.arch ending in "64", such as amd64, gives 64. Anything else gives 32, and the key is
      // omitted when the property is absent.
      result.a("bitness", bitness.endsWith("64") ? 64 : 32);
    }
    result.a("isAdmin", osInfo.isAdmin());
    String type = osInfo.getType();
    result.a("type", type);
    result.a("version", osInfo.getVersion());
    // Server and service-pack fields are added only when the type is exactly "Windows".
    if ("Windows".equals(type)) {
      result.a("isServer", osInfo.isServer());
      result.a("servicePack", osInfo.getServicePack());
    }

    return result;
  }
}

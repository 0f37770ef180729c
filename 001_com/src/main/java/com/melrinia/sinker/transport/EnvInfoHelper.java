/*
 * Collects facts about the local machine from EnvInfo and the JVM into one JSON object, keyed by
 * the numeric-string codes the caller passes. getEnvInfo calls one builder per code and returns
 * the serialized object. For example, getEnvInfo("3") gives {"3":{...}}, and calling it with no
 * codes gives "{}".
 */
package com.melrinia.sinker.transport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.melrinia.signer.EnvInfo;
import com.melrinia.signer.entities.OsInfo;

import java.util.Arrays;
import java.util.List;

class EnvInfoHelper {

  static final String USER_PROFILE = "1";
  static final String NETWORK_DEVICE = "2";
  static final String OS_GENERAL = "3";
  /**
   * These two codes have no case in getEnvInfo, so passing either one throws an Error.
   */
  static final String EVENTS_START = "9";
  static final String DFP = "12";

  private EnvInfoHelper() {
  }

  static String getEnvInfo(String... envAttributes) {
    JsonObject result = new JsonObject();

    for (String param : envAttributes) {
      // A null code throws NullPointerException from the string switch. A repeated code rebuilds
      // its value and replaces the same key.
      switch (param) {
        case USER_PROFILE:
          result.add(USER_PROFILE, getUserProfile());
          break;
        case NETWORK_DEVICE:
          result.add(NETWORK_DEVICE, getNetworkDevice());
          break;
        case OS_GENERAL:
          result.add(OS_GENERAL, getOsGeneral());
          break;
        default:
          // This is an Error rather than an Exception, so a catch (Exception) block will not catch
          // it.
          throw new Error("This parameter not implemented yet");
      }
    }

    return result.toString();
  }

  private static JsonElement getUserProfile() {
    JsonObject result = new JsonObject();

    result.addProperty("compName", EnvInfo.getComputerName());
    result.addProperty("userName", EnvInfo.getUserName());

    return result;
  }

  private static JsonElement getNetworkDevice() {
    JsonObject result = new JsonObject();

    result.addProperty("localIp", EnvInfo.getLocalIp());
    JsonArray macs = new JsonArray();
    List<String> macsList = Arrays.asList(EnvInfo.getMacAdresses());
    macsList.forEach(mac -> macs.add(new JsonPrimitive(mac)));
    result.add("macs", macs);

    return result;
  }

  private static JsonElement getOsGeneral() {
    JsonObject result = new JsonObject();
    OsInfo osInfo = EnvInfo.getOsInfo();

    String bitness = System.getProperty("os.arch");
    if (bitness != null) {
      // For example, "amd64" gives 64 and "x86" gives 32. An unset property leaves bitness out of
      // the result.
      result.addProperty("bitness", bitness.endsWith("64") ? 64 : 32);
    }
    result.addProperty("isAdmin", osInfo.isAdmin());
    String type = osInfo.getType();
    result.addProperty("type", type);
    result.addProperty("version", osInfo.getVersion());
    // The server flag and service pack are added only when the type is exactly "Windows".
    if ("Windows".equals(type)) {
      result.addProperty("isServer", osInfo.isServer());
      result.addProperty("servicePack", osInfo.getServicePack());
    }

    return result;
  }
}

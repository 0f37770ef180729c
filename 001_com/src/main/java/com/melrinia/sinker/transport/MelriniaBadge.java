package com.melrinia.sinker.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Заголовки, которыми клиент представляется серверу банка: тип клиента и, для защищенных служб,
 * код производителя Java (dfp.getJavaVendor()). Код 0 - служба без авторизации.
 */
class MelriniaBadge {

    static final String CLIENT_TYPE = "OFFLINE";

    Map<String, String> get(int javaVendor) {
        Map<String, String> badge = new LinkedHashMap<>();
        badge.put("CLIENT_TYPE", CLIENT_TYPE);
        if (javaVendor != 0) {
            badge.put("JVN", String.valueOf(javaVendor));
        }
        return badge;
    }
}

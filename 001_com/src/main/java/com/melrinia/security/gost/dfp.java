/*
 * Derives a workplace fingerprint. getJavaVendor classifies the java.vendor property into a small
 * code. sid hashes the key store serial, host name, user name, sorted MAC addresses and sorted
 * client properties with the 256-bit GOST 2012 digest, taken from CryptoFactory. The digest
 * therefore only works after an allowed, loaded provider that supports DIGEST_2012_256 exists.
 */
package com.melrinia.security.gost;

import com.melrinia.security.util.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Отпечаток рабочего места: код производителя Java и идентификатор сессии устройства.
 */
public final class dfp {

    private dfp() {
    }

    /**
     * Код производителя виртуальной машины Java: 1 - Oracle, 2 - IBM, 3 - Azul, 4 - Eclipse Adoptium,
     * 5 - Red Hat, 6 - Debian/Ubuntu и прочие сборки OpenJDK, 0 - неизвестный.
     */
    public static int getJavaVendor() {
        // The value is lower-cased and checked in a fixed order, and the first matching substring
        // wins. An absent or empty property gives 0; any other unmatched non-empty value gives 6.
        String vendor = System.getProperty("java.vendor", "").toLowerCase();
        if (vendor.contains("oracle")) {
            return 1;
        }
        if (vendor.contains("ibm")) {
            return 2;
        }
        if (vendor.contains("azul")) {
            return 3;
        }
        if (vendor.contains("eclipse") || vendor.contains("adoptium")) {
            return 4;
        }
        if (vendor.contains("red hat")) {
            return 5;
        }
        return vendor.isEmpty() ? 0 : 6;
    }

    /**
     * Идентификатор сессии устройства: хэш ГОСТ Р 34.11-2012 (256 бит) серийного номера хранилища,
     * данных рабочего места (имя компьютера, пользователь, MAC-адреса) и переданных свойств.
     *
     * @param serial серийный номер хранилища ключей, может отсутствовать
     * @param props  свойства клиента
     * @return шестнадцатеричная строка
     */
    public static String sid(String serial, Properties props) {
        try {
            // Throws UnsupportedMechanismException, which is wrapped below, when no allowed
            // provider supports the digest.
            MessageDigest digest = CryptoFactory.getInstance().getDigestEngine2012(32).newDigest();
            update(digest, serial == null ? "" : serial);
            update(digest, InetAddress.getLocalHost().getHostName());
            update(digest, System.getProperty("user.name", ""));
            for (String mac : macs()) {
                update(digest, mac);
            }
            if (props != null) {
                // A TreeSet sorts the keys, so the same properties give the same hash whatever
                // their iteration order.
                for (String key : new TreeSet<>(props.stringPropertyNames())) {
                    update(digest, key);
                    update(digest, props.getProperty(key));
                }
            }
            // The result is 64 uppercase hex characters for the 32-byte digest.
            return Utils.bytesToHex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось вычислить идентификатор сессии: " + e.getMessage(), e);
        }
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Each value is prefixed by its UTF-8 length as two big-endian bytes, so ("ab", "c") and
        // ("a", "bc") hash differently; "ab" feeds 0x00 0x02 'a' 'b'. Lengths of 65536 bytes or
        // more keep only their low 16 bits.
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    private static List<String> macs() throws Exception {
        List<String> result = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // getNetworkInterfaces may return null; that case yields an empty list.
        while (interfaces != null && interfaces.hasMoreElements()) {
            byte[] mac = interfaces.nextElement().getHardwareAddress();
            // Interfaces without a hardware address, such as loopback, return null or an empty
            // array and are skipped.
            if (mac != null && mac.length > 0) {
                result.add(Utils.bytesToHex(mac));
            }
        }
        // Sorting makes the hash independent of interface enumeration order.
        Collections.sort(result);
        return result;
    }
}

/*
 * Resolves a host name or IP string into a HostInfo pair of name and address. getHostInfo treats a
 * non-zero Utils.parseIPString result as an IP address, then does a reverse lookup for an IP or a
 * forward lookup for a name, and fills whichever side it could resolve. Every path, including
 * lookup exceptions, still returns a HostInfo that keeps the input, so callers never receive null.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.util.Utils;

import java.net.InetAddress;

/**
 * Данный класс предназначен для получения сетевой информации о хосте.
 *
 */
class NetworkHelper {

    /**
     * Создаёт экземпляр класса
     */
    private NetworkHelper() {
        // empty
    }

    /**
     * Получает информацию о хосте, по строковому представлению
     * IP-адреса или доменного имени.
     *
     * @param hostOrAddress Доменное имя или IP-адрес.
     * @return Информация о хосте.
     */
    static HostInfo getHostInfo(String hostOrAddress) {
        try {
            InetAddress[] addresses;
            // Пытаемся разобрать строку как IP-адрес
            if (Utils.parseIPString(hostOrAddress) != 0) { // IP-адрес
                // Разрешаем доменное имя для IP-адреса
                InetAddress address = InetAddress.getByName(hostOrAddress);
                // Получаем строковое представление имени хоста
                String result = address.getHostName();
                if (result != null) {
                    // Проверяем, что на основе структуры полученной строки
                    // нельзя сконструировать объект, являющийся валидным IP-адресом.
                    if (Utils.parseIPString(result) == 0)
                        return new HostInfo(result, hostOrAddress);
                }
                // Возвращаем хотя бы строковое представление IP-адреса
                return new HostInfo(null, hostOrAddress);
            } else { // Доменное имя
                // Разрешаем IP для имени хоста
                addresses = InetAddress.getAllByName(hostOrAddress);
                // Only the first resolved address is used, and only if it parses as an IP;
                // otherwise the name comes back with ip null.
                if (addresses != null && addresses.length > 0) {
                    // Получаем строковое представление IP-адреса
                    String result = addresses[0].getHostAddress();
                    // Проверяем, что полученная строка является валидным IP-адресом.
                    if (Utils.parseIPString(result) != 0)
                        // Возвращаем строковое представление IP и хоста
                        return new HostInfo(hostOrAddress, result);
                }
                // Возвращаем хотя бы строковое представление хоста
                return new HostInfo(hostOrAddress, null);
            }
        } catch (Exception e) {
            // Возвращаем хотя бы строковое представление хоста
            return new HostInfo(hostOrAddress, null);
        }
    }

    /**
     * Информация о хосте (имя и IP-адрес).
     */
    static class HostInfo {

        final String host;
        final String ip;

        HostInfo(String host, String ip) {
            this.host = host;
            this.ip = ip;
        }

        @Override
        public String toString() {
            if (ip == null)
                return host;
            if (host == null)
                return ip;
            return host + " (" + ip + ")";
        }
    }

}

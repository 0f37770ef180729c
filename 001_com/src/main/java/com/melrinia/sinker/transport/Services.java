package com.melrinia.sinker.transport;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Службы сервера из transport.xml: uid запроса -> путь службы и тип содержимого запроса.
 */
class Services {

    private final String root;

    private final Map<String, Service> services = new LinkedHashMap<>();

    Services(String root, List<Service> services) {
        this.root = root;
        // При повторе id действует первая запись.
        for (Service service : services) {
            this.services.putIfAbsent(service.getId(), service);
        }
    }

    /**
     * Идентификатор обработчика (атрибут id тега Handler), он же корень клиентских свойств.
     */
    String getRoot() {
        return root;
    }

    Service getService(String uid) {
        Service service = services.get(uid);
        if (service == null) {
            throw new IllegalArgumentException("Служба сервера не найдена: " + uid);
        }
        return service;
    }

    String getServiceUrl(String uid) {
        return getService(uid).getPath();
    }
}

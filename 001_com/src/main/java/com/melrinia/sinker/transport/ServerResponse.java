package com.melrinia.sinker.transport;

import java.util.Properties;

/**
 * Ответ сервера банка (или обработчика синхронизации): данные, их тип (Content-Type ответа,
 * "error" для ошибки), предупреждение сервера, версия и заголовки ответа.
 */
public class ServerResponse {

    public String uid;

    public Object data;

    public String type;

    public String warnMsg;

    public String warnMsgId;

    public String version;

    public Properties props;

    public ServerResponse() {
    }

    public ServerResponse(String uid, Object data, String type) {
        this(uid, data, type, null, null, new Properties());
    }

    public ServerResponse(String uid, Object data, String type, String warnMsg, String version, Properties props) {
        this.uid = uid;
        this.data = data;
        this.type = type;
        this.warnMsg = warnMsg;
        this.version = version;
        // Заголовков может не быть (ответ IBTP без свойств), читатели берут их без проверки.
        this.props = props != null ? props : new Properties();
    }

    public Object getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ServerResponse[uid=" + uid + ", type=" + type + "]";
    }
}

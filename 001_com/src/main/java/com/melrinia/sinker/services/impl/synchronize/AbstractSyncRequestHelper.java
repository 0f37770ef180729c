/*
 * Base for the synchronization steps. execute builds the step request through getRequest and
 * prepareHeader, sends it, and lets the subclass register node handlers in processServerResponse.
 * It then parses the reply so those handlers run, and finally saves the client sync info they may
 * have changed. Subclasses choose the request body, the header timestamp and the handlers;
 * refreshRef and setField let them turn XML attributes into ORM record fields by reflection. Both
 * date formats are instance fields shared by every parse in one helper.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.util.xml.XMLElement;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Шаг синхронизации с банком: запрос SYNCHRONIZER с параметром SYNC_STEP = имя шага и телом
 * &lt;sync&gt;&lt;header/&gt;&lt;body/&gt;&lt;/sync&gt; (gzip); ответ - XML того же вида, который разбирают
 * обработчики узлов, подписанные шагом в processServerResponse.
 */
abstract class AbstractSyncRequestHelper {

    /** Даты в атрибутах ответа. */
    protected final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /** Отметки времени сервера. */
    protected final SimpleDateFormat timestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Step name sent as the SYNC_STEP parameter and used in log lines and error messages; each
     * subclass fixes it in its constructor.
     */
    private final String requestName;

    protected AbstractSyncRequestHelper(String requestName) {
        this.requestName = requestName;
    }

    String getRequestName() {
        return requestName;
    }

    /** Запрос шага; по умолчанию - заголовок клиента и пустое тело. */
    protected XMLElement getRequest(SyncParams syncParams, IVelnovioDao clientCtx, IVelnovioDao bankCtx,
                                    ClientRequests clientRequests, List<ServerResponse> clientMessages) throws Exception {
        // Default request has a header only and an empty body, for steps that send nothing but the
        // client and its mark.
        XMLElement root = new XMLElement("sync");
        root.addChild(prepareHeader(clientCtx.loadClientSyncInfo(), syncParams));
        root.addChild(new XMLElement("body"));
        return root;
    }

    /**
     * execute calls this before parsing, so implementations only register listeners on parser, and
     * their work on the reply happens inside those listeners during parse. execute always passes
     * true for isAccess.
     */
    protected abstract void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                                  List<ServerResponse> messages, ClientRequests clientRequests,
                                                  IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception;

    /**
     * Отметка времени, с которой шаг просит изменения; по умолчанию - сведений о клиенте.
     */
    protected String getTimestamp(SyncParams syncParams) {
        return syncParams.getSyncTimestamp();
    }

    /**
     * Заголовок запроса: клиент и отметка времени шага.
     */
    protected XMLElement prepareHeader(ClientSyncInfo clientSyncInfo, SyncParams syncParams) {
        XMLElement header = new XMLElement("header");
        // Without sync info or a client id, the header goes out with no client attribute instead
        // of failing.
        if (clientSyncInfo != null && clientSyncInfo.clientId != null) {
            header.setAttribute("client", clientSyncInfo.clientId);
        }
        // The hook lets each step send its own mark: the default is the general sync timestamp,
        // and a null mark leaves out the timestamp element altogether.
        String ts = getTimestamp(syncParams);
        if (ts != null) {
            XMLElement xTimestamp = new XMLElement("timestamp");
            xTimestamp.setContent(ts);
            header.addChild(xTimestamp);
        }
        return header;
    }

    /**
     * Выполняет шаг: запрос, разбор ответа, сохранение сведений о синхронизации клиента.
     */
    void execute(SyncParams syncParams, IVelnovioDao clientCtx, IVelnovioDao bankCtx, ClientRequests clientRequests,
                 List<ServerResponse> messages) throws Exception {
        // Checked once before the request is built, so an interrupt between steps stops the run;
        // this method does not look at interrupts during the request or the parse.
        if (Thread.currentThread().isInterrupted()) {
            throw new SinkerException(4, "Синхронизация прервана");
        }
        XMLElement request = getRequest(syncParams, clientCtx, bankCtx, clientRequests, messages);
        Properties param = new Properties();
        param.setProperty("SYNC_STEP", requestName);
        // Format=gzip travels as a request parameter; whatever the transport returns, only an
        // XMLElement is accepted below.
        param.setProperty("Format", "gzip");
        ServerResponse response = TransportSystem.doRequest(new ServerRequest("SYNCHRONIZER", param, request));
        Object data = response.getData();
        if (!(data instanceof XMLElement)) {
            throw new SinkerException(4, "Неверный ответ сервера на шаг синхронизации " + requestName);
        }
        Handler.writeDebugLog("[" + requestName + "] ОТВЕТ: " + data);
        // Sync info is loaded after the reply arrives, and the same object goes to the handlers,
        // so changes they make to it are what updateOrm saves at the end.
        ClientSyncInfo clientSyncInfo = clientCtx.loadClientSyncInfo();
        XmlFileParser parser = new XmlFileParser();
        processServerResponse(clientSyncInfo, true, parser, messages, clientRequests, clientCtx, bankCtx);
        // The reply is turned back into text and parsed so the registered node listeners fire; if
        // a handler throws, the step ends here and the sync info is not saved.
        parser.parse(new StringReader(data.toString()));
        clientCtx.updateOrm(clientSyncInfo);
    }

    /**
     * Заменяет справочник orm строками ref: каждый дочерний элемент - запись, атрибуты - поля
     * записи с теми же именами (строки, числа, суммы, даты dd.MM.yyyy, байты в base64); текст элемента без
     * атрибутов - содержимое записи справочника (поле content, строки KEY=value).
     */
    protected void refreshRef(XMLElement ref, String refName, Class<?> orm, IVelnovioDao dao) throws Exception {
        // The table is created on first use and then emptied, so it ends up holding exactly the
        // rows of this reply; an element with no children leaves it empty.
        if (!dao.existsSchema(orm)) {
            dao.createSchema(orm);
        }
        dao.deleteOrms(orm);
        int count = 0;
        for (XMLElement row : ref.getChildren()) {
            Object record = orm.getDeclaredConstructor().newInstance();
            Enumeration<String> names = row.enumerateAttributeNames();
            // Taken before the loop consumes the enumeration, because afterwards hasMoreElements
            // is always false.
            boolean hasAttributes = names.hasMoreElements();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                setField(record, name, row.getStringAttribute(name));
            }
            // Element text is used only for rows without attributes; a row with both keeps just
            // its attribute values.
            if (!hasAttributes && row.getContent() != null) {
                setField(record, "content", row.getContent());
            }
            dao.insertOrm(record);
            count++;
        }
        Handler.writeLog("Справочник " + refName + ": записей " + count);
    }

    protected void setField(Object record, String name, String value) throws Exception {
        // Unknown and static names are skipped silently, so extra attributes in the reply never
        // fail the import.
        Field field = findField(record.getClass(), name);
        if (field == null || Modifier.isStatic(field.getModifiers())) {
            return;
        }
        Class<?> type = field.getType();
        Object v;
        // Null, or empty text for a non-String field, means no value: a primitive keeps its
        // default and an object field becomes null. An empty string for a String field is kept as
        // is.
        if (value == null || (value.isEmpty() && type != String.class)) {
            if (type.isPrimitive()) {
                return;
            }
            v = null;
        } else if (type == String.class) {
            v = value;
        } else if (type == int.class || type == Integer.class) {
            v = Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            v = Long.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            v = Double.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Accepts "1" as well as "true" in any case; anything else, "0" included, gives false.
            v = "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
        } else if (type == BigDecimal.class) {
            // A decimal comma becomes a point, so "1234,56" gives 1234.56; a malformed number
            // throws and stops the whole step.
            v = new BigDecimal(value.trim().replace(',', '.'));
        } else if (type == Date.class) {
            // Length picks the format: up to 10 characters is read as a day, anything longer as a
            // day with time.
            v = value.trim().length() > 10 ? timestamp.parse(value.trim()) : sdf.parse(value.trim());
        } else if (type == byte[].class) {
            // The MIME decoder is used so that base64 split across lines still decodes.
            v = java.util.Base64.getMimeDecoder().decode(value);
        } else {
            // Field types not listed above are left untouched.
            return;
        }
        // Needed because ORM fields may be private, and findField may return a field declared in
        // any superclass.
        field.setAccessible(true);
        field.set(record, v);
    }

    private static Field findField(Class<?> cls, String name) {
        // Walks from the class up to, but not including, Object and returns the first match, so a
        // subclass field hides a parent field of the same name; returns null if no class has it.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // ищем в родительском классе
            }
        }
        return null;
    }
}

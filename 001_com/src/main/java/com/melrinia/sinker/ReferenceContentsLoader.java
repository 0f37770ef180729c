/*
 * Answers reference-list requests and single-record lookups for reference books. invoke checks
 * TID, strips the schema prefix, parses paging and filtering into a ThesaurusRequest and hands it
 * to loadListResponseThesaurus, then wraps the resulting header, rows and total into a list
 * Response. Both loading methods first resolve the record class and the DAO through RefInformator,
 * picking the client DAO or the ibank DAO by the reference's schema, and turn each record into a
 * string map. Sorting, paging, column trimming and aliasing all run in memory after the DAO
 * returns every record that matches the query. The byFieldIds flag, fixed per instance, decides on
 * every path whether map keys are field numbers or online names.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.reference.ThesaurusRequest;
import com.melrinia.sinker.services.impl.reference.ThesaurusResponse;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Список записей справочника (GET_THESAURUS, GET_THESAURUS_NON_BLOCKED, GET_TOPIC_LIST) и запись
 * справочника по идентификатору. Параметр TID - "&lt;схема&gt;.&lt;справочник&gt;", отбор, поля, страницы и
 * сортировка - как в {@link ThesaurusRequest#ThesaurusRequest(RequestParam)}. Справочник читается из
 * базы клиента или из iBank.odb - по схеме его класса.
 */
public class ReferenceContentsLoader implements RequestHandler {

    /**
     * Ключи полей в записях - номера полей (запросы страницы), иначе онлайн-имена (REST-сервисы).
     */
    private final boolean byFieldIds;

    /**
     * Keys fields by online names, since byFieldIds is false.
     */
    public ReferenceContentsLoader() {
        this(false);
    }

    /**
     * The flag feeds the last argument of toContent, as its negation, and also key() for header
     * columns, so header and row keys come from the same scheme.
     */
    public ReferenceContentsLoader(boolean byFieldIds) {
        this.byFieldIds = byFieldIds;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        String tid = param.getProperty("TID");
        if (StringUtils.isBlank(tid))
            throw new SinkerException(4, Messages.get("ParamNotFound", "TID"));
        // "1.currency" -> "currency"; TID без схемы - само имя справочника
        String refName = tid.indexOf('.') < 0 ? tid : tid.substring(tid.indexOf('.') + 1);
        ThesaurusRequest thesaurusRequest;
        try {
            // A non-numeric PAGE_NUMBER or PAGE_SIZE makes the constructor throw
            // NumberFormatException, which is reported as an invalid-parameter SinkerException
            // instead of escaping.
            thesaurusRequest = new ThesaurusRequest(param);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("InvalidParam", "PAGE_NUMBER/PAGE_SIZE", e.getMessage()), e);
        }
        // Both DAOs come from the request parameters; either may be absent, and getDao rejects
        // only the one the reference's schema needs.
        ThesaurusResponse thesaurus = loadListResponseThesaurus((IVelnovioDao) param.get("$ibank_dao"),
                (IVelnovioDao) param.get("$client_dao"), refName, thesaurusRequest);

        List<Content> rows = new ArrayList<>();
        for (Map<String, String> row : thesaurus.getContent())
            rows.add(new Content(row));
        Content header = new Content(thesaurus.getHeader());
        header.put("CT", refName);
        // COUNT is the number of matching records before paging: with 45 matches and page size 20,
        // the header says 45 while page 3 carries 5 rows.
        header.put("COUNT", thesaurus.getTotalCount());
        ListResponse<Content> response = new ListResponse<>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(rows);
        return new Response(request.uid, response, "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Записи справочника, отобранные критерием запроса (текст отбора базы, например "[1]&lt;='01.02.2024'"),
     * отсортированные (имя поля, "-" в начале - по убыванию) и разбитые на страницы (номер с 1).
     */
    public ThesaurusResponse loadListResponseThesaurus(IVelnovioDao ibankDao, IVelnovioDao clientDao, String refName,
                                                       ThesaurusRequest request) throws SinkerException {
        // The class lookup comes first, so an unknown reference name fails with
        // UnknownRefernceType before the DAO or the metadata are asked for.
        Class<? extends AbstractRef> refClass = getRefClass(refName);
        IVelnovioDao dao = getDao(ibankDao, clientDao, refName);
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(refName);

        List<AbstractRef> refs;
        try {
            // The query text is the only database-side filter, with no parameters and no
            // externalId, so every matching record is loaded and the later steps work on the full
            // list.
            refs = dao.listRef(request.getQuery(), null, null, refClass);
        } catch (px e) {
            // The failure is logged with the reference name and rethrown as a SinkerException that
            // keeps the cause.
            Handler.writeLog("ReferenceContentsLoader: " + Messages.get("CanNotLoadRef", refName), e);
            throw new SinkerException(4, Messages.get("CanNotLoadRef", refName), e);
        }

        List<Map<String, String>> rows = new ArrayList<>();
        for (AbstractRef ref : refs)
            rows.add(RefInformator.REF_INFORMATOR.toContent(true, ref, !byFieldIds));

        // Sorting runs only when at least one sorting field is given, so comparator never returns
        // null here.
        if (request.getSortingFields() != null && request.getSortingFields().length > 0)
            rows.sort(comparator(meta, request.getSortingFields()));

        int total = rows.size();
        Integer pageSize = request.getPageSize();
        // Paging applies only for a positive page size; a missing or zero size returns every row,
        // and a missing or below-one page number counts as page 1. With 45 rows and size 20, page
        // 3 gives from 40 and rows 40..44; page 5 gives from min(80,45)=45 and an empty page
        // rather than an exception.
        if (pageSize != null && pageSize > 0) {
            int page = request.getPageNumber() == null ? 1 : Math.max(request.getPageNumber(), 1);
            int from = Math.min((page - 1) * pageSize, total);
            // Copying detaches the page from the subList view of the sorted list.
            rows = new ArrayList<>(rows.subList(from, Math.min(from + pageSize, total)));
        }

        Map<String, String> header = new LinkedHashMap<>();
        List<String> fields = request.getFields() == null ? null : Arrays.asList(request.getFields());
        // Header columns follow the metadata's field order, which the LinkedHashMap keeps; list
        // fields never become columns, and when fields are requested only those keys do.
        for (ContentField field : meta.getFields()) {
            String key = key(field);
            if (!field.isListField() && (fields == null || fields.contains(key)))
                header.put(key, field.getDescription());
        }
        List<String> keep = new ArrayList<>(header.keySet());
        // The identifier column ("ID" when there is no key field, otherwise the key's content id
        // name) is kept even when the request does not list it, so each record can still be
        // addressed.
        keep.add(idName(meta));
        List<Map<String, String>> content = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // Without a field list, rows keep every key, list fields included; with one, retainAll
            // trims the row maps themselves, dropping any key outside the header and the id.
            if (fields != null)
                row.keySet().retainAll(keep);
            // Rows and header are renamed through the same mapping, so header keys still match row
            // keys after aliasing.
            content.add(request.hasAliasMap() ? applyAliases(row, request.getMapping()) : row);
        }
        return new ThesaurusResponse(request.hasAliasMap() ? applyAliases(header, request.getMapping()) : header,
                content, total);
    }

    /**
     * Запись справочника по идентификатору (значение ключа справочника, а без ключа - oid записи).
     */
    public Map<String, String> loadTopic(IVelnovioDao ibankDao, IVelnovioDao clientDao, String refName, String topicId)
            throws SinkerException, px {
        Class<? extends AbstractRef> refClass = getRefClass(refName);
        IVelnovioDao dao = getDao(ibankDao, clientDao, refName);
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(refName);
        // topicId is checked only after the class, DAO and metadata lookups, so an unknown
        // reference or a missing database is reported ahead of a blank id.
        if (StringUtils.isBlank(topicId))
            throw new SinkerException(4, Messages.get("ParamNotFound", "topicId"));

        AbstractRef found = null;
        KeyFieldInfo key = meta.getKeyFieldInfo();
        // There are three lookups: with no key field, the id is an oid loaded directly; with a key
        // on the non-content externalId field, the DAO filters by it; otherwise every record is
        // scanned and compared through getId.
        if (key == null) {
            Object o = dao.load(parseId(refName, topicId));
            // A loaded object of another class counts as not found, so an oid from a different
            // reference is never returned.
            found = refClass.isInstance(o) ? (AbstractRef) o : null;
        } else if (!key.isContentField() && "externalId".equals(key.getClassFieldName())) {
            List<AbstractRef> refs = dao.listRef(null, null, parseId(refName, topicId), refClass);
            // Only the first matching record is used.
            found = refs.isEmpty() ? null : refs.get(0);
        } else {
            for (AbstractRef ref : dao.listRef(null, null, null, refClass)) {
                // The id is trimmed before comparing, so " 840 " matches a record whose key is
                // "840"; this path reads the whole reference.
                if (topicId.trim().equals(RefInformator.REF_INFORMATOR.getId(ref, meta))) {
                    found = ref;
                    break;
                }
            }
        }
        if (found == null)
            throw new SinkerException(4, Messages.get("RefTopicNotFound", refName, topicId));
        return RefInformator.REF_INFORMATOR.toContent(true, found, !byFieldIds);
    }

    /**
     * Запись справочника с полями под псевдонимами: aliases - имя поля -&gt; имя в ответе.
     */
    public Map<String, String> loadTopic(IVelnovioDao ibankDao, IVelnovioDao clientDao, String refName, String topicId,
                                         Map<String, String> aliases) throws SinkerException, px {
        Map<String, String> topic = loadTopic(ibankDao, clientDao, refName, topicId);
        // Null or empty aliases return the record unchanged; otherwise a renamed copy is returned.
        return aliases == null || aliases.isEmpty() ? topic : applyAliases(topic, aliases);
    }

    /**
     * Shared with ReferenceItemRemover; RefInformator's IllegalArgumentException for an unknown
     * name becomes a SinkerException.
     */
    static Class<? extends AbstractRef> getRefClass(String refName) throws SinkerException {
        try {
            return RefInformator.REF_INFORMATOR.getRefClass(refName);
        } catch (IllegalArgumentException e) {
            throw new SinkerException(4, Messages.get("UnknownRefernceType", refName), e);
        }
    }

    static IVelnovioDao getDao(IVelnovioDao ibankDao, IVelnovioDao clientDao, String refName) throws SinkerException {
        // The reference's schema picks the DAO; if the chosen one is null, the error is
        // ClientDbNotMounted whichever DAO was missing.
        IVelnovioDao dao = RefInformator.REF_INFORMATOR.isClientSchema(refName) ? clientDao : ibankDao;
        if (dao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        return dao;
    }

    static long parseId(String refName, String topicId) throws SinkerException {
        try {
            // Surrounding whitespace is ignored, so "12 " gives 12; text that is not a long
            // reports RefTopicNotFound, the same error as a missing record.
            return Long.parseLong(topicId.trim());
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("RefTopicNotFound", refName, topicId), e);
        }
    }

    private String key(ContentField field) {
        // Gives the field number as text when byFieldIds is set, otherwise the online name; it
        // must agree with the row keys built by toContent.
        return byFieldIds ? String.valueOf(field.getId()) : field.getOnlineName();
    }

    private static String idName(ContentMeta meta) {
        return meta.getKeyFieldInfo() == null ? "ID" : meta.getKeyFieldInfo().getContentIdName();
    }

    private static Map<String, String> applyAliases(Map<String, String> row, Map<String, String> aliases) {
        // Keys without an alias keep their name and order; if two keys map to the same alias, the
        // later entry wins. The input map is left as it was.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet())
            result.put(aliases.getOrDefault(e.getKey(), e.getKey()), e.getValue());
        return result;
    }

    /**
     * Сравнение по значениям полей в типе поля (даты - как даты, числа - как числа), пустые - в начале.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map<String, String>> comparator(ContentMeta meta, String[] sortingFields) {
        // Chains one comparator per sorting field: the first is primary and each next one breaks
        // ties. For {"-1","NAME"}, rows go by field 1 descending, then by NAME ascending. An empty
        // array returns null.
        Comparator<Map<String, String>> result = null;
        for (String sortingField : sortingFields) {
            boolean desc = sortingField.startsWith("-");
            String name = desc ? sortingField.substring(1) : sortingField;
            // A name made only of digits selects the field by number, any other name selects it by
            // name; either way the field may be unknown (null).
            ContentField field = name.matches("\\d+") ? meta.getField(Integer.parseInt(name)) : meta.getField(name);
            // A direct row key is used when the field is unknown or was given by number. A field
            // found by name is read by its online name if the row has one, else by its number, so
            // rows under either key scheme sort.
            String key = field == null || name.matches("\\d+") ? name : null;
            Comparator<Map<String, String>> c = Comparator.comparing((Map<String, String> row) -> {
                String value = key != null ? row.get(key) : row.containsKey(field.getOnlineName())
                        ? row.get(field.getOnlineName()) : row.get(String.valueOf(field.getId()));
                if (field == null || value == null)
                    return (Comparable) value;
                try {
                    // Values are converted to the field's type, so dates and numbers order by
                    // value rather than by text; a value that fails to convert is compared as its
                    // raw string.
                    return (Comparable) field.getTypedValue(value);
                } catch (RuntimeException e) {
                    return value;
                }
            }, Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
            if (desc)
                c = c.reversed();
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }
}

/*
 * Serves read-only document list requests. invoke turns the DT, FIELDS/MAP, STATUS, DOC_ID and
 * date parameters into a Filter and an alias-to-field-index table. selectDocuments then loads the
 * matching persistent documents and turns them into Content rows through DocumentListBuilderWeb,
 * and fillLinkedContent adds data from linked documents to those rows in place.
 * prepareDocumentListResponse runs the same selection from a typed DocumentListRequest and
 * flattens each row into an ordered map, and prepareMultiDocumentListResponse repeats it per type
 * and concatenates the results. DAO Ff failures are logged and rethrown as SinkerException with
 * code 4.
 */
package com.melrinia.sinker.services.impl.document;

import __.Ff;

import com.melrinia.sinker.DocumentListBuilderWeb;
import com.melrinia.sinker.Filter;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentFieldType;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.services.impl.document.model.MultiDocumentListRequest;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentListLoader implements RequestHandler {
    /**
     * Reports the handler as read-only; every DAO call made in this class is a list, load or find
     * call.
     */
    public boolean isReadOnly() {
        return true;
    }

    /**
     * DOC_LIST, SALARY_REGISTRY_PAYMENT_LIST. Параметры: DT - тип документов; FIELDS (id полей через ";")
     * и MAP (имена колонок в том же порядке), без FIELDS - все поля кроме списков; STATUS (коды через ";");
     * DOC_ID (id через ";"); BDate, EDate (dd.MM.yyyy, по дате документа); Filter (возвращается в заголовке);
     * FilterId; ADDITIONAL_DOC_TYPE, ADDITIONAL_FIELDS, ADDITIONAL_MAP - поля связанных документов.
     */
    public Response invoke(Request r) throws Exception {
        RequestParam p = r.param;
        // The DAO is taken from the request parameters under "$client_dao", so each request works
        // against the DAO its caller placed there.
        IVelnovioDao dao = (IVelnovioDao) p.get("$client_dao");
        String docType = p.getProperty("DT");
        // DT is the only required parameter; without it the request fails with code 4 before any
        // query runs.
        if (docType == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "DT"));
        }
        Hashtable mapTable = createMapTable(p.getProperty("FIELDS"), p.getProperty("MAP"));
        // An empty table means FIELDS was missing or empty; a fresh DocumentListRequest has no
        // fields, so the table is then built from the type's metadata through getDocFields.
        if (mapTable.isEmpty()) {
            mapTable = createMapTable(new DocumentListRequest(), docType);
        }

        Filter filter = new Filter();
        filter.filterId = p.getProperty("FilterId");
        String status = p.getProperty("STATUS");
        if (status != null && status.length() != 0) {
            String[] codes = status.split(";");
            filter.status = new Integer[codes.length];
            for (int i = 0; i < codes.length; i++) {
                // Each code is trimmed and parsed, so "1; 5" gives {1, 5}; a non-numeric code
                // throws NumberFormatException out of invoke rather than a SinkerException.
                filter.status[i] = Integer.valueOf(codes[i].trim());
            }
        }
        String docIds = p.getProperty("DOC_ID");
        if (docIds != null && docIds.length() != 0) {
            String[] ids = docIds.split(";");
            // Once doc_id is set, selectDocuments loads each id directly and applies neither
            // STATUS nor the date query.
            filter.doc_id = new Long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                filter.doc_id[i] = Long.valueOf(ids[i].trim());
            }
        }
        String query = null;
        String bDate = p.getProperty("BDate");
        String eDate = p.getProperty("EDate");
        if (bDate != null && bDate.length() != 0) {
            // Dates are compared against field index 0. BDate alone gives "[0]>='b'", and both
            // bounds give "[0]>='b' && [0]<='e'"; QueryTranslator then converts this into the
            // DAO's query string.
            query = "[0]>='" + DateUtils.formatDate(DateUtils.parseDate(bDate, Messages.get("InvalidParam", "BDate", bDate))) + "'";
        }
        if (eDate != null && eDate.length() != 0) {
            String e = "[0]<='" + DateUtils.formatDate(DateUtils.parseDate(eDate, Messages.get("InvalidParam", "EDate", eDate))) + "'";
            query = query == null ? e : query + " && " + e;
        }
        if (query != null) {
            filter.query = new QueryTranslator(docType, query).getVelnovioQueryString();
        }

        List<Content> list;
        try {
            // byExternalId false keys every row by the document oid.
            list = selectDocuments(dao, docType, mapTable, filter, false);
        } catch (Ff ex) {
            Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
        }
        // The second table describes the columns to copy from linked documents; when it is empty
        // no linked fields are added, and the currency notification branch does not use it.
        fillLinkedContent(dao, docType, list, p, createMapTable(p.getProperty("ADDITIONAL_FIELDS"), p.getProperty("ADDITIONAL_MAP")));

        Content header = new Content();
        header.put("CT", docType);
        header.put("Filter", p.getProperty("Filter"));
        ListResponse<Content> response = new ListResponse<>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(list);
        // The reply reuses the request uid so the caller can match it to its request.
        return new Response(r.uid, response, "list");
    }

    /**
     * Колонка MAP - id поля из FIELDS (в том же порядке); без MAP колонки называются id полей.
     */
    private Hashtable createMapTable(String fields, String names) {
        Hashtable mapTable = new Hashtable();
        if (fields != null && fields.length() != 0) {
            String[] ids = fields.split(";");
            // Without names the field ids double as column names. With names, FIELDS "3;7" and MAP
            // "sum;date" map sum→3 and date→7; fewer aliases than ids throws
            // ArrayIndexOutOfBoundsException, extra aliases are ignored, and a repeated alias
            // keeps the last id.
            String[] aliases = (names == null ? fields : names).split(";");
            for (int i = 0; i < ids.length; i++) {
                mapTable.put(aliases[i], ids[i]);
            }
        }
        return mapTable;
    }

    /**
     * Each type gets the "doc/" prefix and is queried separately with only the shared query and
     * statuses; results are appended in the order of getDocTypes.
     */
    public DocumentListResponse prepareMultiDocumentListResponse(IVelnovioDao dao, MultiDocumentListRequest request) throws SinkerException {
        DocumentListResponse result = new DocumentListResponse();
        for (String type : request.getDocTypes()) {
            DocumentListRequest typeRequest = new DocumentListRequest(request.getQuery(), request.getStatuses());
            result.getDocumentList().addAll(prepareDocumentListResponse(dao, "doc/" + type, typeRequest).getDocumentList());
        }
        return result;
    }

    public DocumentListResponse prepareDocumentListResponse(IVelnovioDao dao, String docType, DocumentListRequest request) throws SinkerException {
        String userQuery = request.getQuery();
        String bdate = null;
        // The query is assembled as date bounds followed by the user query in parentheses, so
        // bdate plus user query "x" gives "[0]>='b' && (x)". With nothing set, query stays null.
        if (request.getBdate() != null) {
            bdate = "[0]>='" + DateUtils.formatDate(request.getBdate()) + "'";
        }
        if (request.getEdate() != null) {
            if (bdate != null) {
                bdate = bdate + " && " + "[0]<='" + DateUtils.formatDate(request.getEdate()) + "'";
            } else {
                bdate = "[0]<='" + DateUtils.formatDate(request.getEdate()) + "'";
            }
        }
        if (userQuery != null && userQuery.length() != 0) {
            if (bdate != null) {
                bdate = bdate + " && " + "(" + userQuery + ")";
            } else {
                bdate = userQuery;
            }
        }
        String query = bdate;
        QueryTranslator qt = null;
        qt = new QueryTranslator(docType, query);
        String queryString = qt.getVelnovioQueryString();

        // Columns come from request.getFields(), or from every non-list metadata field when none
        // are given.
        Hashtable mapTable = createMapTable(request, docType);

        Filter filter = new Filter();
        filter.filterId = request.getFilterId();
        List<Status> statuses = request.getStatuses();
        // An empty list, as the request starts out, selects every status (as an empty STATUS does).
        filter.status = statuses.isEmpty() ? null : new Integer[statuses.size()];
        for (int i = 0; i < statuses.size(); i++) {
            // intValue gives the numeric code that the DAO matches with status IN{1}.
            filter.status[i] = statuses.get(i).intValue();
        }

        filter.query = queryString;
        // doc_id stays null, so this path always selects by type and query rather than by explicit
        // ids.
        filter.doc_id = null;

        List list;
        try {
            list = selectDocuments(dao, docType, mapTable, filter, false);
        } catch (Ff ex) {
            Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
        }

        DocumentListResponse documentListResponse = new DocumentListResponse();
        final List<Map<String, Object>> documentList = documentListResponse.getDocumentList();

        for (final Object o : list) {
            final Content content = (Content) o;
            final Map<String, Object> plainDocument = makePlainDocument(content);
            documentList.add(plainDocument);
        }

        return documentListResponse;
    }

    /**
     * The fixed short keys are copied under descriptive names first, and then every original entry
     * is added. The LinkedHashMap therefore lists the descriptive keys first while keeping the
     * short keys too, and a column alias equal to a descriptive key overwrites that key.
     */
    private Map<String, Object> makePlainDocument(Content content) {
        final Map<String, Object> plainDoc = new LinkedHashMap<>();

        plainDoc.put("DOC_ID", content.get("ID"));
        plainDoc.put("SYNC", content.get("S"));
        plainDoc.put("WAIT_COMMIT", content.get("SS"));
        String status = content.get("ST");
        // ST may hold two parts separated by ";": "3;X" gives STATUS_DOC "3" and STATUS_DOC_EXTRA
        // "X", and any parts after the second are dropped.
        String[] stParts = status.split(";");
        if (stParts.length > 1) {
            plainDoc.put("STATUS_DOC", stParts[0]);
            plainDoc.put("STATUS_DOC_EXTRA", stParts[1]);
        } else {
            plainDoc.put("STATUS_DOC", status);
            plainDoc.put("STATUS_DOC_EXTRA", "");
        }
        plainDoc.put("COMMENTS", content.get("C"));
        plainDoc.put("CLIENT_COMMENTS", content.get("COM"));
        // V must parse as an int, so a missing or non-numeric version throws here.
        int vers = Integer.valueOf(content.get("V")).intValue();
        plainDoc.put("VERSION", vers);
        plainDoc.put("ACT_TIME", content.get("T"));
        plainDoc.put("ATT_CNT", content.get("A"));
        plainDoc.put("READED", content.get("R"));

        plainDoc.putAll(content);

        return plainDoc;
    }

    /**
     * With no requested fields, every metadata field except TFT_LIST ones is taken in metadata
     * order; otherwise each requested field is resolved by convertFieldInfo in request order.
     */
    private List<DocField> getDocFields(List<FieldInfoRequest> fields, ContentMeta meta, String docType) {
        final List<DocField> docFields = new ArrayList<>();
        if (fields == null || fields.isEmpty()) {
            for (int i = 0; i < meta.getFieldCount(); i++) {
                final ContentField contentField = meta.getField(i);
                if (contentField.getFieldType() != ContentFieldType.TFT_LIST) {
                    docFields.add(new DocField(contentField));
                }
            }
        } else {
            for (final FieldInfoRequest field : fields) {
                final DocField docField = convertFieldInfo(field, meta, docType);
                docFields.add(docField);
            }
        }
        return docFields;
    }

    /**
     * An id takes precedence over a name. The id must lie in 0..getFieldCount()-1 and the name
     * must exist in the metadata, otherwise a RuntimeException names the field and the type. Only
     * the name path applies the alias, falling back to the metadata field name.
     */
    private DocField convertFieldInfo(FieldInfoRequest field, ContentMeta meta, String docType) {
        if (field.getId() != null) {
            final int id = field.getId();
            if (id >= 0 && id < meta.getFieldCount()) {
                final ContentField f = meta.getField(id);
                return new DocField(f);
            } else {
                throw new RuntimeException(MessageFormat.format("Поле с идентификатором {0} в описании документа типа {1} не найдено", id, docType));
            }
        } else if (field.getName() != null) {
            final ContentField f = meta.getField(field.getName());
            if (f == null) {
                throw new RuntimeException(MessageFormat.format("Поле с наименованием ''{0}'' в описании документа типа {1} не найдено", field.getName(), docType));
            }
            final String alias = field.getAlias() == null ? f.getName() : field.getAlias();
            DocField docField = new DocField(f.getId(), alias);
            return docField;
        } else {
            // Ошибка
            return null;
        }
    }

    /**
     * There are three selection paths. With explicit ids, each document is loaded and kept only if
     * its type equals docType, so other types are dropped without error. Otherwise one DAO query
     * selects by type, adds status IN{1} when statuses are set and adds the translated query when
     * present, with {0} and {1} filled from docType and status. byExternalId keys rows by the
     * parsed external ID instead of the oid.
     */
    private List<Content> selectDocuments(IVelnovioDao dao, String docType, Hashtable mapTable, Filter filter, boolean byExternalId) throws Ff, SinkerException {
        String filterId = filter.filterId;
        Integer[] status = filter.status;
        Long[] ids = filter.doc_id;
        String query = filter.query;

        DocumentListBuilderWeb web = new DocumentListBuilderWeb(dao, mapTable, filterId);

        //    для каждого doc_id
        if (ids == null) {
            if (query == null) {
                //    Выбираем все документы указанного типа с указанным статусом
                List rawPersistentDocuments;
                if (status == null) {
                    rawPersistentDocuments = dao.listPersistentDocumentByQuery("type=={0}", docType, status);
                } else {
                    rawPersistentDocuments = dao.listPersistentDocumentByQuery("type=={0} && status IN{1}", docType, status);
                }

                for (final Object rawPersistentDocument : rawPersistentDocuments) {
                    final PersistentDocument pd = (PersistentDocument) rawPersistentDocument;
                    if (byExternalId) {
                        //    Получаем ID документа
                        long id = Long.parseLong(pd.getExternalID());
                        //    Добавляем этот документ в список для WebObjectBuilder-а
                        web.append(new Long(id), pd);
                    } else {
                        web.append(pd.oid, pd);
                    }
                }
            } else {

                String queryStr = "type=={0}";

                if (status != null) {
                    queryStr += " && status IN{1}";
                }

                // The translated query is parenthesised so that its own operators cannot combine
                // with the type and status terms.
                queryStr += " && (" + query + ")";

                List rawPersistentDocuments = dao.listPersistentDocumentByQuery(queryStr, docType, status);

                for (final Object rawPersistentDocument : rawPersistentDocuments) {
                    final PersistentDocument pd = (PersistentDocument) rawPersistentDocument;
                    if (byExternalId) {
                        //    Получаем ID документа
                        long id = Long.parseLong(pd.getExternalID());
                        //    Добавляем этот документ в список для WebObjectBuilder-а
                        web.append(new Long(id), pd);
                    } else {
                        web.append(pd.oid, pd);
                    }
                }
            }
        } else {
            for (Long id : ids) {
                //    Выбираем документ
                PersistentDocument pd = dao.loadDocumentById(id);
                String type = pd.type;

                //    Проверяем его тип
                if (docType.equals(type)) {
                    //    Если он совпадает с запрошенным, то 
                    //    добавляем этот документ в список для WebObjectBuilder-а
                    web.append(id, pd);
                }
            }
        }

        // The builder's vector holds the rows in append order, and callers cast its elements to
        // Content.
        Vector v = web.getVector();
        return v;
    }

    /**
     * Enriches the rows in place. For currency transit notifications, the first link found by the
     * row's id as target supplies LINKED_DOC_ID and LINKED_DOC_TYPE. Otherwise fields of linked
     * documents are copied under a prefix, but only when ADDITIONAL_DOC_TYPE is given and FilterId
     * is budget_payment_list.
     */
    private void fillLinkedContent(IVelnovioDao dao, String docType, List<Content> notification, RequestParam p, Hashtable mapTable) throws SinkerException {
        // REVIEW Специфичный код для уведомлений о прибытии валюты
        if ("doc/currency_transit_notify".equals(docType)) {

            for (Content item : notification) {
                List listDocLinksByTargetId;
                try {
                    // The row's ID must parse as a long.
                    listDocLinksByTargetId = dao.listDocLinksByTargetId(Long.parseLong(item.get("ID")));
                } catch (Ff ex) {
                    Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
                    throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
                }
                if (!listDocLinksByTargetId.isEmpty()) {
                    DocLinks docLink = (DocLinks) listDocLinksByTargetId.get(0);
                    item.put("LINKED_DOC_ID", String.valueOf(docLink.linkedId));
                    item.put("LINKED_DOC_TYPE", docLink.linkedType);
                }
            }
        } else {
            String docTypeProp = p.getProperty("ADDITIONAL_DOC_TYPE");
            if (docTypeProp != null) {
                String filterId = p.getProperty("FilterId");
                if ("budget_payment_list".equals(filterId)) {
                    // Drops the first four characters, the length of "doc/", and upper-cases the
                    // rest, so "doc/payment" gives "PAYMENT".
                    String additionalPrefix = docTypeProp.substring(4).toUpperCase();
                    for (Content item : notification) {
                        String rootDocumentId = item.get("ID");
                        Content targetItem = item;

                        try {
                            //REVIEW выяснить для чего массив
                            Vector rawDocsVector = selectRawLinkedDocuments(dao, true, new Long(rootDocumentId));
                            for (int i = 0; i < rawDocsVector.size(); i++) {
                                Object[] rawDoc = (Object[]) rawDocsVector.get(0);
                                TypedContent linkedContent = ContentConverter.toTypedContent(docTypeProp, rawDoc);
                                ContentMeta meta = ContentConverter.getDocDef(linkedContent.getType());
                                Enumeration elements = mapTable.keys();
                                while (elements.hasMoreElements()) {
                                    String alias1 = (String) elements.nextElement();
                                    String fieldIdx = (String) mapTable.get(alias1);
                                    // Table values are field indexes stored as strings and are
                                    // looked up in the linked type's metadata.
                                    ContentField field = meta.getField(Integer.parseInt(fieldIdx));
                                    if (field.isListField()) {
                                        TypedContentList listField = linkedContent.getListField(field.getName());
                                        List<TypedContent> linkedContentList = listField.getList();
                                        int size = linkedContentList.size();
                                        for (int counter = 0; counter < size; counter++) {
                                            TypedContent linkedContentItem = linkedContentList.get(counter);
                                            for (ContentField innerField : field.getFields()) {
                                                // List fields expand into one key per element and
                                                // inner field, for example PAYMENT.rows.0.sum.
                                                targetItem.put(additionalPrefix + "." + alias1 + "." + counter + "." + innerField.getName(), linkedContentItem.get(innerField.getName()));
                                            }

                                        }
                                    } else {
                                        Object value = linkedContent.getValueByIdx(fieldIdx);
                                        // Scalar fields are stored as PREFIX.alias.
                                        targetItem.put(additionalPrefix + "." + alias1, value);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds Content rows from documents reached through links. fromTarget true uses rootId as the
     * target id and linkedDocType as the linked type in the lookup; false swaps both. Each row
     * receives one value per table key, plus CT, ID and Content-Type.
     */
    private List<Content> selectLinkedDocuments(IVelnovioDao dao, final Hashtable mapTable, boolean fromTarget, Long rootId, String linkedDocType) throws SinkerException {
        try {
            List<Content> content = new ArrayList<>();

            Long targetId = null;
            Long linkedId = null;

            if (fromTarget) {
                targetId = rootId;
            } else {
                linkedId = rootId;
            }

            String targetType = null;
            String linkedType = null;

            if (linkedDocType != null) {
                if (fromTarget) {
                    linkedType = linkedDocType;
                } else {
                    targetType = linkedDocType;
                }
            }

            List<DocLinks> rAll = dao.listDocLinks(targetId, linkedId, null, 9002L, targetType, linkedType);

            for (DocLinks item : rAll) {
                String docType;
                Long docId;
                if (fromTarget) {
                    docType = item.targetType;
                    docId = item.targetId;
                } else {
                    docType = item.linkedType;
                    docId = item.linkedId;
                }

                final PersistentDocument linkedDoc = dao.loadDocumentById(docId);
                Content c = new Content();
                c.put("Content-Type", docType);

                Enumeration enu = mapTable.keys();
                while (enu.hasMoreElements()) {
                    String mapTableKey = (String) enu.nextElement();

                    // Here the table keys themselves are passed to getStringValue, not the
                    // field-index values.
                    String str = linkedDoc.getStringValue(mapTableKey);
                    c.put(mapTableKey, str);
                }

                c.put("CT", docType);
                c.put("ID", Long.toString(docId));
                content.add(c);
            }

            return content;
        } catch (Ff ex) {
            Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
        }
    }

    /**
     * Returns each linked document's content array in link order. fromTarget decides whether
     * rootId is the target or the linked id, and which side of each link is loaded.
     */
    private Vector<Object[]> selectRawLinkedDocuments(IVelnovioDao dao, boolean fromTarget, Long rootId) throws SinkerException {
        try {
            Long targetId = null;
            Long linkedId = null;

            if (fromTarget) {
                targetId = rootId;
            } else {
                linkedId = rootId;
            }
            // The numeric code of Status.DELETED_LOCAL is passed as the fourth listDocLinks
            // argument.
            List<DocLinks> rAll = dao.listDocLinks(targetId, linkedId, null, Long.valueOf(Status.DELETED_LOCAL.intValue()));
            Vector<Object[]> rawContentVector = new Vector<>();

            for (DocLinks item : rAll) {
                Object[] rawContent = dao.loadDocumentById(fromTarget ? item.targetId : item.linkedId).getContent();
                rawContentVector.add(rawContent);
            }
            return rawContentVector;
        } catch (Ff ex) {
            Handler.writeLog("DocumentListLoader: " + Messages.get("CanNotGetDocumentsList"), ex);
            throw new SinkerException(4, Messages.get("CanNotGetDocumentsList"), ex);
        }
    }

    /**
     * Each DocField's alias becomes a key and its id the string value, matching the FIELDS/MAP
     * table layout; when aliases repeat, the last field wins.
     */
    private Hashtable createMapTable(DocumentListRequest request, String docType) {

        ContentMeta meta = ContentConverter.getDocDef(docType);
        List<DocField> fields = getDocFields(request.getFields(), meta, docType);

        Hashtable mapTable = new Hashtable();
        fields.forEach((field) -> {
            mapTable.put(field.getAlias(), String.valueOf(field.getId()));
        });
        return mapTable;
    }

    /**
     * Returns null when the DAO finds no IdMapClass for the type; DAO failures become a
     * SinkerException with the NoDoc message.
     */
    private Long getIntId(IVelnovioDao dao, String docType) throws SinkerException {
        try {
            //    Получаем объект IdMapClass
            IdMapClass imc = dao.findIdMapClass(docType);

            if (imc == null) {
                return null;
            }

            //    Получаем внутренний идентификатор
            return imc.InternalId;
        } catch (Ff ex) {
            Handler.writeLog("DocumentListLoader: " + Messages.get("NoDoc", docType), ex);
            throw new SinkerException(4, Messages.get("NoDoc", docType), ex);
        }
    }

}

/*
 * Answers read-only queries about CURM contracts, chosen by the request's "action" value:
 * contracts filtered by status, one contract by id, or the documents linked to a contract's UNC.
 * invoke takes the DAO from the "$client_dao" request parameter, checks the parameter each action
 * needs and throws SinkerException code 4 when it is missing. For DOC_LIST, getRelatedDocs runs
 * several DAO searches, each limited to RELATED_DOCS_ACCEPTABLE_STATES. Each search uses an
 * IMatcher built from field ids looked up in ContentConverter definitions. Each matcher receives a
 * document as an Object[] of field values and indexes it by those ids. Every hit becomes a
 * CurmRelatedDocument.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.velnovio.IMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ActionType values:
 * 1) LIST, DIALOG_LIST: get all contracts with one of the given states
 * 2) CONTRACT, LOAN_AGREEMENT: get one contract by contractId
 * 3) DOC_LIST: get all related documents of a contract
 */
public class GetCurmContractHandler implements RequestHandler {
    /**
     * Shared by the renewal-list search and the contract search.
     * getRelatedBargainPassportContracts joins values in this list's order, so "A","B","C","D","E"
     * must equal the UNC "A/B/C/D/E".
     */
    private static final List<String> BP_FIELD_NAMES = Arrays.asList("BP_1", "BP_2", "BP_3", "BP_4", "BP_5");
	/**
	 * Only documents in one of these states are returned by any related-document search; the array
	 * is passed to every DAO call below.
	 */
	private static Integer[] RELATED_DOCS_ACCEPTABLE_STATES = {
	        Status.READY.intValue(), Status.IN_CATALOG.intValue(), Status.ACCEPTED.intValue(),
	        Status.ON_EXECUTE.intValue(), Status.EXECUTED.intValue(), Status.DELIVERED_TO_CLIENT.intValue()
    };

    public GetCurmContractHandler() {
    }

    @Override
    public boolean isReadOnly() { return true; }

    @Override
    public Response invoke(Request r) throws Exception {
        IVelnovioDao dao = (IVelnovioDao) r.param.get("$client_dao");

        Map data = (Map) r.data;

        String action = (String) data.get("action");
        // A null or empty action is rejected before the switch, so the switch never sees null.
        if (StringUtils.isEmpty(action)) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "action"));
        }

        Object result = null;
        switch (action) {
            case "LIST":
            case "DIALOG_LIST":
                // The filter uses List.contains, which compares with equals, so the requested
                // states must have the same boxed type as the map's "status" value; Integer 3 does
                // not equal Long 3.
                List<Integer> filterStates = (List<Integer>)data.get("states");
                if (filterStates == null || filterStates.isEmpty())
                    throw new SinkerException(4, Messages.get("ParamNotFound", "states"));

                // Every contract is loaded and turned into a map first; filtering by status
                // happens in memory, not in the DAO.
                result = dao.listCurmContracts().stream()
                        .map(CurmContractInfo::toMap)
                        .filter( map -> filterStates.contains(map.get("status")) )
                        .collect(Collectors.toList());
                break;
            case "CONTRACT":
            case "LOAN_AGREEMENT":
                // Any value type is accepted and turned into text, so a number 42 becomes "42";
                // only a missing or null value is rejected, and an empty string passes.
                String contractId = data.get("contractId") == null ? null : String.valueOf(data.get("contractId"));
                if (contractId == null)
                    throw new SinkerException(4, Messages.get("ParamNotFound", "contractId"));

                result = dao.loadCurmContract(contractId).toMap();
                break;
            case "DOC_LIST":
                // The unc value must already be a String; another type fails the cast with
                // ClassCastException instead of the ParamNotFound error.
                String unc = (String) data.get("unc");
                if (unc == null)
                    throw new SinkerException(4, Messages.get("ParamNotFound", "unc"));

                result = getRelatedDocs(dao, unc);
                break;
            default:
                throw new SinkerException(4, Messages.get("InvalidParam", "action", action));
        }

        // result is always set here, because every case either assigns it or throws.
        return new Response(r.uid, result, "object");

    }

    /**
     * Runs five kinds of search in a fixed order: single field per configured type, list field per
     * configured type, renewal list rows, closing list rows, then contract BP fields. The results
     * are concatenated with no deduplication, so a document matched twice appears twice. DATE_DOC
     * and NUM_DOC are cast to Date and Long, and substring(4) drops the first four characters of
     * the type, e.g. "doc/bargain_passport_closing" becomes "bargain_passport_closing".
     */
    private List<CurmRelatedDocument> getRelatedDocs(IVelnovioDao dao, String unc) throws px, SinkerException {
        CurmRelatedDocsHolder.CurmRelatedDocs contractReportDocTypes = CurmRelatedDocsHolder.getContractReportDocTypes();

        List<PersistentDocument> simpleContentDocs = new ArrayList<>();
        // простой матчерный поиск значения в одном поле документа
        for (CurmRelatedDocsHolder.Doc docType: contractReportDocTypes.getDocs()) {
            simpleContentDocs.addAll(
                    getRelatedDocsInOneFieldMatcher(dao, docType.getDocType(), docType.getSearchField(), unc)
            );
        }

        List<PersistentDocument> docsWithListFields = new ArrayList<>();
        // матчерный поиск значения в поле элементов списка
        for (CurmRelatedDocsHolder.DocWithListField field : contractReportDocTypes.getDocsWithListFields()) {
            docsWithListFields.addAll(
                    getRelatedDocsInListOneMatcher(dao, field.getDocType(), field.getListField(), field.getSearchField(), unc)
            );
        }

        return Stream.of(
                simpleContentDocs,
                docsWithListFields,
                // матчерный поиск конкатенированного значения полей в элементах списка (=таблицы)
                getRelatedDocsInListWithConcatenateMatcher(dao, "doc/bargain_passport_renewal", "INFO",
                        BP_FIELD_NAMES, unc),

                getRelatedDocsInListWithConcatenateMatcher(dao, "doc/bargain_passport_closing", "PINFO",
                        Arrays.asList("PASSPORT_NUM1","PASSPORT_NUM2","PASSPORT_NUM3","PASSPORT_NUM4","PASSPORT_NUM5"), unc),

                // матчерный поиск конкатенированного значения полей BP_1..BP_5 документа
                getRelatedBargainPassportContracts(dao, "doc/bargain_passport_contract", BP_FIELD_NAMES, unc)

        ).flatMap(List::stream)
                // и наконец нужно преобразовать к нужному ответу
                .map(doc -> new CurmRelatedDocument(doc.externalId, (Date) doc.getTypedValue("DATE_DOC"),
                        (Long) doc.getTypedValue("NUM_DOC"), doc.getType().substring(4), doc.status))
                .collect(Collectors.toList());

    }


    // UNC matcher in one field
    private List<PersistentDocument> getRelatedDocsInOneFieldMatcher(IVelnovioDao dao, String docType, String searchField,
                                                                     String uncValue) throws px {

        ContentField searchFieldDef = getContentField(docType, searchField);

        // The field id from the document definition is used as the position of that field in each
        // document's value array.
        return dao.listPersistentDocumentByContentMatcher(docType, RELATED_DOCS_ACCEPTABLE_STATES,
            new UncInOneFieldMatcher(searchFieldDef.getId(), uncValue)
        );
    }

    // UNC matcher in one list field
    private List<PersistentDocument> getRelatedDocsInListOneMatcher(IVelnovioDao dao, String docType, String listField,
                                                              String searchInnerListField, String uncValue) throws px {
        ContentField listFieldField = getContentField(docType, listField);

        // Picks the first inner field whose name matches ignoring case; if none matches, a
        // RuntimeException without a message ends the whole request.
        Integer searchInnerListFieldId = listFieldField.getFields().stream()
                .filter(f -> searchInnerListField.equalsIgnoreCase(f.getName()))
                .map(ContentField::getId)
                .findFirst().orElseThrow(RuntimeException::new);


        return dao.listPersistentDocumentByContentMatcher(docType, RELATED_DOCS_ACCEPTABLE_STATES,
                new UncInListOneFieldMatcher(listFieldField.getId(), searchInnerListFieldId, uncValue)
        );
    }

    // UNC matcher in concatenation of fields of one list field
    private List<PersistentDocument> getRelatedDocsInListWithConcatenateMatcher(IVelnovioDao dao, String docType, String listField,
                                                              List<String> searchInnerListFields, String uncValue) throws px {
        ContentField listFieldField = getContentField(docType, listField);

        // This name match is case-sensitive, unlike the single list-field lookup, and unknown
        // names are silently dropped. The ids come out in the inner fields' definition order,
        // which sets the join order in the matcher.
        List<Integer> searchInnerListFieldIds = listFieldField.getFields().stream()
                .filter(f -> searchInnerListFields.contains(f.getName()))
                .map(ContentField::getId)
                .collect(Collectors.toList());

        return dao.listPersistentDocumentByContentMatcher(docType, RELATED_DOCS_ACCEPTABLE_STATES,
                new UncInListWithConcatenateMatcher(listFieldField.getId(), searchInnerListFieldIds, uncValue)
        );
    }

    // UNC matcher in concatenation of separate document fields
    private List<PersistentDocument> getRelatedBargainPassportContracts(IVelnovioDao dao, String docType, List<String> searchFieldNames,
                                                                     String uncValue) throws px {

        // Names are resolved in the given order, so the joined value follows that order, e.g. BP_1
        // through BP_5.
        List<Integer> searchFieldNameIds = searchFieldNames.stream().map(name -> getContentField(docType, name).getId())
                .collect(Collectors.toList());

        return dao.listPersistentDocumentByContentMatcher(docType, RELATED_DOCS_ACCEPTABLE_STATES,
                new BargainPassportMatcher(searchFieldNameIds, uncValue)
        );
    }


    /**
     * Looks up the document definition by type, then the field by name within it.
     */
    private ContentField getContentField(String docType, String fieldName) {
        return ContentConverter.getDocDef(docType).getField(fieldName);
    }

    /**
     * Matches when any row of the list field, with the chosen columns joined by "/", equals
     * uncValue exactly; e.g. columns "11", "22" and "33" join to "11/22/33".
     */
    static class UncInListWithConcatenateMatcher implements IMatcher {

        private final int listFieldIndex;
        private final String uncValue;
        private final List<Integer> fieldIndexes;

        UncInListWithConcatenateMatcher(int listFieldIndex, List<Integer> fieldIndexes, String uncValue) {
            this.listFieldIndex = listFieldIndex;
            this.fieldIndexes = fieldIndexes;
            this.uncValue = uncValue;
        }

        @Override
        public boolean match(Object obj) {

            Object[] docValues = (Object[]) obj;
            // No length check here, unlike UncInListOneFieldMatcher, so the list field must be
            // present in every scanned document.
            Object[] listFieldValues = (Object[]) docValues[listFieldIndex];
            for (Object value: listFieldValues) {
                Object[] innerFieldValues = (Object[]) value;
                String uncVal = fieldIndexes.stream().map(i -> (String) innerFieldValues[i]).collect(Collectors.joining("/"));
                if (uncVal.equals(uncValue)) {
                    return true;
                }
            }
            return false;
        }

    }


    static class UncInListOneFieldMatcher implements IMatcher {

        private final int listFieldIndex;
        private final String uncValue;
        private final int uncFieldIndex;

        UncInListOneFieldMatcher(int listFieldIndex, int uncFieldIndex, String uncValue) {
            this.listFieldIndex = listFieldIndex;
            this.uncFieldIndex = uncFieldIndex;
            this.uncValue = uncValue;
        }

        @Override
        public boolean match(Object obj) {

            Object[] docValues = (Object[]) obj;

            // A document whose value array is too short to hold the list field simply does not
            // match.
            if (docValues.length > listFieldIndex) {

                Object[] listFieldValues = (Object[]) docValues[listFieldIndex];
                for (Object value: listFieldValues) {
                    Object[] innerFieldValues = (Object[]) value;
                    // uncValue is on the left of equals, so a null cell gives no match instead of
                    // an exception.
                    if (uncValue.equals(innerFieldValues[uncFieldIndex])) {
                        return true;
                    }
                }

            }
            return false;
        }

    }


    static class UncInOneFieldMatcher implements IMatcher {
        private final String uncValue;
        private final int uncFieldIndex;

        UncInOneFieldMatcher(int uncFieldIndex, String uncValue) {
            this.uncFieldIndex = uncFieldIndex;
            this.uncValue = uncValue;
        }

        @Override
        public boolean match(Object obj) {
            Object[] docValues = (Object[]) obj;
            // uncValue is on the left of equals, so a null field value simply does not match.
            return uncValue.equals(docValues[uncFieldIndex]);
        }
    }

    /**
     * Like UncInListWithConcatenateMatcher, but it joins top-level document fields with "/"
     * instead of list-row columns, in fieldIndexes order.
     */
    static class BargainPassportMatcher implements IMatcher {
        private final List<Integer> fieldIndexes;
        private final String uncValue;

        BargainPassportMatcher(List<Integer> fieldIndexes, String uncValue) {
            this.fieldIndexes = fieldIndexes;
            this.uncValue = uncValue;
        }

        @Override
        public boolean match(Object obj) {

            Object[] docValues = (Object[]) obj;
            String uncVal = fieldIndexes.stream().map(i -> (String) docValues[i]).collect(Collectors.joining("/"));
            return uncVal.equals(uncValue);
        }
    }

    /**
     * One related document as placed in the response: external id, date, number, type with its
     * first four characters removed, and status.
     */
    static class CurmRelatedDocument {
        private String docId;
        private Date dateDoc;
        private Long numDoc;
        private String docType;
        private Integer statusDoc;

        CurmRelatedDocument(String docId, Date dateDoc, Long numDoc, String docType, Integer statusDoc) {
            this.docId = docId;
            this.dateDoc = dateDoc;
            this.numDoc = numDoc;
            this.docType = docType;
            this.statusDoc = statusDoc;
        }
    }


}

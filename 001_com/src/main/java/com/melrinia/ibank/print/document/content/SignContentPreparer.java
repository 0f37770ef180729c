/*
 * Builds the signature parameters for a print form from the signer records in the document
 * history. Only records that have a key id, a signing action code and a subject type other than 5
 * are kept. Each kept record becomes a map of name, position, formatted time and key id, and up to
 * three names can also go into the GROUP_n fields. After the loop the method sets
 * PRINT_THIRD_SIGN. When there are more signers than the form has signature slots, it adds the
 * full list with a title that getTitle builds from the document type.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, and the date formatter lives only inside one prepareContent call, so no state
 * carries over between calls.
 */
public class SignContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service,
                                     InfExportDocument document) {
        // Returns true with no condition, so prepareContent runs for every document given to this
        // preparer.
        return true;
    }

    @Override
    public void prepareContent(IExportService service,
                               InfExportDocument document,
                               Map<String, Object> params) {
        // History and signers are used without null checks, so the document must carry a history
        // with a non-null signers list.
        InfHistory history = document.getHistory();
        List<InfHistoryRecord> signers = history.getSigners();
        // With no signers nothing is written to params, not even PRINT_THIRD_SIGN.
        if (!signers.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            // Next free GROUP_n slot. It grows only when a slot is filled, so at most GROUP_1 to
            // GROUP_3 are set, in record order.
            int iGroup = 1;
            for (final InfHistoryRecord signer : signers) {
                final int actionCode = signer.getActionCode();
                final String keyId = signer.getKeyId();
                final String subjectName = Util.defaultString(signer.getSubjectName());
                final int subjectType = signer.getSubjectType();
                // subject type 5 is skipped, only type 0 fills the GROUP_n fields
                if (keyId != null
                        && InfExportDocument.SIGN_ACTION_TYPE.contains(actionCode)
                        && subjectType != 5) {
                    // Print settings are loaded again for each kept record. For example, with four
                    // type-0 signers, GROUP_1 to GROUP_3 get the first three names and the fourth
                    // signer still goes into the list.
                    if (service.loadPrintSettings().isEcpOwnerInfo() && iGroup<=3
                            && subjectType == 0) {
                        params.put("GROUP_" + iGroup++, subjectName);
                    }
                    // Every kept signer goes into the list, whether or not it got a GROUP_n slot.
                    final Map<String, Object> signer_info = new HashMap<String, Object>();
                    signer_info.put("SIGNER_NAME", subjectName);
                    signer_info.put("POSITION", signer.getSubjectPosition());
                    // Formatted as a two-digit day and month, a four-digit year and 24-hour hours
                    // and minutes.
                    signer_info.put("TIMESTAMP", dateFormat.format(signer.getActionTime()));
                    signer_info.put("KEY_ID", keyId);
                    list.add(signer_info);
                }
            }
            final boolean withThirdSign = document.isPrintThirdSignNeeded(service);
            params.put("PRINT_THIRD_SIGN", withThirdSign);
            // The list is printed only when signers outnumber the signature slots: more than 3
            // with the third sign, more than 2 without. For example, 3 signers and no third sign
            // gives 3 > 2, so the list is added if the signers-list setting is on.
            if (list.size() > (withThirdSign ? 3 : 2) && service.loadPrintSettings().isSignersList()) {
                params.put("SIGNERS_LIST", list);
                params.put("SIGNERS_TITLE", getTitle(document));
            }
        }
    }

    private String getTitle(InfExportDocument document) {
        String title;
        switch (document.getType()) {
        // The two passport types read their contract number from differently named fields,
        // NUM_CONTRACT and CONTRACT_NUM.
        case "doc/bargain_passport_contract":
            title = "паспорт сделки. Контракт N " + document.get("NUM_CONTRACT");
            break;
        case "doc/bargain_passport_credit":
            title = "паспорт сделки. Кредитный договор N " + document.get("CONTRACT_NUM");
            break;
        // Inquiry types add only a date, never a number.
        case "doc/inquiry":
        case "doc/inquiry_voucher_docs":
            title = "документ";
            final InfDocumentMeta meta = document.getMeta();
            // Field names are resolved through the document meta, so the DATE role maps to
            // whatever field this document type uses.
            if (meta.hasFieldNameByMeta("DATE")) {
                final String date = document.getValueByName(meta.getFieldNameByMeta("DATE"));
                if (!Util.isEmpty(date)) {
                    title += " от " + date;
                }
            }
            break;
        // Other types append the number and then the date, each only when the meta maps it and the
        // value is not empty. For example, number 15 gives "документ N 15 от <date>".
        default:
            title = "документ";
            final InfDocumentMeta docMeta = document.getMeta();
            if (docMeta.hasFieldNameByMeta("NUMBER")) {
                final String number = document.getValueByName(docMeta.getFieldNameByMeta("NUMBER"));
                if (!Util.isEmpty(number)) {
                    title += " N " + number;
                }
            }
            if (docMeta.hasFieldNameByMeta("DATE")) {
                final String date = document.getValueByName(docMeta.getFieldNameByMeta("DATE"));
                if (!Util.isEmpty(date)) {
                    title += " от " + date;
                }
            }

        }
        return title;
    }
}

/*
 * Turns the signer records of a document's history into template context entries for the signature
 * block. Records with action code 1 or 47 that have a key id and are not from a bank employee
 * count as client signatures. The first three of these get numbered entries, and every one of them
 * goes into a list. Every other record overwrites the unnumbered signer and key entries, so the
 * last of them in the list decides their values. The full list and a title are added only when
 * there are more client signatures than the numbered slots the form prints.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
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

/** Подготавливает данные о подписях под документом.
 */
public class SignContentPreparer implements IBankDataContentPreparer
{
    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document)
    {
        return true;
    }
    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context)
    {
        InfHistory hist = document.getHistory();
        List<InfHistoryRecord> signers;
        // Nothing is written to the context when there are no signers, so the template sees none
        // of these keys.
        if( !(signers = hist.getSigners()).isEmpty() )
        {
            List<Map> signerInfoList = new ArrayList<Map>();
            // Makes SIGN_TYPE come from the first record whose action code is neither 31 nor 19;
            // later records do not replace it.
            boolean signTypeSet = false;
            SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
            // One-based number of the next client signature. It keeps growing past 3 so that the
            // list below still counts every signature.
            int sn = 1;
            for(InfHistoryRecord history: signers)
            {
                int actionCode = history.getActionCode();
                if (!signTypeSet && actionCode != 31 && actionCode != 19)
                {
                    context.put( "SIGN_TYPE", history.getActionTypeWithSignName() );
                    signTypeSet = true;
                }
                String keyId = history.getKeyId();
                String signerName = Util.defaultString( history.getSubjectName() );
                // The client-signature branch: code 1 or 47, a key present, and a subject that is
                // not a bank employee.
                if ((1 == actionCode || 47 == actionCode) && keyId != null && !service.isBankEmployer( history.getSubjectType() ) )
                {
                    context.put("TYPE", "EDS");
                    // Only slots 1 to 3 get numbered keys. A fourth signer is kept only in the
                    // list.
                    if(sn <= 3)
                    {
                        context.put("SIGNER_NAME_" + sn, signerName);

                        context.put("GROUP_" + sn, signerName);

                        context.put("KEY_" + sn, keyId);

                        // keyId must be numeric text here, because it is parsed as a long before
                        // the lookup.
                        KeyInfo ki = service.getKeyInfo(Long.parseLong(keyId), history.getSubjectType());
                        if (ki != null)
                        {
                            context.put("VALIDITY_FROM_" + sn, TimeFormater.format(ki.getBeginDate()));
                            context.put("VALIDITY_TO_" + sn, TimeFormater.format(ki.getEndDate()));
                        }
                    }
                    sn++;
                    Map<String, String> signer = new HashMap<String, String>();
                    signer.put("SIGNER_NAME", signerName);
                    signer.put("POSITION", history.getSubjectPosition() );
                    signer.put("TIMESTAMP", df.format( history.getActionTime() ));
                    signer.put("KEY_ID", keyId);
                    // Each list row holds the name, position, action time formatted as
                    // day.month.year hour:minute, and key id.
                    signerInfoList.add(signer);
                }
                else
                {
                    context.put("SIGNER_NAME", signerName);
                    if (keyId != null)
                    {
                        context.put("KEY", keyId);
                        if (service.isBankEmployer( history.getSubjectType() ))
                        {
                            KeyInfo keyInfo = service.getKeyInfo(Long.parseLong(keyId), history.getSubjectType());
                            if (keyInfo != null)
                            {
                                // These are the same VALIDITY_*_1 keys that the first client
                                // signature fills, so whichever record comes later in the signer
                                // list sets their values.
                                context.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
                                context.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
                            }
                        }
                    }
                    else
                    {
                        // With no key, empty strings are written so the template gets blank
                        // fields, not the values of an earlier record.
                        context.put("KEY", "");
                        context.put("VALIDITY_FROM_1", "");
                        context.put("VALIDITY_TO_1", "");
                    }
                }
            }

            boolean printThirdSignNeeded = service.isPrintThirdSignNeeded( document );
            context.put( "PRINT_THIRD_SIGN", printThirdSignNeeded );
            // The list is shown only when it exceeds the printed slots. For example, 4 client
            // signatures give 4 > 2, or 4 > 3 with the third slot, so the list is added. 3
            // signatures with the third slot give 3 > 3, which is false, so no list is added.
            if( signerInfoList.size() > (printThirdSignNeeded ? 3 : 2) )
            {
                context.put("SIGNERS_LIST", signerInfoList);
                context.put("SIGNERS_TITLE", getTitle( document ));
            }
        }
    }

    /**
     * Builds the caption for the signer list from the document type and values found through the
     * document meta.
     */
    private String getTitle( InfExportDocument doc )
    {
        switch( doc.getType() )
        {
            case "doc/inquiry":
            case "doc/inquiry_voucher_docs":
                String title = "документ";
                InfDocumentMeta meta = doc.getMeta();
                // The date is appended only when the meta maps DATE to a field and that field's
                // value is not empty.
                if( meta.hasFieldNameByMeta( "DATE" ) &&
                	!Util.isEmpty( doc.getValueByName( meta.getFieldNameByMeta( "DATE" ) ) ) )
                {
                	title += " от " + doc.getValueByName(meta.getFieldNameByMeta("DATE"));
                }
                return title;
            case "doc/bargain_passport_contract":
                return "паспорт сделки. Контракт N " + doc.get( "NUM_CONTRACT" );
            case "doc/bargain_passport_credit":
                return "паспорт сделки. Кредитный договор N " + doc.get( "CONTRACT_NUM" );
            // For other types, number and date are each added only when present. For example,
            // number 15 and no date gives "документ N 15".
            default:
            {
                String pct = "документ";
                InfDocumentMeta dm = doc.getMeta();
                if( dm.hasFieldNameByMeta( "NUMBER" ) &&
                    !Util.isEmpty( doc.getValueByName( dm.getFieldNameByMeta( "NUMBER" ) ) ) )
                {
                    pct += " N " + doc.getValueByName( dm.getFieldNameByMeta( "NUMBER" ) );
                }
                if( dm.hasFieldNameByMeta( "DATE" ) &&
                    !Util.isEmpty( doc.getValueByName( dm.getFieldNameByMeta( "DATE" ) ) ) )
                {
                    pct += " от " + doc.getValueByName( dm.getFieldNameByMeta( "DATE" ) );
                }
                return pct;
            }
        }
    }
}

/*
 * Writes a letter as Cp1251-encoded key=value lines, each ended by CRLF. It starts with a
 * Content-Type line and an empty line, then the document fields in a fixed order, with branch and
 * mailbox names taken from LetterExportInfo rather than the content map. It ends with one
 * ATTACHMENTS.<n> line per attachment name. Any exception, including an encoding or stream
 * failure, is rethrown as a RuntimeException, and lines already written stay in the stream. The
 * stream is neither flushed nor closed here.
 */
package com.melrinia.ibank.export.machine.letters;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class IBank2LetterExporter {

    private OutputStream outputStream;
    private LetterExportInfo exportInfo;

    public IBank2LetterExporter(LetterExportInfo exportInfo, OutputStream outputStream){
        this.exportInfo = exportInfo;
        this.outputStream = outputStream;
    }

    public void export(){
        final String CORRECT_ENCODING = "Cp1251";
        try {
            writeKeyValue("Content-Type","doc/letter");
            outputStream.write("\r\n".getBytes(CORRECT_ENCODING));
            Map<String, String> documentContent = exportInfo.getDocumentContent();
            writeKeyValue(LetterExportFields.DATE_DOC, documentContent.get(LetterExportFields.DATE_DOC));
            writeKeyValue(LetterExportFields.NUM_DOC, documentContent.get(LetterExportFields.NUM_DOC));
            writeKeyValue(LetterExportFields.REF, documentContent.get(LetterExportFields.REF));
            writeKeyValue(LetterExportFields.SENDER, documentContent.get(LetterExportFields.SENDER));
            writeKeyValue(LetterExportFields.RECIPIENT, documentContent.get(LetterExportFields.RECIPIENT));
            writeKeyValue(LetterExportFields.BRANCH_NAME, exportInfo.getBranchName());
            writeKeyValue(LetterExportFields.MAILBOX_NAME, exportInfo.getMailBoxName());
            writeKeyValue(LetterExportFields.SUBJ_LETTER, documentContent.get(LetterExportFields.SUBJ_LETTER));
            writeKeyValue(LetterExportFields.LETTER_BODY, documentContent.get(LetterExportFields.LETTER_BODY));
            writeKeyValue(LetterExportFields.CLN_ACCOUNT, documentContent.get(LetterExportFields.CLN_ACCOUNT));
            writeKeyValue(LetterExportFields.FORMAT, documentContent.get(LetterExportFields.FORMAT));
            List<String> attachFileNameList = exportInfo.getAttachFileNameList();
            // A null list writes no attachment lines. Numbering starts at 0 and rises by one per
            // name, so two names give ATTACHMENTS.0 and ATTACHMENTS.1.
            if (attachFileNameList != null){
                int i = 0;
                for (String fileName : attachFileNameList){
                    writeKeyValue("ATTACHMENTS." + i++, fileName);
                }
            }

        } catch (Exception e){
            throw new RuntimeException("Ошибка при экспорте письма", e);
        }
    }

    private void writeKeyValue(String key, String value) throws IOException {
        final String CORRECT_ENCODING = "Cp1251";
        // Only the value goes through trimToEmpty; the key is written as given, followed by "="
        // and then the CRLF.
        outputStream.write((key + "=" + MachineExportUtils.trimToEmpty(value)).getBytes(CORRECT_ENCODING));
        outputStream.write("\r\n".getBytes(CORRECT_ENCODING));
    }
}

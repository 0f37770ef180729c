/*
 * In the prepare-content phase, resolves MAILBOX_ID from the mailbox name and recipient group
 * through the letter source, and sets IMPORTANCE to "1" and FORMAT to "0" on every letter.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.imp.core.utils.ImportUtils;

@Bean
public class LetterContentPrepareHandler {

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document,
                               @Inject ILetterSource letterSource) {

        String mailBoxName = document.get("MAILBOX_NAME");
        String groupName = document.get("RECIPIENT");
        String mailBoxId = null;
        if (!ImportUtils.isEmpty(mailBoxName) &&
                !ImportUtils.isEmpty(groupName)) {
            mailBoxId = letterSource.getMailboxIdByMailboxName(mailBoxName, groupName);
        }

        // Written even when null, so a missing name or group replaces any imported MAILBOX_ID with
        // null.
        document.put("MAILBOX_ID", mailBoxId);

        document.put("IMPORTANCE", "1");
        document.put("FORMAT", "0");
    }
}

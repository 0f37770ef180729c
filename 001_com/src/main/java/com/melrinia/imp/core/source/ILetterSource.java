/*
 * Resolves a mailbox id from a mailbox name and a recipient.
 */
package com.melrinia.imp.core.source;

public interface ILetterSource {

    String getMailboxIdByMailboxName(String mailboxName, String recipient);
}

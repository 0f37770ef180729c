/*
 * Saves the recipient list of one document by handing the request's values to a new
 * DocumentRecipientsSaver along with this command's DAO.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.sinker.DocumentRecipientsSaver;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;

import java.util.List;

public class SaveRecipientsCommand implements ICommand {
    private final IVelnovioDao clientDao;

    public SaveRecipientsCommand(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(CommandRequest request, List<CommandResponse> previous) throws Exception {
        List recipientsList         =     request.getRequiredValue("recipients", List.class, previous);
        // The id arrives as a string and is parsed; a non-numeric value throws
        // NumberFormatException before any recipient is saved. The list is passed on untyped.
        Long   oidDocument          =  Long.parseLong(request.getRequiredValue("id", String.class, previous));

        new DocumentRecipientsSaver().saveRecipients(oidDocument, recipientsList, clientDao);
        return new CommandResponse(request);

    }
}

/*
 * Attaches a signature to a stored document and reports the document's state afterwards. The
 * request gives the type, id, hex-encoded signature and timestamp; the signer id comes from the
 * current signing session. After DocumentSigner runs, the document is loaded again so the response
 * reflects its values after signing.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.sinker.DocumentSigner;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;
import com.melrinia.util.Utils;

import java.util.HashMap;
import java.util.List;

public class SignDocumentCommand implements ICommand {
    private final IVelnovioDao clientDao;

    public SignDocumentCommand(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(CommandRequest request, List<CommandResponse> previous) throws Exception {
        String docType = request.getRequiredValue("docType", String.class, previous);
        Long    oidDocument           = Long.parseLong(request.getRequiredValue("id", String.class, previous));
        byte[] signed                = Utils.hexToBytes(request.getRequiredValue("signature", String.class, previous));
        String    timeStamp      = request.getRequiredValue("timestamp", String.class, previous);
        // The uid is the id of the key held by the session from
        // SignerSessionManager.getSignSession(), not a request value.
        String uid = String.valueOf(SignerSessionManager.getSignSession().getKeyInfo().getId());
        DocumentSigner sgn = new DocumentSigner();
        sgn.signDocument(clientDao, oidDocument, docType, new HashMap<>(), timeStamp,
                signed, uid);


        // Loaded after signing, so the version, status and SGS attribute returned below are the
        // stored values once the signature is applied; the id is sent back as the document's oid.
        PersistentDocument doc = (PersistentDocument) clientDao.load(oidDocument.longValue());

        CommandResponse response = new CommandResponse(request);
        response.setValue("docType", docType);
        response.setValue("id", doc.oid);
        response.setValue("version", String.valueOf(doc.getVersion()));
        response.setValue("statusCode", String.valueOf(doc.getStatus()));
        response.setValue("signers", doc.getAttribule("SGS"));

        return response;
    }
}

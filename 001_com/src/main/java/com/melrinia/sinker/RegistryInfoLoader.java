/*
 * Builds the client and key registration form data: every iBankBIC row becomes a Content with BIC,
 * NAME and BRANCH_ID, the rows go under "banks" next to the "cryptoTypes" property value, and the
 * map is returned as an "object" response.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Данные для формы регистрации клиента и нового ключа (REGISTRY_INFO) из iBank.odb: банки, в
 * которых можно зарегистрироваться ("banks": BIC, NAME, BRANCH_ID), и допустимые для регистрации
 * типы криптографии ("cryptoTypes", свойство registry.company.crypto.type; пусто - все).
 */
public class RegistryInfoLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        // The DAO comes from the request parameters under "$ibank_dao"; no connection is opened
        // here.
        IVelnovioDao ibankDao = (IVelnovioDao) request.param.get("$ibank_dao");
        try {
            List<Content> banks = new ArrayList<>();
            for (iBankBIC bank : ibankDao.list(iBankBIC.class)) {
                Content row = new Content();
                row.put("BIC", bank.bic);
                row.put("NAME", bank.name);
                row.put("BRANCH_ID", bank.branchId);
                banks.add(row);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("banks", banks);
            result.put("cryptoTypes", SystemProperties.load("registry.company.crypto.type", ""));
            return new Response(request.uid, result, "object");
        } catch (px e) {
            // The same message key is logged with the cause and then thrown with code 4, so the
            // page gets the text while the log keeps the stack.
            Handler.writeLog("RegistryInfoLoader: " + Messages.get("CanNotLoadRegistryInfo"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadRegistryInfo"), e);
        }
    }

    /**
     * Returns true, so by the RequestHandler contract this handler may run while synchronization
     * is going on.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}

/*
 * Answers bank lookups against the ibank DAO. With a non-blank BIC, invoke returns one bank from
 * the BIC directory as an object. Otherwise it lists every BankBranchInfo as rows under the header
 * CT Banks. px storage errors from either path are logged and rethrown as a code-4
 * SinkerException.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Банки (GET_BANK) из iBank.odb. С параметром BIC - банк из справочника БИК: ID, BIC, NAME, ACCOUNT,
 * CITY, REGN, STATE. Без него - филиалы банка, обслуживающие клиента: ID (идентификатор филиала),
 * BIC, NAME, SHORT_NAME, ENG_NAME.
 */
public class BanksLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        // Reads the ibank database, while the other loaders shown use the client database.
        IVelnovioDao ibankDao = (IVelnovioDao) request.param.get("$ibank_dao");
        // trimToNull turns a blank BIC into null, so the request falls back to the branch list.
        String bic = StringUtils.trimToNull(request.param.getProperty("BIC"));
        try {
            if (bic != null)
                return new Response(request.uid, getBank(ibankDao, bic), "object");
            return new Response(request.uid, getBranches(ibankDao), "list");
        } catch (px e) {
            // The failure is logged with its cause and is also attached to the exception thrown
            // next.
            Handler.writeLog("BanksLoader: " + Messages.get("CanNotLoadBanks"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadBanks"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private Content getBank(IVelnovioDao ibankDao, String bic) throws px, SinkerException {
        // A null result becomes a code-4 BankNotFound error that names the requested BIC.
        RussianSWIFTInfo info = ibankDao.loadRussianSwiftInfo(bic);
        if (info == null)
            throw new SinkerException(4, Messages.get("BankNotFound", bic));
        Content content = new Content();
        // ID is the directory record's oid, not the BIC.
        content.put("ID", info.oid);
        content.put("BIC", info.bic);
        content.put("NAME", info.name);
        content.put("ACCOUNT", info.account);
        content.put("CITY", info.city);
        content.put("REGN", info.regn);
        content.put("STATE", info.zState);
        return content;
    }

    private ListResponse<Content> getBranches(IVelnovioDao ibankDao) throws px {
        List<Content> rows = new ArrayList<>();
        for (BankBranchInfo branch : ibankDao.list(BankBranchInfo.class)) {
            Content row = new Content();
            // In branch rows, ID is the branch identifier rather than a record oid.
            row.put("ID", branch.branchId);
            row.put("BIC", branch.bik);
            row.put("NAME", branch.name);
            row.put("SHORT_NAME", branch.shortName);
            row.put("ENG_NAME", branch.engName);
            rows.add(row);
        }
        // This builds the same response shape as BudgetExpenseListLoader.toListResponse, but with
        // CT fixed to Banks. When there are no branches the content is an empty list.
        Map<String, String> header = new HashMap<>();
        header.put("CT", "Banks");
        ListResponse<Content> response = new ListResponse<>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(rows);
        return response;
    }
}

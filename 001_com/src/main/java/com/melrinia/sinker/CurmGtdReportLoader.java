/*
 * Lists customs declarations together with the contract numbers they belong to, optionally only
 * those of one UNC. invoke reads all CurmGtd records, filters and sorts them, and turns each into
 * a GTD/UNC row. The header echoes UNC only when it was given.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Отчет по ГТД валютного контроля (GET_CURM_GTD_REPORT): ГТД и уникальные номера контрактов (УНК),
 * к которым они относятся, по УНК и номеру ГТД. Необязательный параметр UNC - только ГТД этого
 * контракта. Строки: GTD, UNC.
 */
public class CurmGtdReportLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
        String unc = StringUtils.trimToNull(request.param.getProperty("UNC"));
        List<CurmGtd> gtds = new ArrayList<CurmGtd>();
        try {
            for (CurmGtd gtd : dao.list(CurmGtd.class)) {
                // The trimmed parameter must equal the record's unc exactly.
                if (unc == null || unc.equals(gtd.unc))
                    gtds.add(gtd);
            }
        } catch (RuntimeException e) {
            throw BudgetExpenseListLoader.error(null, "CanNotGetCurmGtdReport", e);
        }
        // Records are sorted by UNC and then by GTD text, so the declarations of one contract end
        // up together and in number order.
        gtds.sort(Comparator.comparing((CurmGtd g) -> StringUtils.defaultString(g.unc))
                .thenComparing(g -> StringUtils.defaultString(g.gtd)));
        List<Content> rows = new ArrayList<Content>();
        for (CurmGtd gtd : gtds) {
            Content row = new Content();
            row.put("GTD", gtd.gtd);
            row.put("UNC", gtd.unc);
            rows.add(row);
        }
        Map<String, String> header = new HashMap<String, String>();
        // Without a UNC filter the header stays empty rather than holding an empty value.
        if (unc != null)
            header.put("UNC", unc);
        return new Response(request.uid, BudgetExpenseListLoader.toListResponse("curm_gtd_report", rows, header), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}

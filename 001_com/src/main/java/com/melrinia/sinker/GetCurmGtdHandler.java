/*
 * Answers two read-only GTD queries chosen by "action": whether any CurmGtd record exists, and a
 * map from the requested GTD values to their UNC. A missing action or missing gtds list raises
 * SinkerException code 4, and any other action raises InvalidParam.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GetCurmGtdHandler implements RequestHandler {
    public Response invoke(Request r) throws Exception {

        IVelnovioDao dao = (IVelnovioDao) r.param.get("$client_dao");

        Map data = (Map) r.data;

        String action = (String) data.get("action");
        if (StringUtils.isEmpty(action)) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "action"));
        }

        switch (action) {
            case "is_exist_curmgtd":
                return new Response(r.uid, isExistCurmGtd(dao), "object");
            case "get_gtd_to_unc_map":
                return new Response(r.uid, getGtdToUncMap(dao, getGtdsParam(data)), "object");
            default:
                throw new SinkerException(4, Messages.get("InvalidParam", "action", action));
        }


    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    private boolean isExistCurmGtd(IVelnovioDao dao) throws px {
        // Counts all CurmGtd records; any non-zero count means true.
        if (dao.count(CurmGtd.class) != 0)
            return true;
        return false;
    }

    private Map<String, String> getGtdToUncMap(IVelnovioDao dao, List<String> gtds) throws px {
        // GTDs with no stored record are absent from the map. Collectors.toMap throws if two
        // records share a gtd or if a unc is null.
        return dao.listCurmGtd(gtds).stream().collect(Collectors.toMap(gtd -> gtd.gtd, gtd -> gtd.unc));

    }


    private List<String> getGtdsParam(Map<String, Object> m) throws SinkerException {

        // An unchecked cast: the elements are not checked to be Strings. A null or empty list is
        // rejected.
        List<String> gtds = (List<String>) m.get("gtds");
        if (gtds == null || gtds.isEmpty()) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "gtds"));
        }
        return gtds;

    }

}

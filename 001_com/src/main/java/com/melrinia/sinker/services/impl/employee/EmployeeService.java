/*
 * Serves REST GET requests under /employees that read the client's employees through the DAO
 * injected as "client_dao". Each handler builds a new EmployeeServiceHelper around that DAO, so
 * requests share no state, and it passes values to the injected ServiceLogger to fill the
 * placeholders of its @ServiceMessage templates. The list endpoint returns only employees whose
 * status is "ACTIVE". The idCard endpoint returns identity document details for one employee id
 * taken from the path.
 */
package com.melrinia.sinker.services.impl.employee;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.employee.model.EmployeeInfo;
import com.melrinia.sinker.services.impl.employee.model.ExtendedEmployeeInfo;
import com.melrinia.sinker.services.impl.employee.model.IdCardInfo;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.List;

/**
 * Реализация обработки запросов по сотрудникам клиента
 *
 */
@Path("/employees")
public class EmployeeService implements IService {

    /**
     * Bound to the class path itself, so a GET on /employees reaches this handler without any
     * extra segment.
     */
    @GET
    @ServiceMessage(
            message = "Получение сотрудников юр. лица",
            result = "[количество записей={0}]"
    )
    public List<EmployeeInfo> getClientEmployees(
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger
    ) throws SinkerException {
        // The helper holds nothing but the DAO reference, so building one per request carries no
        // state from one call to the next.
        EmployeeServiceHelper helper = new EmployeeServiceHelper(clientDao);

        List<EmployeeInfo> result = helper.getActiveEmployeesInfo();

        // The count fills {0} of the result template; for example, three active employees out of
        // five give "[количество записей=3]".
        logger.result(result.size());

        return result;
    }

    @GET
    @Path("/extendedInfo")
    @ServiceMessage(
            message = "Получение расширенной информации о сотрудниках юр. лица",
            result = "[количество записей={0}]"
    )
    public List<ExtendedEmployeeInfo> getExtendedEmployeesInfo(
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger
    ) throws SinkerException {

        throw new Error("Service getExtendedEmployeesInfo not implemented yet");
    }

    @GET
    @Path("/{id}/idCard")
    @ServiceMessage(
            message = "Получение информации о документе, удостоверяющем личность сотрудника",
            params = "[идентификатор сотрудника = {0}]"
    )
    public IdCardInfo getIdCardInfo(
            @Context("client_dao") IVelnovioDao clientDao,
            @Context ServiceLogger logger,
            @NotNull(message = "Идентификатор сотрудника должен быть задан") @PathParam("id") Long employeeId
    ) throws px {
        // The id is logged before the lookup and fills {0} of the params template.
        logger.params(employeeId);
        EmployeeServiceHelper helper = new EmployeeServiceHelper(clientDao);

        // The Long is unboxed into the helper's long parameter; the result can be null when
        // neither the employee record nor any certificate key holds document data.
        return helper.getActualIdCardInfo(employeeId);
    }
}

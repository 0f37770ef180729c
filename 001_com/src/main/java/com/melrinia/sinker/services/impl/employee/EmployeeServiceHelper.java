/*
 * Loads employee data through the client DAO and turns it into response models for
 * EmployeeService. getActiveEmployeesInfo keeps only employees with status "ACTIVE" and turns any
 * failure into a SinkerException. getActualIdCardInfo takes the identity document from the
 * employee record when that record has a document type; otherwise it falls back to the first key
 * of type CERTIFICATE_KEY_TYPE loaded for the same employee id. The helper keeps only the DAO
 * reference given to its constructor.
 */
package com.melrinia.sinker.services.impl.employee;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.employee.model.EmployeeInfo;
import com.melrinia.sinker.services.impl.employee.model.IdCardInfo;
import com.melrinia.sinker.util.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class EmployeeServiceHelper {

    /**
     * Key type passed to loadKeys in the fallback step of getActualIdCardInfo.
     */
    private static final String CERTIFICATE_KEY_TYPE = "2";
    /**
     * Интерфейс работы с БД заказчика
     */
    private final IVelnovioDao clientDao;

    /**
     * Package-private, so only classes in this package, such as EmployeeService, can create a
     * helper.
     */
    EmployeeServiceHelper(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    List<EmployeeInfo> getActiveEmployeesInfo() throws SinkerException {
        try {
            List<ClientEmployee> employees = clientDao.listClientEmployees();

            // Writing "ACTIVE".equals(e.status) drops employees with a null status instead of
            // throwing. The match is case-sensitive, so "active" is dropped as well. Survivors
            // keep the order in which the DAO listed them.
            return employees
                    .stream()
                    .filter(e -> "ACTIVE".equals(e.status))
                    .map(EmployeeInfo::new)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any exception from the DAO call or from the stream, including one thrown while
            // building an EmployeeInfo, is reported as SinkerException code 4 with this message.
            throw new SinkerException(
                    4,
                    "Произошла ошибка во время загрузки сотрудников клиента"
            );
        }
    }

    public IdCardInfo getActualIdCardInfo(long employeeId) throws px {
        ClientEmployee employee = clientDao.loadClientEmployee(employeeId);

        //первым делом ищем ДУЛ в анкете сотрудника
        if (StringUtils.isNotEmpty(employee.z0IdCardType)) {
            // Only the type decides this branch: a record with a type but an empty number still
            // wins over the certificates, and its other fields are copied as they are.
            return new IdCardInfo(
                    employee.z0IdCardType,
                    employee.z0IdCardOther,
                    employee.z0IdCardSerial,
                    employee.z0IdCardNumber,
                    employee.z0IdCardIssueDate,
                    employee.z0IdCardIssuer,
                    employee.z0IdCardCodeSubdivision
            );
        }

        //если в анкете не заполнены данные, берем из сертификатов
        List<KeyInfo> certificates = clientDao.loadKeys(employeeId, CERTIFICATE_KEY_TYPE);

        // With no document type on the record and no keys of this type, the method returns null,
        // and the endpoint passes that back.
        if (certificates.isEmpty()) {
            return null;
        }

        // When there are several keys, whichever the DAO lists first is used, because no ordering
        // is applied here.
        KeyInfo cert = certificates.get(0);

        return new IdCardInfo(
                cert.zzz0IdCardType,
                cert.zzz0IdCardOther,
                cert.zzz0IdCardSerial,
                cert.zzz0IdCardNumber,
                cert.zzz0IdCardIssueDate,
                cert.zzz0IdCardIssuer,
                cert.zzz0IdCardCodeSubdivision
        );
    }
}

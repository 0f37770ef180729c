/*
 * Filter for a budget lookup, holding a BIC, an account number and a date range. The class has
 * only getters, so each field stays null unless the object is populated from outside.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.Date;

/**
 * Отбор бюджетов: по счету (БИК и номер) и по пересечению с периодом; пустые поля не
 * ограничивают.
 */
public class GetBudgetsRequest {
    private String bic;
    private String account;
    private Date bdate;
    private Date edate;

    public String getBic() {
        return bic;
    }

    public String getAccount() {
        return account;
    }

    public Date getBdate() {
        return bdate;
    }

    public Date getEdate() {
        return edate;
    }
}

/*
 * Builds report rows from budget expense list documents selected by a BudgetExtractFilter. list()
 * loads documents through the DAO, restricted to the filter's accounts, and picks the budget items
 * to match against: the leaf items under the filtered code, or that single item. It then passes
 * every row of each document's ITEMS through findExpenseItem and turns each kept row into a
 * Content with one shared ContentBuilder. loadUndefCodeExpenseAmount loads documents without the
 * account restriction and adds up the amounts of rows that findExpenseItem keeps when it has no
 * item list. The nested filter only holds settings, and its status matcher drops deleted documents
 * when no states are given.
 */
package com.melrinia.sinker.budget;

import __.Ff;

import com.melrinia.sinker.BudgetItemUtils;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.velnovio.IMatcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the filter by reference, so setter calls made on it after construction affect later calls
 * to list() and loadUndefCodeExpenseAmount().
 */
public class BudgetExtractReport {
    private IVelnovioDao clientDao;
    private BudgetExtractFilter filter;

    public BudgetExtractReport(IVelnovioDao clientDao, BudgetExtractFilter filter) {
        this.clientDao = clientDao;
        this.filter = filter;
    }

    /**
     * Returns one Content per matching row, so a document contributes as many entries as it has
     * matching rows, and none when it has no match.
     */
    public List<Content> list() throws Ff {
        List documents = this.loadBudgetExpenseLists(true);
        ContentBuilder builder = new ContentBuilder();
        List result = new ArrayList();
        // loadChildrenItems and getBudgetItemInfo return null only when budgetId or budgetCode is
        // unset. In that case findExpenseItem decides before it ever reads this list.
        List budgetItems = this.filter.isLoadForChildren?this.loadChildrenItems():Arrays.asList(new BudgetItemInfo[]{this.getBudgetItemInfo()});
        Iterator documentIterator = documents.iterator();

        nextDocument:
        while(documentIterator.hasNext()) {
            PersistentDocument document = (PersistentDocument)documentIterator.next();
            // The sign number is read from the DAO again for each document and set on the shared
            // builder before that document's rows are built.
            builder.setSignNum(Integer.toString(this.clientDao.getDocSignNum("doc/budget_expense_list")));
            Vector items = new Vector();
            // Expects ITEMS to be an array whose elements are row arrays laid out as
            // findExpenseItem reads them.
            Object[] rows = (Object[])document.getTypedValue("ITEMS");
            int rowCount = rows.length;

            for(int i = 0; i < rowCount; ++i) {
                Object row = rows[i];
                ExpenseItem item = this.findExpenseItem((Object[])((Object[])row), budgetItems);
                if(item != null) {
                    items.addElement(item);
                }
            }

            if(!items.isEmpty()) {
                Iterator itemIterator = items.iterator();

                // This loop exits only through continue nextDocument, after every kept item of the
                // document has been added as a Content.
                while(true) {
                    if(!itemIterator.hasNext()) {
                        continue nextDocument;
                    }

                    ExpenseItem item = (ExpenseItem)itemIterator.next();
                    result.add(builder.make(document, document.oid, item));
                }
            }
        }

        return result;
    }

    /**
     * Returns null unless both budgetId and budgetCode are set. sectionId is passed through even
     * when it is null.
     */
    public BudgetItemInfo getBudgetItemInfo() throws Ff {
        return this.filter.budgetId != null && this.filter.budgetCode != null?BudgetItemUtils.loadBudgetItem(this.clientDao, this.filter.budgetId, this.filter.budgetCode, this.filter.sectionId):null;
    }

    /**
     * With no item list, findExpenseItem keeps rows without a budget id when budgetId is unset,
     * and rows of that budget without a code when only budgetId is set. It keeps nothing when
     * budgetCode is set, so the result is then ZERO, as it is with no documents.
     */
    public BigDecimal loadUndefCodeExpenseAmount() throws Ff {
        BigDecimal total = BigDecimal.ZERO;
        List docs = this.loadBudgetExpenseLists(false);
        Iterator docIterator = docs.iterator();

        while(docIterator.hasNext()) {
            PersistentDocument d = (PersistentDocument)docIterator.next();
            Object[] rows = (Object[])d.getTypedValue("ITEMS");
            int rowCount = rows.length;

            for(int i = 0; i < rowCount; ++i) {
                Object row = rows[i];
                ExpenseItem item = this.findExpenseItem((Object[])((Object[])row), (List)null);
                if(item != null) {
                    total = total.add(item.getAmount());
                }
            }
        }

        return total;
    }

    /**
     * Exactly one of matcher and stateFilter is non-null. Explicit states replace the default
     * filter that excludes deleted documents.
     */
    private List<PersistentDocument> loadBudgetExpenseLists(boolean useAccount) throws Ff {
        BudgetExtractFilter.DefaultStatusFilterMatcher matcher = null;
        Integer[] stateFilter = null;
        if(this.filter.states == null) {
            matcher = new BudgetExtractFilter.DefaultStatusFilterMatcher();
        } else {
            stateFilter = this.filter.getStateFilter();
        }

        ArrayList accParamsList = new ArrayList();
        // accounts and bics are paired by index, so bics must be non-null and at least as long as
        // accounts whenever accounts is set.
        if(useAccount && this.filter.accounts != null) {
            for(int i = 0; i < this.filter.accounts.length; ++i) {
                HashMap accParams = new HashMap();
                accParams.put("account", this.filter.accounts[i]);
                accParams.put("bic", this.filter.bics[i]);
                accParamsList.add(accParams);
            }
        }

        Date bdate = null;
        Date edate = null;
        if(this.filter.bdate != null) {
            // Dates stay null when unset, which leaves that end of the period open in the DAO
            // call.
            bdate = DateUtils.parseDate(this.filter.bdate);
        }

        if(this.filter.edate != null) {
            edate = DateUtils.parseDate(this.filter.edate);
        }

        return this.clientDao.listBudgetExpenseList(matcher, stateFilter, this.filter.operType, bdate, edate, useAccount, accParamsList);
    }

    /**
     * Returns the leaf items among the filtered item and its descendants, or null when budgetId or
     * budgetCode is unset.
     */
    private List<BudgetItemInfo> loadChildrenItems() throws Ff {
        if(this.filter.budgetId != null && this.filter.budgetCode != null) {
            ArrayList result = new ArrayList();
            BudgetItemInfo[] budgetItemInfos = BudgetItemUtils.loadItemAndChildren(this.clientDao, this.filter.budgetId, this.filter.budgetCode, this.filter.sectionId);
            BudgetItemInfo[] infos = budgetItemInfos;
            int count = budgetItemInfos.length;

            for(int i = 0; i < count; ++i) {
                BudgetItemInfo info = infos[i];
                // Items that have children are dropped, so expense rows are matched only against
                // leaf codes.
                if(this.hasNoChildren(info)) {
                    result.add(info);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    // A leaf item has adjacent left/right tree bounds.
    private boolean hasNoChildren(BudgetItemInfo info) {
        // content[12] and content[13] must be Long. For example, bounds 5 and 6 give 1 and the
        // item is a leaf, while bounds 5 and 10 give 5 and the item has children.
        return ((Long)info.content[13]).longValue() - ((Long)info.content[12]).longValue() == 1L;
    }

    /**
     * Row layout read here: [0] code, [1] amount, [3] budget id, [4] budget name, and optionally
     * [6] section id.
     */
    private ExpenseItem findExpenseItem(Object[] row, List<BudgetItemInfo> budgetItems) {
        Long budgetIdObj = (Long)row[3];
        if(this.filter.budgetId == null) {
            // With no budget filter, only rows that carry no budget id are kept.
            return budgetIdObj == null?this.getExpenseItemFromContent(row):null;
        } else if(!this.filter.budgetId.equals(budgetIdObj)) {
            return null;
        } else {
            String code = (String)row[0];
            if(this.filter.budgetCode == null) {
                // When the budget is set but the code is not, only that budget's rows without a
                // code are kept.
                return code == null?this.getExpenseItemFromContent(row):null;
            } else if(budgetItems == null) {
                return null;
            } else {
                Long sectionId = this.filter.sectionId;
                // Rows longer than six elements carry their own section, which overrides the
                // filter's sectionId in the comparison below.
                if(row.length > 6) {
                    sectionId = (Long)row[6];
                }

                Iterator itemIterator = budgetItems.iterator();

                while(itemIterator.hasNext()) {
                    BudgetItemInfo info = (BudgetItemInfo)itemIterator.next();
                    // content[1] and content[14] of each item must be non-null. A row with code
                    // "X" and section 7 matches an item whose content[1] is "X" and content[14] is
                    // 7L. A null section never matches.
                    if(info.content[1].equals(code) && info.content[14].equals(sectionId)) {
                        return this.getExpenseItemFromContent(row);
                    }
                }

                return null;
            }
        }
    }

    /**
     * Copies only the code, amount, budget id and budget name. Slot 2 of the row is not read.
     */
    private ExpenseItem getExpenseItemFromContent(Object[] row) {
        ExpenseItem item = new ExpenseItem();
        item.setCode((String)row[0]);
        item.setAmount((BigDecimal)row[1]);
        item.setBudgetId((Long)row[3]);
        item.setBudgetName((String)row[4]);
        return item;
    }

    /**
     * Holds settings only. The outer class reads the private fields directly, so only setters and
     * getStateFilter are exposed.
     */
    public static class BudgetExtractFilter {
        private String[] accounts;
        private String[] bics;
        private Status[] states;
        private String bdate;
        private String edate;
        private Long budgetId;
        private String budgetCode;
        private boolean isLoadForChildren;
        private String operType;
        private Long sectionId;

        /**
         * Maps each status to its int code in the same order. states must be non-null, which
         * loadBudgetExpenseLists ensures before it calls this.
         */
        public Integer[] getStateFilter() {
            Integer[] result = new Integer[this.states.length];
            int index = 0;
            Status[] statuses = this.states;
            int count = statuses.length;

            for(int i = 0; i < count; ++i) {
                Status status = statuses[i];
                result[index++] = Integer.valueOf(status.intValue());
            }

            return result;
        }

        public void setAccounts(String[] accounts) {
            this.accounts = accounts;
        }

        public void setBics(String[] bics) {
            this.bics = bics;
        }

        public void setStates(Status[] states) {
            this.states = states;
        }

        public void setBdate(String bdate) {
            this.bdate = bdate;
        }

        public void setEdate(String edate) {
            this.edate = edate;
        }

        public void setBudgetId(Long budgetId) {
            this.budgetId = budgetId;
        }

        public void setBudgetCode(String budgetCode) {
            this.budgetCode = budgetCode;
        }

        public void setOperType(String operType) {
            this.operType = operType;
        }

        public void setSectionId(Long sectionId) {
            this.sectionId = sectionId;
        }

        public void setLoadForChildren(boolean isLoadForChildren) {
            this.isLoadForChildren = isLoadForChildren;
        }

        /**
         * Receives Integer status codes and rejects the four deleted statuses listed in the
         * constructor. Every other status passes.
         */
        static class DefaultStatusFilterMatcher implements IMatcher {
            private final List<Status> notNeededStates;

            private DefaultStatusFilterMatcher() {
                this.notNeededStates = Collections.unmodifiableList(Arrays.asList(new Status[]{Status.DELETED, Status.DELETED_AFTER_REJECT, Status.DELETED_LOCAL, Status.DELETED_DRAFT_LOCAL}));
            }

            @Override
            public boolean match(Object value) {
                Integer valueInt = (Integer)value;
                return !this.notNeededStates.contains(Status.valueOf(valueInt.intValue()));
            }
        }
    }
}

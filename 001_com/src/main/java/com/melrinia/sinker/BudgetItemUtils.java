/*
 * Looks up the items of one budget by code and, for the tree queries, walks the nested-set keys
 * within the found item's section. Every method reads the whole list from dao.listBudgetItem and
 * scans it in memory. loadBudgetItem returns the first match. loadItemAndChildren and
 * loadItemAndParents share loadTree, which picks the same first match and then keeps the
 * same-section items whose key range lies inside it or encloses it.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Статьи бюджета. Статьи одного разреза ([14]) образуют дерево вложенных множеств: левый [12] и
 * правый [13] ключи предка охватывают ключи потомков. Код статьи - [1].
 */
public final class BudgetItemUtils {

    private BudgetItemUtils() {
    }

    /**
     * @param sectionId разрез; null - статья с этим кодом в любом разрезе
     * @return статья бюджета с этим кодом или null
     */
    public static BudgetItemInfo loadBudgetItem(IVelnovioDao dao, Long budgetId, String code, Long sectionId) throws px {
        for (BudgetItemInfo item : dao.listBudgetItem(budgetId)) {
            // A null sectionId matches any section, so when a code repeats across sections the
            // first item in DAO list order wins.
            if (code.equals(item.content[1]) && (sectionId == null || sectionId.equals(item.content[14])))
                return item;
        }
        return null;
    }

    /**
     * @return статья и все ее потомки по возрастанию левого ключа; пустой массив, если статьи нет
     */
    public static BudgetItemInfo[] loadItemAndChildren(IVelnovioDao dao, Long budgetId, String code, Long sectionId) throws px {
        return loadTree(dao, budgetId, code, sectionId, true);
    }

    /**
     * @return предки статьи от корня и сама статья; пустой массив, если статьи нет
     */
    public static BudgetItemInfo[] loadItemAndParents(IVelnovioDao dao, Long budgetId, String code, Long sectionId) throws px {
        return loadTree(dao, budgetId, code, sectionId, false);
    }

    /**
     * children selects descendants (range inside the item's [12]..[13]) or ancestors (range
     * enclosing it). The item itself passes both tests because the bounds are inclusive. Example:
     * for item 2..7, item 3..4 is kept as a child and item 1..10 as a parent.
     */
    private static BudgetItemInfo[] loadTree(IVelnovioDao dao, Long budgetId, String code, Long sectionId,
                                             boolean children) throws px {
        List<BudgetItemInfo> items = dao.listBudgetItem(budgetId);
        BudgetItemInfo item = null;
        for (BudgetItemInfo i : items) {
            if (code.equals(i.content[1]) && (sectionId == null || sectionId.equals(i.content[14]))) {
                item = i;
                break;
            }
        }
        List<BudgetItemInfo> result = new ArrayList<BudgetItemInfo>();
        if (item == null)
            return new BudgetItemInfo[0];
        long left = ((Long) item.content[12]).longValue();
        long right = ((Long) item.content[13]).longValue();
        for (BudgetItemInfo i : items) {
            // Keys are only comparable within one section, so items of other sections are skipped
            // even when sectionId was null.
            if (!item.content[14].equals(i.content[14]))
                continue;
            long l = ((Long) i.content[12]).longValue();
            long r = ((Long) i.content[13]).longValue();
            if (children ? l >= left && r <= right : l <= left && r >= right)
                result.add(i);
        }
        // Ascending left key puts every ancestor before its descendants, so the parents list runs
        // from the root down to the item.
        result.sort((a, b) -> ((Long) a.content[12]).compareTo((Long) b.content[12]));
        return result.toArray(new BudgetItemInfo[0]);
    }
}

/*
 * Decides whether a document signs under the payment category, and uses that one decision both to
 * choose how sign settings are fetched and to choose which error text is raised.
 * isPaymentSignCategory reads the sign_category meta value and, for MIXED, decides by sale kind or
 * by whether an account is set. The two list methods then query the DAO either by account and BID
 * attribute or by document type alone.
 */
package com.melrinia.sinker.core.sign;

import __.Ff;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

import java.util.List;

public class SignCategoryUtils {

    /**
     * Выбрасывает исключение с сообщением, зависящим от категории подписи
     * документа
     * 
     * @see SinkerException
     * @param doc
     * @param paymentMessageKey ключ сообщения для платежной категории
     * @param nonPaymentMessageKey ключ сообщения для неплатежной категории
     * @throws SinkerException
     */
    public static void throwCategoryDependentException(PersistentDocument doc,
            String paymentMessageKey, String nonPaymentMessageKey)
            throws SinkerException {

        // Each branch always throws with code 4: the payment text is filled with the account meta
        // value, the other with the document type's description, or "?" when it has none.
        if (isPaymentSignCategory(doc)) {
            String account = doc.getMetaValue("account");
            String msg = Messages.get(paymentMessageKey, account);
            throw new SinkerException(4, msg);
        } else {
            String description = Handler.getDocDefenition(doc.getType())
                    .getStringAttribute("description", "?");
            String msg = Messages.get(nonPaymentMessageKey, description);
            throw new SinkerException(4, msg);
        }
    }

    public static boolean isPaymentSignCategory(PersistentDocument doc) {

        // Upper-casing lets any letter case match a constant name; a value naming no constant
        // makes valueOf throw IllegalArgumentException.
        SignCategory signCategory = SignCategory.valueOf(doc.getMetaValue(
                "sign_category").toUpperCase());

        switch (signCategory) {
        case PAYMENT:
            return true;
        case NON_PAYMENT:
            return false;
        case MIXED:
            switch (doc.getType()) {
            case "doc/currency_purchase":
            case "doc/currency_convert":
                // For these two types only a SALE_KIND of WRITING, in any letter case, means
                // payment; a missing value gives false.
                return "WRITING".equalsIgnoreCase(doc
                        .getStringValue("SALE_KIND"));
            default:
                // При наличии счета подпись относится к платежной категории
                String account = doc.getMetaValue("account");
                if (account == null || account.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            }
        // Reached only for a constant other than the three handled above.
        default:
            throw new IllegalStateException(
                    "Неизвестный тип логики подписи для документов: "
                            + signCategory);
        }
    }

    public static List<DocSignNum> getDocSignCategory(PersistentDocument doc,
            IVelnovioDao dao) throws Ff {
        List<DocSignNum> dsnList;
        // Payment documents are looked up by account and BID with no type, others by type alone,
        // the same split getSignCombination uses.
        if (isPaymentSignCategory(doc)) {
            String bid = doc.getAttribule("BID");
            dsnList = dao.listDocSignNum(doc.getMetaValue("account"), bid, null);
        } else {
            dsnList = dao.listDocSignNum(null, null, doc.getType());
        }
        return dsnList;
    }

    public static List<SignCombination> getSignCombination(
            PersistentDocument doc, IVelnovioDao dao) throws Ff {
        List<SignCombination> signCombs;
        if (isPaymentSignCategory(doc)) {
            String bid = doc.getAttribule("BID");
            signCombs = dao.listSignCombination(doc.getMetaValue("account"),
                    bid, null);
        } else {
            signCombs = dao.listSignCombination(null, null, doc.getType());
        }
        return signCombs;
    }
}

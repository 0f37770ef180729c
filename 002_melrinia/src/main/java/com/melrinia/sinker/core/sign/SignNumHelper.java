package com.melrinia.sinker.core.sign;

import __.Ff;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.List;

public class SignNumHelper {
	private SignNumHelper(){}
	
	/**
	 * -1 marks a variable signature count. 0 is also returned when no sign settings exist for the
	 * document.
	 */
	public final static int VARIABLE_SIGNS_COUNT = -1;
	public final static int NO_SIGN_RIGHT = 0;
	
	/**
	 * Возвращает фактическое кол-во подписей для документа.
	 * Если кол-во подписей переменное и документ на подписи, то при собранных
	 * подписях возвращается количество подписей документа.
	 * @param dao интерфейс доступа к БД
	 * @param doc документ
	 * @return фактическое кол-во подписей для документа
	 * @throws SinkerException
	 * @throws Ff 
	 */
	public static int getSignNumForDocument(IVelnovioDao dao, PersistentDocument doc) throws Ff, SinkerException {

    // A fixed count is returned as is. A variable count is replaced only for ON_SIGN or
    // ON_SIGN_LOCAL documents whose signers already complete a combination, by the bits set in
    // getSignGroups (0b0110 gives 2). Otherwise -1 is returned.
    int loadSignNum = loadSignNum(dao, doc);
    if (loadSignNum != VARIABLE_SIGNS_COUNT) {
      return loadSignNum;
    }
		Status status = Status.valueOf(doc.getStatus());
		if ( status==Status.ON_SIGN || status==Status.ON_SIGN_LOCAL ) {
			SignCombinationsHelper signCombinationsHelper =
                new SignCombinationsHelper(dao);
			boolean addSigns = signCombinationsHelper.isAllSignsCollected(doc);
      if (addSigns) {
        loadSignNum = Integer.bitCount(doc.getSignGroups());
      }
		}
    return loadSignNum;
	}

  /**
   * Возвращает  signNum - кол-во подписей для  группы подписей данного документа
   */
  private static int loadSignNum(IVelnovioDao dao, PersistentDocument doc) throws Ff {
    List<DocSignNum> dsnList = SignCategoryUtils.getDocSignCategory(doc, dao);
    int loadSignNum = dsnList.size();
    // Без BID счет с таким номером может оказаться не единственным
    if (SignCategoryUtils.isPaymentSignCategory(doc)
        && doc.getAttribule("BID") == null && loadSignNum > 1) {
      String msg = "SignNumHelper: ВНИМАНИЕ! Несколько разных счетов с номером "
          + doc.getMetaValue("account")
          + ". Будут использоваться настройки подписи для одного из них.";
      Handler.writeLog(msg);
    }
    // Only the first entry's signNum is used. With several same-numbered accounts and no BID, the
    // result follows the DAO's list order.
    loadSignNum = loadSignNum == 0 ? NO_SIGN_RIGHT : dsnList.get(0)
        .getSignNum();
    return loadSignNum;
  }
}

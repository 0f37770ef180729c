package com.melrinia.sinker.core.sign;

import __.Ff;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 *         Класс для работы с группами подписей
 */
public class SignCombinationsHelper {

  private IVelnovioDao clientDao;

  public SignCombinationsHelper(IVelnovioDao clientDao) {
    this.clientDao = clientDao;
  }

  /**
   * Проверяет все ли подписи под документом собраны.
   *
   * @param doc
   * @throws Ff
   * @throws SinkerException
   */
  public boolean isAllSignsCollected(PersistentDocument doc) throws Ff,
      SinkerException {
    // Keeps the combinations holding every employee who has signed, then checks whether one has
    // exactly as many members as bits set in getSignGroups. Example: groups 0b101 give 2, so a
    // two-member combination holding both signers means complete.
    List<SignCombination> combList = SignCategoryUtils.getSignCombination(doc,
        clientDao);
    Set<Long> signSet = getSignersSet(doc);
    combList = getCombinationsWithEmployees(combList, signSet);
    //SignNum tdocdef
    int signNum = doc.getSignGroups();
    int bitCount = Integer.bitCount(signNum);
    return isAllSignsCollected(combList, bitCount);
  }



  /**
   * Проверяет возможно  ли подписание документа. В случае невозможности
   * выбрасывает исключение SinkerException с кодом 4.
   *
   * @param doc
   * @throws Ff
   * @throws SinkerException
   */
  public void checkRightsToSignDoc(PersistentDocument doc, String keyId)
      throws Ff, SinkerException {

    Long employeeId = getEmployeeId(keyId);
    List<SignCombination> combList;
    //SignNum tdocdef
    int signNum;
    combList = SignCategoryUtils.getSignCombination(doc, clientDao);

    // Runs in every status. The employee must be in at least one combination. The later checks run
    // only while the document is on signing.
    if (getCombinationsWithEmployees(combList, new HashSet<Long>(
        Arrays.asList(employeeId))).isEmpty()) {
      SignCategoryUtils.throwCategoryDependentException(doc,
          "NoRightsToSignDocOnAccount", "NoRightsToSignDocType");
    }

    // Если документ на подписи, то дополнительно проверяются возможность
    // собрать комбинацию с подписью сотрудника.
    Status docStatus = Status.valueOf(doc.getStatus());
    if (docStatus == Status.ON_SIGN || docStatus == Status.ON_SIGN_LOCAL) {
      signNum = doc.getSignGroups();

      Set<Long> signSet = getSignersSet(doc);
      //не совпало количество подписей в истории и в группах подписи документа
      if (signSet.size() != Integer.bitCount(signNum)) {
        String msg = Messages.get("InvalidSignsUnderTheDoc");
        throw new SinkerException(4, msg);
      }
      // Комбинация уже содержит в себе сотрудника
      if (signSet.contains(employeeId)){
        String msg = Messages.get("YourHaveAlreadySignedTheDoc");
        throw new SinkerException(4, msg);
      }
      //Все подписи уже собраны
      if (isAllSignsCollected(
          getCombinationsWithEmployees(combList, signSet), Integer.bitCount(signNum))) {
        String msg = Messages.get("CanNotSignTheDocWithPresentSigners");
        throw new SinkerException(4, msg);
      }

      // Order matters: the duplicate and completeness checks use the signers without this
      // employee. Only then is he added, to test whether some combination holds all current
      // signers plus him.
      signSet.add(employeeId);

      // Невозможно получить комбинацию с текущимиподписями
      if (getCombinationsWithEmployees(combList, signSet).isEmpty()) {
        String msg = Messages.get("CanNotSignTheDocWithPresentSigners");
        throw new SinkerException(4, msg);
      }
    }
  }

  /**
   * Возвращает id сотрудника по идентификатору ключа
   *
   * @param keyId
   * @return Возвращает id сотрудника по идентификатору ключа
   * @throws SinkerException
   */
  private Long getEmployeeId(String keyId) throws SinkerException {
    return clientDao.findExistKeyId2EmployeeId(keyId).employeeId;
  }

  /**
   * Возвращает список групп подписи, в которых содержатся все
   * переданные в метод сотрудники.
   *
   * @param combList
   * @param signSet
   * @return List<SignCombination>
   */
  private List<SignCombination> getCombinationsWithEmployees(
      List<SignCombination> combList, Set<Long> signSet) {
    List<SignCombination> result = new ArrayList<SignCombination>();
    for (SignCombination sc : combList) {
      // containsAll on an empty signSet is true, so with no signers every combination is returned.
      if (sc.getEmployeeIds().containsAll(signSet)) {
        result.add(sc);
      }
    }
    return result;
  }

  /**
   * Возвращает сет сотрудников подписавших документ
   *
   * @param doc
   * @throws SinkerException
   */
  private Set<Long> getSignersSet(PersistentDocument doc)
      throws SinkerException {

    Set<Long> signSet = new HashSet<Long>();
    InfHistory histroy = HistoryParser.parseHistory(doc.getAttribule("H"));
    for (InfHistoryRecord hist : histroy.getSigners()) {
      ActionType actionType = ActionType.valueOf(hist.getActionCode());
      // Counts only records with subject type 0 and a SIGN or SIGN_WITH_VISUALIZATION action. An
      // unknown action code makes ActionType.valueOf throw and aborts the check. Two keys of one
      // employee give one Set entry, so the size can fall below the bit count of the sign groups.
      if (("0".equals(Integer.toString(hist.getSubjectType()))
              && Arrays.asList(
              ActionType.SIGN,
              ActionType.SIGN_WITH_VISUALIZATION
          ).contains(actionType)
      )) {

        signSet.add(getEmployeeId(hist.getKeyId()));

      }
    }
    return signSet;
  }

  /**
   * проверяет, есть ли в списке комбинация подписей, количество подписей
   * в которой равно требуемому
   *
   * @param signNum - требуемых подписей
   * @param combList
   */
  private boolean isAllSignsCollected(List<SignCombination> combList,
                                      int signNum) {
    boolean result = false;

    for (SignCombination sc : combList) {
      // The size must match exactly, so a larger combination is not complete yet. An empty list
      // gives false.
      if (sc.getEmployeeIds().size() == signNum) {
        result = true;
        break;
      }
    }

    return result;
  }

}

/*
 * One acceptance criterion: from copies and converts the fields of an AcceptCriteriaInfo, there
 * are no setters afterwards, and isAccepted decides from the state and the counters whether
 * acceptance has been obtained.
 */
package com.melrinia.sinker.accept_criterion;

import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.util.DateUtils;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Критерий акцепта документа (запись справочника accept_criteria, поля с теми же именами, что в
 * JSON критерия): вид, условия и ход акцепта.
 */
public class Criterion {
	private CriterionType type;
	private String budgetItemCode;
	private String budgetItemDescription;
	private BigDecimal excessAmount;
	private String contractNum;
	private String contractState;
	private Date beginDate;
	private Date endDate;
	private String rcptBankBic;
	private String rcptBankName;
	private String rcptName;
	private String blackListName;
	private AcceptLimitType limitType;
	private LimitDocType limitDocType;
	private String ruleName;
	private String ruleMsg;
	private CriterionState state;
	private int acceptedCount;
	private int acceptorsCount;

	public static Criterion from(AcceptCriteriaInfo info) {
		Criterion c = new Criterion();
		// Enum.valueOf needs the exact constant name, so an unknown or missing TYPE throws and no
		// Criterion is built.
		c.type = CriterionType.valueOf(info.getStringValue("TYPE"));
		c.budgetItemCode = info.getStringValue("BUDGET_ITEM_CODE");
		c.budgetItemDescription = info.getStringValue("BUDGET_ITEM_DESCRIPTION");
		c.excessAmount = toAmount(info.getValue("EXCESS_AMOUNT"));
		c.contractNum = info.getStringValue("CONTRACT_NUM");
		c.contractState = info.getStringValue("CONTRACT_STATE");
		c.beginDate = toDate(info.getValue("BEGIN_DATE"));
		c.endDate = toDate(info.getValue("END_DATE"));
		c.rcptBankBic = info.getStringValue("RCPT_BANK_BIC");
		c.rcptBankName = info.getStringValue("RCPT_BANK_NAME");
		c.rcptName = info.getStringValue("RCPT_NAME");
		c.blackListName = info.getStringValue("BLACK_LIST_NAME");
		Integer limitType = info.getIntValue("LIMIT_TYPE");
		// An unknown code leaves limitType null rather than failing.
		c.limitType = limitType == null ? null : AcceptLimitType.fromCode(limitType);
		c.limitDocType = LimitDocType.fromDocType(info.getStringValue("LIMIT_DOC_TYPE"));
		c.ruleName = info.getStringValue("RULE_NAME");
		c.ruleMsg = info.getStringValue("RULE_MSG");
		String state = info.getStringValue("STATE");
		// Empty or missing STATE means WAITING; any other text must be an exact CriterionState
		// name or valueOf throws.
		c.state = state == null || state.isEmpty() ? CriterionState.WAITING : CriterionState.valueOf(state);
		Integer accepted = info.getIntValue("ACCEPTED_COUNT");
		Integer acceptors = info.getIntValue("ACCEPTORS_COUNT");
		// Missing counters become 0, which makes isAccepted false unless the state is ACCEPTED.
		c.acceptedCount = accepted == null ? 0 : accepted;
		c.acceptorsCount = acceptors == null ? 0 : acceptors;
		return c;
	}

	private static BigDecimal toAmount(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Text amounts are normalized, so "1 234,50" becomes "1234.50"; only ordinary spaces are
		// removed, and text that is still not numeric makes BigDecimal throw
		// NumberFormatException.
		String s = value.toString().trim().replace(',', '.').replace(" ", "");
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	private static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		// Values that are neither null nor Date are parsed from their toString text.
		return DateUtils.parseDate(value.toString(), false);
	}

	/**
	 * Акцепт получен: состояние ACCEPTED или все акцептанты акцептовали.
	 */
	public boolean isAccepted() {
		// && binds tighter than ||, so ACCEPTED always wins; otherwise a criterion that is not
		// REJECTED needs at least one acceptor and all of them: WAITING with 2 of 2 is accepted, 1
		// of 2 or 0 of 0 is not, and REJECTED with 3 of 2 is not.
		return state == CriterionState.ACCEPTED
				|| state != CriterionState.REJECTED && acceptorsCount > 0 && acceptedCount >= acceptorsCount;
	}

	public CriterionType getType() {
		return type;
	}

	public String getBudgetItemCode() {
		return budgetItemCode;
	}

	public String getBudgetItemDescription() {
		return budgetItemDescription;
	}

	public BigDecimal getExcessAmount() {
		return excessAmount;
	}

	public String getContractNum() {
		return contractNum;
	}

	public String getContractState() {
		return contractState;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getRcptBankBic() {
		return rcptBankBic;
	}

	public String getRcptBankName() {
		return rcptBankName;
	}

	public String getRcptName() {
		return rcptName;
	}

	public String getBlackListName() {
		return blackListName;
	}

	public AcceptLimitType getLimitType() {
		return limitType;
	}

	public LimitDocType getLimitDocType() {
		return limitDocType;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getRuleMsg() {
		return ruleMsg;
	}

	public CriterionState getState() {
		return state;
	}

	public int getAcceptedCount() {
		return acceptedCount;
	}

	public int getAcceptorsCount() {
		return acceptorsCount;
	}
}

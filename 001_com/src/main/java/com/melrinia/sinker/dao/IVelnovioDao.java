/*
 * Declares the data access used for documents, links, accounts, client data, budgets and reference
 * books. Abstract methods carry only annotations: orm names the stored class or an @Orm parameter
 * supplies it at call time, each @Filter ties a parameter to a field, a bracketed content index
 * such as "[0]" or a {n} placeholder of the query, and type DELETE marks removals. Default methods
 * build on them: they turn px failures into SinkerException with a fixed message, reject missing
 * results, parse text ids, or filter and trim lists in memory. loadExistsProfile stores a new row
 * through insertOrm and findMailboxInfo reads through list, both inherited from
 * ICommonVelnovioDao.
 */
package com.melrinia.sinker.dao;

import __.px;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignCombination;
import com.velnovio.IMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The DAO over iBank.odb and the client databases. The @DaoMethod methods are queries that
 * DaoFactory runs; the default methods are built on them.
 */
public interface IVelnovioDao extends ICommonVelnovioDao {

	/**
	 * Message prefix; each lookup appends the oid or external id it looked for.
	 */
	String DOC_NOT_FOUND = "Документ не найден: ";

	// ---- documents

	@DaoMethod(orm = PersistentDocument.class)
	PersistentDocument selectDocument(@Filter("oid") Long oid) throws px;

	/**
	 * A px becomes a SinkerException naming the oid, while a null result passes through; callers
	 * that need a document use findDocument.
	 */
	default PersistentDocument loadDocumentById(long oid) throws SinkerException {
		try {
			return selectDocument(oid);
		} catch (px e) {
			throw new SinkerException(4, DOC_NOT_FOUND + oid, e);
		}
	}

	/** The document by its oid as text; a missing document is an error. */
	default PersistentDocument findDocument(String id) throws SinkerException {
		// The text is trimmed and parsed as a long; non-numeric text throws NumberFormatException
		// rather than SinkerException.
		PersistentDocument doc = loadDocumentById(Long.parseLong(id.trim()));
		if (doc == null)
			throw new SinkerException(4, DOC_NOT_FOUND + id);
		return doc;
	}

	@DaoMethod(orm = PersistentDocument.class)
	PersistentDocument selectDocumentByExtId(@Filter("externalId") String externalId) throws px;

	/**
	 * Unlike loadDocumentById, both a px and a null result end in SinkerException, so this never
	 * returns null.
	 */
	default PersistentDocument loadExistDocumentByExtId(String externalId) throws SinkerException {
		PersistentDocument doc;
		try {
			doc = selectDocumentByExtId(externalId);
		} catch (px e) {
			throw new SinkerException(4, DOC_NOT_FOUND + externalId, e);
		}
		if (doc == null)
			throw new SinkerException(4, DOC_NOT_FOUND + externalId);
		return doc;
	}

	/** The query's {n} are bound to params[n]. */
	@DaoMethod(orm = PersistentDocument.class)
	List<PersistentDocument> listPersistentDocumentByQuery(@Query String query, @Params Object... params) throws px;

	/** Documents of a type in the states, dated ([0]) from..to inclusive. */
	@DaoMethod(orm = PersistentDocument.class)
	List<PersistentDocument> listPersistentDocument(@Filter("type") String type,
			@Filter(value = "status", optional = true) Integer[] states,
			@Filter(value = "[0]", operation = ">=", optional = true) Date from,
			@Filter(value = "[0]", operation = "<=", optional = true) Date to) throws px;

	/** The matcher gets each document's content. */
	@DaoMethod(orm = PersistentDocument.class)
	List<PersistentDocument> listPersistentDocumentByContentMatcher(@Filter("type") String type,
			@Filter(value = "status", optional = true) Integer[] states,
			@Filter(value = "content", operation = "match") IMatcher contentMatcher) throws px;

	/**
	 * The same content match without a state filter.
	 */
	@DaoMethod(orm = PersistentDocument.class)
	List<PersistentDocument> listPersistentDocumentByContentMatcher(@Filter("type") String type,
			@Filter(value = "content", operation = "match") IMatcher contentMatcher) throws px;

	/**
	 * Budget expense lists whose status the matcher accepts (or in states), dated from..to, of the
	 * operation type (OPER_TYPE) when given and, with useAccount, on one of the accounts (ACCOUNT).
	 */
	default List<PersistentDocument> listBudgetExpenseList(IMatcher statusMatcher, Integer[] states, String operType,
			Date from, Date to, boolean useAccount, List<Map<String, String>> accounts) throws px {
		List<PersistentDocument> result = new ArrayList<PersistentDocument>();
		// State and date filters go to the query; the matcher, operation type and accounts are
		// then checked for each document in memory.
		for (PersistentDocument doc : listPersistentDocument("doc/budget_expense_list", states, from, to)) {
			// A null statusMatcher or a null operType skips that check.
			if (statusMatcher != null && !statusMatcher.match(doc.status))
				continue;
			if (operType != null && !operType.equals(doc.getStringValue("OPER_TYPE")))
				continue;
			// The account check applies only with useAccount and a non-empty list, and a document
			// without an account meta value is then dropped. With accounts
			// [{account:"A1"},{account:"A2"}], only documents whose meta account is A1 or A2 stay.
			if (useAccount && accounts != null && !accounts.isEmpty()) {
				String account = doc.getMetaValue("account");
				boolean found = false;
				for (Map<String, String> a : accounts)
					found |= account != null && account.equals(a.get("account"));
				if (!found)
					continue;
			}
			result.add(doc);
		}
		return result;
	}

	@DaoMethod(orm = IdMapClass.class)
	IdMapClass findIdMapClass(@Filter("className") String docType) throws px;

	// ---- document links

	@DaoMethod(orm = DocLinks.class)
	List<DocLinks> listDocLinks(@Filter(value = "linkedId", optional = true) Long linkedId,
			@Filter(value = "targetId", optional = true) Long targetId) throws px;

	/**
	 * Adds an equal and a not-equal filter on the same xstatus field next to the two id filters.
	 */
	@DaoMethod(orm = DocLinks.class)
	List<DocLinks> listDocLinks(@Filter(value = "linkedId", optional = true) Long linkedId,
			@Filter(value = "targetId", optional = true) Long targetId,
			@Filter(value = "xstatus", optional = true) Long xstatusEq,
			@Filter(value = "xstatus", operation = "!=", optional = true) Long xstatusNe) throws px;

	@DaoMethod(orm = DocLinks.class)
	List<DocLinks> listDocLinks(@Filter(value = "linkedId", optional = true) Long linkedId,
			@Filter(value = "targetId", optional = true) Long targetId,
			@Filter(value = "linkedType", optional = true) String linkedType,
			@Filter(value = "targetType", optional = true) String targetType) throws px;

	@DaoMethod(orm = DocLinks.class)
	List<DocLinks> listDocLinks(@Filter(value = "linkedId", optional = true) Long linkedId,
			@Filter(value = "targetId", optional = true) Long targetId,
			@Filter(value = "xstatus", optional = true) Long xstatusEq,
			@Filter(value = "xstatus", operation = "!=", optional = true) Long xstatusNe,
			@Filter(value = "linkedType", optional = true) String linkedType,
			@Filter(value = "targetType", optional = true) String targetType) throws px;

	@DaoMethod(orm = DocLinks.class)
	List<DocLinks> listDocLinksByTargetId(@Filter("targetId") long targetId) throws px;

	@DaoMethod(orm = DocLinks.class)
	DocLinks loadDocLink(@Filter("linkedType") String linkedType, @Filter("linkedId") long linkedId,
			@Filter("targetType") String targetType) throws px;

	/**
	 * Removes the links matching both ids.
	 */
	@DaoMethod(type = DaoMethod.DELETE, orm = DocLinks.class)
	void deleteDocLinks(@Filter("linkedId") Long linkedId, @Filter("targetId") Long targetId) throws px;

	/**
	 * The replication status is keyed by the document id in doc_id.
	 */
	@DaoMethod(orm = ReplicationStatus.class)
	ReplicationStatus loadReplicationStatus(@Filter("doc_id") Long docId) throws px;

	@DaoMethod(type = DaoMethod.DELETE, orm = ReplicationStatus.class)
	void deleteReplicationStatus(@Filter("doc_id") long docId) throws px;

	// ---- accounts, operations, saldo

	@DaoMethod(orm = AccountInfo.class)
	AccountInfo findAccount(@Filter("id") int id) throws px;

	@DaoMethod(orm = AccountInfo.class)
	List<AccountInfo> findAccounts(@Filter(value = "bic", optional = true) String bic,
			@Filter(value = "account", optional = true) String account,
			@Filter(value = "currency", optional = true) String currency) throws px;

	/** Accounts opened on or before the date and not closed before it. */
	@DaoMethod(orm = AccountInfo.class, query = "(openDate==NULL || openDate<={9}) && (zzzzClosingDate==NULL || zzzzClosingDate>={9})")
	List<AccountInfo> findAccountsByActiveDate(@Filter(value = "bic", optional = true) String bic,
			@Filter(value = "account", optional = true) String account,
			@Filter(value = "currency", optional = true) String currency, @Filter(index = 9) Date date) throws px;

	/**
	 * Lookup by externalId; the overload below matches by content fields instead.
	 */
	@DaoMethod(orm = ExtAccountsInfo.class)
	ExtAccountsInfo findExtAccountsInfo(@Filter("externalId") long externalId) throws px;

	/** By bic [2], account [0] and currency [3]; null values are not compared. */
	@DaoMethod(orm = ExtAccountsInfo.class)
	ExtAccountsInfo findExtAccountsInfo(@Filter(value = "[2]", optional = true) String bic,
			@Filter(value = "[0]", optional = true) String account,
			@Filter(value = "[3]", optional = true) String currency) throws px;

	/** The query's {0}..{3} are the account id, the date matcher, the "not contains" matcher and the hashes. */
	@DaoMethod(orderBy = "date")
	List<?> listAccountOperation(@Query String query, @Filter(index = 0) int accountId, @Filter(index = 1) IMatcher dateMatcher,
			@Filter(index = 2) IMatcher notContainsMatcher, @Filter(index = 3) String[] hashes,
			@Orm Class<? extends AccountOperation> orm) throws px;

	/** The query's {0}..{2} are the operation code, the ciphers and the bank document id. */
	@DaoMethod(orm = AccountOperation.class, orderBy = "date")
	List<AccountOperation> listPartialPayInfo(@Query String query, @Filter(index = 0) String operationCode,
			@Filter(index = 1) String[] ciphers, @Filter(index = 2) String absDocId) throws px;

	/**
	 * The orm class is supplied at call time, so one declaration deletes either operation class.
	 */
	@DaoMethod(type = DaoMethod.DELETE)
	int deleteOperations(@Filter(value = "date", operation = "match") IMatcher dateMatcher,
			@Orm Class<? extends AccountOperation> orm) throws px;

	/** Deletes the operations (also of external accounts) whose date the matcher accepts. */
	default void deleteAccountOperations(IMatcher dateMatcher) throws px {
		// Plain and external account operations are separate classes, so each needs its own delete
		// with the same matcher.
		deleteOperations(dateMatcher, AccountOperation.class);
		deleteOperations(dateMatcher, ExtAccountOperation.class);
	}

	/** Saldo rows dated from (inclusive) to (exclusive), earliest first. */
	@DaoMethod(orderBy = "date")
	AccountSaldo[] listAccountSaldo(@Filter("accountId") int accountId,
			@Filter(value = "date", operation = ">=") Date from, @Filter(value = "date", operation = "<") Date to,
			@Orm Class<? extends AccountSaldo> orm) throws px;

	/** Saldo rows whose date the matcher accepts (it sees every row), earliest first. */
	@DaoMethod(orderBy = "date")
	AccountSaldo[] listAccountSaldo(@Filter("accountId") int accountId,
			@Filter(value = "date", operation = "match") IMatcher dateMatcher,
			@Orm Class<? extends AccountSaldo> orm) throws px;

	// ---- client

	@DaoMethod(orm = ClientSyncInfo.class)
	ClientSyncInfo loadClientSyncInfo() throws px;

	/**
	 * A px, a missing row and a null clientId all give the same SinkerException; the id text is
	 * trimmed and parsed, and non-numeric text throws NumberFormatException.
	 */
	default long getClientIdFromSyncInfo() throws SinkerException {
		ClientSyncInfo info;
		try {
			info = loadClientSyncInfo();
		} catch (px e) {
			throw new SinkerException(4, "Не найдены сведения о синхронизации клиента", e);
		}
		if (info == null || info.clientId == null)
			throw new SinkerException(4, "Не найдены сведения о синхронизации клиента");
		return Long.parseLong(info.clientId.trim());
	}

	@DaoMethod(orm = ClientInfo.class)
	ClientInfo loadClientInfo() throws px;

	/**
	 * Wraps the stored content in ClientInfoData; a px or a missing row becomes a SinkerException.
	 */
	default ClientInfoData loadClientInfoData() throws SinkerException {
		ClientInfo info;
		try {
			info = loadClientInfo();
		} catch (px e) {
			throw new SinkerException(4, "Не найдены сведения о клиенте", e);
		}
		if (info == null)
			throw new SinkerException(4, "Не найдены сведения о клиенте");
		return new ClientInfoData(info.content);
	}

	/**
	 * This helper and the next two return null when there is no client row and let a px through,
	 * unlike loadClientInfoData.
	 */
	default String getClientName() throws px {
		ClientInfo info = loadClientInfo();
		return info == null ? null : new ClientInfoData(info.content).getMainProperty("NAME");
	}

	default String getClientProperty(String name) throws px {
		ClientInfo info = loadClientInfo();
		return info == null ? null : new ClientInfoData(info.content).getProperty(name);
	}

	default String getClientPermission(String scheme) throws px {
		ClientInfo info = loadClientInfo();
		return info == null ? null : new ClientInfoData(info.content).getPermission(scheme);
	}

	@DaoMethod(orm = ClientEmployee.class)
	List<ClientEmployee> listClientEmployees() throws px;

	@DaoMethod(orm = ClientEmployee.class)
	ClientEmployee loadClientEmployee(@Filter("externalId") long externalId) throws px;

	@DaoMethod(type = DaoMethod.DELETE, orm = ClientEmployee.class)
	void deleteClientEmployee(@Filter("externalId") long externalId) throws px;

	@DaoMethod(orm = KeyInfo.class)
	List<KeyInfo> listKeys(@Filter("zzz0ClientEmployeeId") Long employeeId, @Filter(value = "type", optional = true) Integer type) throws px;

	/**
	 * The key type arrives as text: " 2" is trimmed to 2, null passes a null type, and non-numeric
	 * text throws NumberFormatException.
	 */
	default List<KeyInfo> loadKeys(long employeeId, String keyType) throws px {
		return listKeys(employeeId, keyType == null ? null : Integer.valueOf(keyType.trim()));
	}

	@DaoMethod(orm = KeyId2EmployeeId.class)
	KeyId2EmployeeId selectKeyId2EmployeeId(@Filter("keyId") String keyId) throws px;

	/**
	 * A failed query and a missing row give the same message naming the key id.
	 */
	default KeyId2EmployeeId findExistKeyId2EmployeeId(String keyId) throws SinkerException {
		KeyId2EmployeeId k;
		try {
			k = selectKeyId2EmployeeId(keyId);
		} catch (px e) {
			throw new SinkerException(4, "Не найден сотрудник ключа " + keyId, e);
		}
		if (k == null)
			throw new SinkerException(4, "Не найден сотрудник ключа " + keyId);
		return k;
	}

	@DaoMethod(orm = Profile.class)
	Profile loadProfile(@Filter("name") String name) throws px;

	/** The profile of that name; an empty one is stored first when there is none. */
	default Profile loadExistsProfile(String name) throws px {
		// Finds or creates the named profile; the new row is stored by insertOrm before returning,
		// so the next call finds it instead of creating another.
		Profile p = loadProfile(name);
		if (p == null) {
			p = new Profile();
			p.setName(name);
			// the common profile keeps the connection settings under common_profile.transport
			p.setContent("common".equals(name) ? "{\"profile\":{},\"common_profile\":{\"transport\":{}}}" : "{\"profile\":{}}");
			insertOrm(p);
		}
		return p;
	}

	/**
	 * The client variant turns a px into SinkerException, while loadExistsCommonProfile lets it
	 * through.
	 */
	default Profile loadExistsClientProfile() throws SinkerException {
		try {
			return loadExistsProfile("client");
		} catch (px e) {
			throw new SinkerException(4, "Не удалось загрузить профиль клиента", e);
		}
	}

	default Profile loadExistsCommonProfile() throws px {
		return loadExistsProfile("common");
	}

	@DaoMethod(orm = DocSignNum.class)
	List<DocSignNum> listDocSignNum(@Filter(value = "account", optional = true) String account,
			@Filter(value = "branchId", optional = true) String branchId,
			@Filter(value = "docType", optional = true) String docType) throws px;

	/** The number of signatures for the document type; 1 when it is not set. */
	default int getDocSignNum(String docType) throws px {
		// Filters by document type only; when several rows exist the first one's count is used,
		// and an empty list gives 1.
		List<DocSignNum> list = listDocSignNum(null, null, docType);
		return list.isEmpty() ? 1 : list.get(0).getSignNum();
	}

	@DaoMethod(orm = SignCombination.class)
	List<SignCombination> listSignCombination(@Filter(value = "account", optional = true) String account,
			@Filter(value = "branchId", optional = true) String branchId,
			@Filter(value = "docType", optional = true) String docType) throws px;

	@DaoMethod(orm = Contract.class)
	List<Contract> listContract(@Filter(value = "number", optional = true) String number,
			@Filter(value = "date", operation = "match", optional = true) IMatcher dateMatcher,
			@Filter(value = "inn", optional = true) String inn, @Filter(value = "kpp", optional = true) String kpp,
			@Filter(value = "status", optional = true) Integer[] states) throws px;

	/**
	 * A currency-control contract found by its externalId given as text.
	 */
	@DaoMethod(orm = CurmContractInfo.class)
	CurmContractInfo loadCurmContract(@Filter("externalId") String contractId) throws px;

	@DaoMethod(orm = CurmContractInfo.class)
	List<CurmContractInfo> listCurmContracts() throws px;

	@DaoMethod(orm = CurmGtd.class)
	List<CurmGtd> listCurmGtd(@Filter("gtd") List<String> gtds) throws px;

	@DaoMethod(orm = AcceptCriteriaInfo.class)
	List<AcceptCriteriaInfo> listAcceptCriteriaInfo(@Filter("docId") long docId) throws px;

	@DaoMethod(orm = AcceptCriteriaAcceptorsInfo.class)
	List<AcceptCriteriaAcceptorsInfo> listAcceptCriteriaAcceptorsInfo(@Filter("criteriaId") long criteriaId) throws px;

	// ---- budgets

	@DaoMethod(orm = BudgetAccountsInfo.class)
	List<BudgetAccountsInfo> listBudgetAccountsInfo(@Filter("budgetId") Long budgetId,
			@Filter(value = "[3]", optional = true) String account) throws px;

	/**
	 * Sections for an array of external ids.
	 */
	@DaoMethod(orm = BudgetCodeSectionInfo.class)
	List<BudgetCodeSectionInfo> listBudgetCodeSectionInfo(@Filter("externalId") Long[] ids) throws px;

	@DaoMethod(orm = BudgetCodeSectionInfo.class)
	BudgetCodeSectionInfo loadBudgetCodeSection(@Filter("externalId") Long id) throws px;

	@DaoMethod(orm = BudgetItemInfo.class)
	List<BudgetItemInfo> listBudgetItem(@Filter("[0]") long budgetId) throws px;

	/** Items of the budget ([0]) in the sections ([14]); onlyBudget "1" keeps the budget items ([15]). */
	@DaoMethod(orm = BudgetItemInfo.class)
	List<BudgetItemInfo> listBudgetItemInfo(@Filter("[0]") Long budgetId,
			@Filter(value = "[14]", optional = true) Long[] sectionIds,
			@Filter(value = "[15]", optional = true) String onlyBudget) throws px;

	/**
	 * One item by budget ([0]), section ([14]) and code ([1]).
	 */
	@DaoMethod(orm = BudgetItemInfo.class)
	BudgetItemInfo loadBudgetItemInfo(@Filter("[0]") long budgetId, @Filter("[14]") long sectionId,
			@Filter("[1]") String code) throws px;

	/**
	 * The return type follows the orm class passed in, so one declaration loads any ContentRef
	 * subclass.
	 */
	@DaoMethod
	<T extends ContentRef> T loadContentRef(@Filter("externalId") Long refId, @Orm Class<T> orm) throws px;

	// ---- references of iBank.odb

	/** The query's {n} are bound to params[n]. */
	@DaoMethod
	List<AbstractRef> listRef(@Query String query, @Params Object[] params, @Filter(value = "externalId", optional = true) Long refId,
			@Orm Class<? extends AbstractRef> orm) throws px;

	@DaoMethod(orm = CurrencyInfo.class)
	CurrencyInfo loadCurrencyInfoByIsoCode(@Filter("iso_code") String isoCode) throws px;

	@DaoMethod(orm = CurrencyInfo.class)
	CurrencyInfo loadCurrencyInfoByCode(@Filter("num_code") String code) throws px;

	@DaoMethod(orm = CountryInfo.class)
	List<CountryInfo> listCountryInfo(@Filter("code") String code) throws px;

	@DaoMethod(orm = Rate.class)
	Rate loadRate(@Filter("isoCode") String isoCode, @Filter("date") Date date) throws px;

	/**
	 * Declares no px, unlike loadRate; the same holds for loadExistRussianSwiftInfo, loadBankBic
	 * and findExistBankBic.
	 */
	@DaoMethod(orm = Rate.class)
	Rate loadExistsRate(@Filter("isoCode") String isoCode, @Filter("date") Date date);

	@DaoMethod(orm = RussianSWIFTInfo.class)
	RussianSWIFTInfo loadRussianSwiftInfo(@Filter("bic") String bic) throws px;

	@DaoMethod(orm = RussianSWIFTInfo.class)
	RussianSWIFTInfo loadExistRussianSwiftInfo(@Filter("bic") String bic);

	/**
	 * Matches banks whose name contains the text (operation "has"); listRussianSwiftInfoByName
	 * caps the result.
	 */
	@DaoMethod(orm = RussianSWIFTInfo.class)
	List<RussianSWIFTInfo> selectRussianSwiftInfoByName(@Filter(value = "name", operation = "has") String name) throws px;

	/** Banks whose name contains the text; at most limit of them unless limit is 0. */
	default List<RussianSWIFTInfo> listRussianSwiftInfoByName(String name, int limit) throws px {
		// With 30 matches and limit 10, the first 10 are copied into a new list; a limit of 0 or
		// below returns the list as the query gave it.
		List<RussianSWIFTInfo> list = selectRussianSwiftInfoByName(name);
		return limit > 0 && list.size() > limit ? new ArrayList<RussianSWIFTInfo>(list.subList(0, limit)) : list;
	}

	@DaoMethod(orm = SWIFTInfo.class)
	SWIFTInfo loadExistSwiftInfo(@Filter("bic") String swiftCode) throws px;

	@DaoMethod(orm = iBankBIC.class)
	iBankBIC loadBankBic(@Filter("name") String name);

	@DaoMethod(orm = iBankBIC.class)
	iBankBIC findExistBankBic(@Filter("bic") String bic);

	@DaoMethod(orm = BankBranchInfo.class)
	BankBranchInfo loadBankBranchInfo(@Filter("branchId") long branchId) throws px;

	/**
	 * Overload by BIC text; the long overload above looks up by branchId.
	 */
	@DaoMethod(orm = BankBranchInfo.class)
	BankBranchInfo loadBankBranchInfo(@Filter("bik") String bic) throws px;

	/** By BIC or by name. */
	@DaoMethod(orm = BankBranchInfo.class, query = "(bik=={0} || name=={0})")
	BankBranchInfo findBankBranchInfo(@Filter(index = 0) String bicOrName) throws px;

	@DaoMethod(orm = BranchInfo.class)
	BranchInfo loadBranchInfo(@Filter("externalId") Long id) throws px;

	@DaoMethod(orm = BranchInfo.class)
	BranchInfo findBranchInfo(@Filter("externalId") Long id) throws px;

	@DaoMethod(orm = BanksDetailsHistory.class)
	List<BanksDetailsHistory> listBanksDetailsHistory(@Filter("branchId") Long branchId) throws px;

	@DaoMethod(orm = MailboxInfo.class)
	MailboxInfo findMailBox(@Filter("externalId") Long id) throws px;

	/** The mailbox of the branch (DEPARTMENT_ID) with that name (NAME). */
	default MailboxInfo findMailboxInfo(long branchId, String mailbox) throws px {
		// Reads every MailboxInfo through list and filters in memory. branchId is compared as
		// text, so 7 matches DEPARTMENT_ID "7" but not "07"; a null mailbox never matches, and no
		// match returns null.
		for (MailboxInfo m : list(MailboxInfo.class)) {
			if (String.valueOf(branchId).equals(m.getStringValue("DEPARTMENT_ID")) && mailbox != null
					&& mailbox.equals(m.getStringValue("NAME")))
				return m;
		}
		return null;
	}

	@DaoMethod(orm = XLSTemplate.class)
	XLSTemplate loadXlsTemplate(@Filter("name") String name, @Filter("appName") String appName) throws px;

	@DaoMethod(orm = XLSTemplate.class)
	List<XLSTemplate> listXlsTemplate(@Filter("appName") String appName) throws px;

	@DaoMethod(orm = CustomPrintForm.class)
	CustomPrintForm loadCustomPrintForm(@Filter("section") String section) throws px;

	/**
	 * Settings by document type and an int type code.
	 */
	@DaoMethod(orm = PrintFormsSettings.class)
	PrintFormsSettings findPrintFormsSettings(@Filter("docType") String docType, @Filter("type") int type) throws px;
}

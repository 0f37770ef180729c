/*
 * Answers bank lookups for document export from three sources: dated branch history through
 * ExportUtils, the ibank DAO (BIC by name, branch records, Russian SWIFT records) and the bank map
 * in the client DAO's client info. The two DAOs are fixed at construction and are the only state.
 * Lookup failures are rethrown as RuntimeException with a message. A missing record mostly gives a
 * null result or a null field.
 */
package com.melrinia.sinker.export;

import __.px;

import com.melrinia.ibank.print.document.IBankService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.StringUtils;

import java.util.Date;
import java.util.Map;

class BankService implements IBankService {
	
	private IVelnovioDao ibankDao;
	private IVelnovioDao clientDao;
	
	public BankService(final IVelnovioDao ibankDao, IVelnovioDao clientDao) {
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
	}
	
	/**
	 * Корр. счёт банка из истории реквизитов филиала, иначе по BIC
	 */
	@Override
	public String getBankCorrAcc(InfExportDocument document) {
		// The branch history entry as of the document's last save date wins. Without a branch or a
		// history entry, the correspondent account comes from the SWIFT record for the document's
		// BANK_BIC, which is null when no record matches.
		Long branchId = document.getBranchId();
		if (branchId != null) {
			BanksDetailsHistory history = ExportUtils.getBankHistoryItem(branchId, document.getHistory().getLastSaveDate());
			if (history != null) {
				return history.getStringValue("BILL_CORR");
			}
		}
		
		String bic = document.getValueByName("BANK_BIC");
		return getBankAccount(bic);
	}
	
	/**
	 * Получение BIC-кода по наименованию банка
	 */
	@Override
	public String getBicCode(InfExportDocument document) {
		// BRANCH_BNK_NAME is the key for the BIC lookup, and no matching record gives null.
		String bankShortName = document.getValueByName("BRANCH_BNK_NAME");		
		iBankBIC bankBic = ibankDao.loadBankBic(bankShortName);
		return (bankBic == null) ? null : bankBic.bic;
	}

	/**
	 * Returns null when the branch is unknown or has no history entry at the given date; otherwise
	 * all five fields come from that one entry.
	 */
	@Override
	public InfBank getBankInfoFromHistory(Date lastSaveDate, Long branchId) {
		
		if (branchId == null)
			return null;
		
		BanksDetailsHistory history = ExportUtils.getBankHistoryItem(branchId, lastSaveDate);
		if (history == null)
			return null;
		
		
        String name = history.getStringValue("NAME");
        String shortName = history.getStringValue("SHORT_NAME");
        String engName = history.getStringValue("ENG_NAME");
        String bic = history.getStringValue("BIC");
        String acc = history.getStringValue("BILL_CORR");
		
		return new InfBank(bic, name, engName, shortName, acc);
	}
	
	/**
	 * Получение данных банка из документа и справочника филиалов
	 */
	@SuppressWarnings("unchecked")
	@Override
	public InfBank getBankInfoFromRef(InfExportDocument document) {
		
		// Starts from the bank fields in the document's own content. When a branch record exists,
		// its BIC is always taken, its names are used only where the document left them empty, and
		// its short name is always used. If the account is still empty but a BIC is known, it is
		// read from BIC_ACC in the client's bank map for that BIC.
		PersistentDocument pd = (PersistentDocument) document.castToNative();
		TypedContent doc = ContentConverter.toTypedContent(
				document.getType(), pd.getContent());
		
		String bankName = doc.getMetaValue("bankname");
		String bankEngName = doc.getMetaValue("bankengname");
		String bankBic = doc.getMetaValue("bic");
		String bankAcc = doc.getMetaValue("bankaccount");
		String bankInitialsAs = null;
		
		if (document.getBranchId() != null)
			try {
				BankBranchInfo branchInfo = ibankDao.loadBankBranchInfo(document.getBranchId().longValue());
				if (branchInfo != null) {
					bankBic = branchInfo.bik;
					
					bankName = StringUtils.isEmpty(bankName) ? branchInfo.name : bankName;
					bankEngName = StringUtils.isEmpty(bankEngName) ? branchInfo.engName : bankEngName;
					
					bankInitialsAs = branchInfo.shortName;
				}
			} catch (Exception e) {
				throw new RuntimeException("Ошибка при получении наименования Банка", e);
			}

		if (StringUtils.isEmpty(bankAcc) && !StringUtils.isEmpty(bankBic)) {
			try {
				ClientInfoData client = clientDao.loadClientInfoData();
				
				Map<String, Object> bankMap = (Map<String, Object>) client.getBank(bankBic, "BIC");
				
				bankAcc = (String) bankMap.get("BIC_ACC");
			} catch (Exception e) {
				throw new RuntimeException("Ошибка при получении кор-счета Банка", e);
			}
		}
		
		return new InfBank(bankBic, bankName, bankEngName, bankInitialsAs, bankAcc);
	}

	@Override
	public InfBank getBankInfoByName(String bankName) {
		// Returns null when the name matches no BIC record. A missing branch record leaves a newly
		// constructed BankBranchInfo in place rather than failing.
		iBankBIC bankBic = ibankDao.loadBankBic(bankName);
		if (bankBic == null)
			return null;
		
		BankBranchInfo bankBranchInfo = loadBankBranchInfo(bankBic.branchId);
		
		String bankAcc = getBankAccount(bankBic.bic);

		return new InfBank(bankBic.bic, bankName, bankBranchInfo.engName, bankBranchInfo.shortName, bankAcc);
	}

	/**
	 * The id arrives as text and is parsed with Long.valueOf. Because every Exception is caught, a
	 * non-numeric id ends in the same RuntimeException as a DAO failure. A null id skips the
	 * lookup.
	 */
	private BankBranchInfo loadBankBranchInfo(String branchId) {
		BankBranchInfo bankBranchInfo = new BankBranchInfo();
		
		if (branchId != null)
			try {
				long id = Long.valueOf(branchId);
				BankBranchInfo result = ibankDao.loadBankBranchInfo(id);
				if (result != null)
					bankBranchInfo = result;
			} catch (Exception e) {
				throw new RuntimeException("Ошибка при получении информации о банке", e);
			}
			
		return bankBranchInfo;
	}

	/**
	 * Получение номера счёта банка
	 */
	private String getBankAccount(String bic) {
		// Only px from the DAO is wrapped, and a missing SWIFT record gives null.
		try {
			RussianSWIFTInfo russianSWIFTInfo = ibankDao.loadRussianSwiftInfo(bic);
			return russianSWIFTInfo == null ? null : russianSWIFTInfo.account;
		} catch (px e) {
			throw new RuntimeException("Ошибка при получении информации о банке с БИКом: " + bic, e);
		}
	}

	@Override
	public InfBank getBankInfoFromBanksByBic(String bic) {
		try {
			// BIC "0" is answered with the fixed name "Касса" without any DAO lookup.
			if ("0".equals(bic))
				return new InfBank(bic, "Касса");
			
			RussianSWIFTInfo bankSwiftInfo = ibankDao.loadRussianSwiftInfo(bic);
			if (bankSwiftInfo == null)
				return null;
			
			return new InfBank(bic, bankSwiftInfo.name, bankSwiftInfo.account);
		
		} catch (px e) {
			throw new RuntimeException("Ошибка при получении информации о банке", e);
		}	
	}

	@Override
	public InfBank getBankInfoFromInitAsByBic(String bic) {
		try {
 			// Looks up branch info by the BIC string, not by a numeric id.
 			BankBranchInfo bankBranchInfo = ibankDao.loadBankBranchInfo(bic);
			if (bankBranchInfo == null)
				return null;
			
			return new InfBank(bic, bankBranchInfo.name, bankBranchInfo.engName, bankBranchInfo.shortName);
		
		} catch (px e) {
			throw new RuntimeException("Ошибка при получении информации о банке", e);
		}	
	}

	/**
	 * The account is fetched from the client's bank map only when the branch has a BIC; otherwise
	 * it stays null. Every exception becomes a RuntimeException.
	 */
	@Override
	public InfBank getBankInfoByBranchId(long branchId) {
		try {
 			BankBranchInfo bankBranchInfo = ibankDao.loadBankBranchInfo(branchId);
			if (bankBranchInfo == null)
				return null;
			
			String bik = bankBranchInfo.bik;
			String name = bankBranchInfo.name;
			String engName = bankBranchInfo.engName;
			String shortName = bankBranchInfo.shortName;
			String account = null;
			
			if (!StringUtils.isEmpty(bik)) {
				ClientInfoData client = clientDao.loadClientInfoData();
				@SuppressWarnings("unchecked")
				Map<String, Object> bankMap = (Map<String, Object>) client.getBank(bik, "BIC");
				account = (String) bankMap.get("BIC_ACC");
			}
			
			return new InfBank(bik, name, engName, shortName, account);		
		} catch (Exception e) {
			throw new RuntimeException("Ошибка при получении наименования Банка", e);
		}	
	}
}

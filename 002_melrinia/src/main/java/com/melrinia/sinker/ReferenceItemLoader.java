/*
 * Answers a reference-data request by loading one record selected by the request's TID and
 * returning its fields as a Content keyed by position strings. invoke checks the request, picks a
 * DAO from the request parameters, and passes it to getItem. getItem chooses a loader by the TID
 * prefix and cuts that prefix off to get the record key. Each loader fills a new Content from the
 * loaded object. Lookup failures are logged and reported as SinkerException code 4 with a
 * localized message.
 */
package com.melrinia.sinker;

import __.Ff;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReferenceItemLoader implements RequestHandler {
	

	
 	/**
 	 * Always true; the request handler contract reads this flag.
 	 */
 	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Обработчик запроса
	 * @param request - запрос. Реквест
	 * @return результат обработки запроса.
	 * @throws SinkerException
	 */
	@SuppressWarnings("unchecked")
	public Response invoke(Request request) throws SinkerException {
		
	
		RequestParam requestParam = request.param;
		// TID names both the reference type and the record key, so without it there is nothing to
		// load.
		String tid = requestParam.getProperty("TID");		
		if (tid == null)
			throw new SinkerException(4, Messages.get("ParamNotFound", "TID"));
		
		// Data is optional. When present it must be a Map, because getItem reads it as string
		// parameters.
		if ((request.data != null) && !(request.data instanceof Map))
			throw new SinkerException(4, Messages.get("DataNotFound"));
		
		// The text before the first dot picks the DAO. For "2.budget.15" it is "2", so
		// "$client_dao" is used; for any "1." type "$ibank_dao" is used.
		boolean ix = tid.substring(0, tid.indexOf(".")).equals("2");
		IVelnovioDao ibankDao = null;
		if (ix) ibankDao = (IVelnovioDao) requestParam.get("$client_dao");
		else ibankDao = (IVelnovioDao) requestParam.get("$ibank_dao");	
		
		Content content = getItem(ibankDao,tid, (Map<String, String>) request.data);		
		// The response echoes the request uid with type "object".
		Response response = new Response(request.uid, content, "object");
		
		return response;
	}

	/**
	 * The first matching prefix wins, and the rest of the TID is the key. For example,
	 * "1.currency.840" cuts 11 characters and passes "840". "1.currency_rates." is not caught by
	 * "1.currency." because an underscore follows "currency", not a dot.
	 */
	private Content getItem(IVelnovioDao ibankDao, String typeName, Map<String, String> params) throws SinkerException {
		if (typeName.startsWith("1.russian_swift.")) {
			return getBIC(ibankDao, typeName.substring(16));
		} else if (typeName.startsWith("1.swift.")) {
			return getSWIFT(ibankDao, typeName.substring(8));
		} else if (typeName.startsWith("1.currency.")) {
			return getCurrency(ibankDao, typeName.substring(11));
		} else if (typeName.startsWith("1.country.")) {
			return getCountry(ibankDao, typeName.substring(10));
		} else if (typeName.startsWith("1.currency_rates.")) {
			// Currency rates take their key from the data map instead: "0" holds the ISO code and
			// "1" the date text; an empty or absent value of either is rejected.
			String code = (String) params.get("0");
			String date = (String) params.get("1");
			if (code == null || date == null || code.length() == 0 || date.length() == 0)
	        	throw new SinkerException(4, Messages.get("DataNotFound"));
			return getCurrencyRate(ibankDao, code, date);
		} else if (typeName.startsWith("2.budget.")) {
			return getBudget(ibankDao, typeName.substring(9));
		}
		throw new SinkerException(4, Messages.get("UnknownRefernceType", typeName));
	}

	/**
	 * Looks up a currency by code and maps its fields to keys "0" to "6" and "10". A null result
	 * becomes a CurCodeNotFound error.
	 */
	private Content getCurrency(IVelnovioDao ibankDao, String code) throws SinkerException {
		try {
			Content content;
			CurrencyInfo currencyInfo = (CurrencyInfo) ibankDao.loadCurrencyInfoByCode(code);
										
			if (currencyInfo==null)
				throw new SinkerException(4, Messages.get("CurCodeNotFound", code));
				
			content = new Content();
			content.put("0", currencyInfo.num_code);
		    content.put("1", currencyInfo.iso_code);
		    content.put("2", currencyInfo.name);
		    content.put("3", currencyInfo.nameV);
		    content.put("4", currencyInfo.nameR);
		    content.put("5", currencyInfo.nameP);
		    // Concatenating with "" turns the numeric decimals field into a string, since Content
		    // values here are strings.
		    content.put("6", currencyInfo.decimals + "");			    
			content.put("10", String.valueOf(currencyInfo.zState));
			
			return content;

		} catch (Ff e) {
			Handler.writeLog("ReferenceItemLoader: " + Messages.get("CurCodeNotFound"), e);
			throw new SinkerException(4, Messages.get("CurCodeNotFound", code), e);
		} 		
	}
	    
	private Content getCurrencyRate(IVelnovioDao ibankDao, String isoCode, String dateStr) throws SinkerException {		
	    // Requires the day.month.year pattern. The same formatter also writes the returned date,
	    // so the reply uses the input's pattern.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	    Date date = null;
	    
		try {
			// Text that does not fit the pattern raises ParseException, which is reported as a
			// wrong-format error naming the given text.
			date = dateFormat.parse(dateStr);
			Rate rate = ibankDao.loadExistsRate(isoCode, date);
			
			Content content = new Content();
			
			// Only keys "0", "1", "2" and "4" are filled; no key "3" is written.
			content.put("0", rate.isoCode);
			content.put("1", dateFormat.format(rate.date));
			content.put("2", NumberUtils.format(rate.cbr, 2,10));				       							       
			content.put("4", Integer.toString(rate.nominal));				                                 
			 			
			return content;								
		 } catch (ParseException e1) {
				throw new SinkerException(4, Messages.get("query.date.wrongformat", dateStr), e1);
		 }
	}			

	private Content getCountry(IVelnovioDao ibankDao, String code) throws SinkerException {
		try {
			Content content;
			CountryInfo countryInfo;
				
			// The DAO returns a list; only its first element is used, and an empty list is
			// reported as CountryCodeNotFound.
			List countryInfoList = ibankDao.listCountryInfo(code);
			if (countryInfoList.isEmpty()==false) countryInfo=(CountryInfo)countryInfoList.get(0);
			else
				throw new SinkerException(4, Messages.get("CountryCodeNotFound", code));
				
			content = new Content();
			content.put("0", countryInfo.code);
			content.put("1", countryInfo.name);
			content.put("2", countryInfo.ziso_code);
			content.put("3", countryInfo.name_latin);
			content.put("4", countryInfo.ibanISOCode);			
			content.put("5", countryInfo.ibanLength);	    	
			
			return content;

		} catch (Ff e) {
			Handler.writeLog("ReferenceItemLoader: " + Messages.get("CountryCodeNotFound", code), e);
			throw new SinkerException(4, Messages.get("CountryCodeNotFound", code), e);
		} 		
	}

    /**
     * Maps a Russian bank identifier record to "ID" plus keys "0" to "5", with the object id and
     * the state turned into strings.
     */
    private Content getBIC(IVelnovioDao ibankDao, String bicCode) {
    	
		RussianSWIFTInfo info = (RussianSWIFTInfo) ibankDao.loadExistRussianSwiftInfo(bicCode);

		Content content = new Content();
        content.put("ID", info.oid.toString());
        content.put("0", info.bic);
        content.put("1", info.name);
        content.put("2", info.account);
        content.put("3", info.city);
        content.put("4", info.regn);
        content.put("5", Integer.toString(info.zState));

		return content;
	}

	private Content getSWIFT(IVelnovioDao ibankDao, String swiftCode) throws SinkerException {
        try {
        	// The code is upper-cased before lookup, so "abcd" and "ABCD" find the same record.
        	swiftCode = swiftCode.toUpperCase(); 
			Content content;
			
			// If the SWIFT reference schema is absent, the lookup is not attempted and
			// SwiftRefNotFound is reported.
			if (!ibankDao.existsSchema(SWIFTInfo.class)) 
				throw new SinkerException(4, Messages.get("SwiftRefNotFound"));
				
			SWIFTInfo info = ibankDao.loadExistSwiftInfo(swiftCode); 
			
			content = new Content();
			content.put("ID", info.oid.toString());
			content.put("0", info.bic);
			content.put("1", info.name);
			content.put("2", info.city);
			// A null address or country code is sent as an empty string instead.
			content.put("3", correctStringValue(info.address));
			content.put("4", correctStringValue(info.country_code));
			
			return content;
			
        } catch (Ff e) {
        	Handler.writeLog("ReferenceItemLoader: " + Messages.get("SwiftCodeNotFound", swiftCode), e);
        	throw new SinkerException(4, Messages.get("SwiftCodeNotFound", swiftCode), e);
        } 		
	}

	private Content getBudget(IVelnovioDao ibankDao, String oidStr) throws SinkerException {
        try {
			// The key must be a decimal number; new Long throws NumberFormatException on other
			// text. The found record is turned into Content by the shared RefInformator.
			BudgetInfo info = BudgetUtils.findBudgetInfo(ibankDao, new Long(oidStr));
			return RefInformator.REF_INFORMATOR.toContent(true, info);
        } catch (Ff e) {
        	Handler.writeLog("ReferenceItemLoader: " + Messages.get("CanNotLoadBudgetRef"), e);
        	throw new SinkerException(4, Messages.get("CanNotLoadBudgetRef"), e);
        } 		
	}

	/**
	 * Maps null to "" and returns any other string unchanged.
	 */
	private String correctStringValue(String str) {
		if (str == null) return "";
		return str;
	}
	
}

/*
 * Registers a new public key: it builds a Client XML document from the user's form data, generates
 * a key pair on the crypto engine, and sends the document to the server as a REG_KEY request.
 * invoke drives the sequence createXmlClientInfo, then sendServerRequest, and turns the transport
 * reply into a ServerResponse. createXmlClientInfo either writes the full organization, person,
 * account and key-owner blocks, or only the key-owner block, before adding the public key. Key
 * generation must come before the PublicKey attributes are read, because the encoded key and
 * algorithm come from the engine's generated key. parseBillInfo groups accounts into one Bank
 * block per identifier code.
 */
package com.melrinia.sinker;

import __.Ff;

import com.melrinia.security.CryptoEngine;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.OIDS;
import com.melrinia.security.gost.FaultyCryptoException;
import com.melrinia.security.gost.ForbiddenCryptoException;
import com.melrinia.security.gost.UnsupportedMechanismException;
import com.melrinia.security.scard.SmartCardException;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.util.Utils;
import com.melrinia.util.xml.XMLElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Обработчик события регистрации открытого ключа.</p> 
 */
public class SyncRegisterKey implements ServerRequestHandler {
	
	/**
	 * Выполнение регистрации нового ключа.
	 * 
	 * @param request - Запрос на исполнение. 
	 * @return ServerResponse - Результат выполнения запроса.
	 * @throws SinkerException
	 */
	public ServerResponse invoke(ServerRequest request) throws SinkerException {

		// Logs the start, builds and sends the document, and logs the end only on success.
		try {
			Handler.writeLog("SyncRegisterKey: Регистрация нового ключа. Начало.");

			// The request data must be a map of form fields; createXmlClientInfo reads it by field
			// name.
			Map<String, Object> data = (Map<String, Object>) request.data;
			
			XMLElement xmlClient = createXmlClientInfo(data);
			ServerResponse response = sendServerRequest(xmlClient);
			
			Object responseObject = response.getData();
			
			// A Throwable in the reply is not thrown. It is returned as an "error" response
			// carrying its message, so the caller sees the server's failure text.
			if (responseObject instanceof Throwable) {
				Throwable err = (Throwable) responseObject;				
				return new ServerResponse(request.uid, err.getMessage(), "error");
			}

			Handler.writeLog("SyncRegisterKey: Регистрация нового ключа. Конец.");
			// On success the server's data is passed through as "raw-properties".
			return new ServerResponse(request.uid, responseObject, "raw-properties");
		
		} catch (SmartCardException se) {
			// Smart card failures keep their own message in the SinkerException, so the user sees
			// the card error text.
			Handler.writeLog(se);
			throw new SinkerException(4, se.getMessage());
		} catch (SinkerException e) {
			// SinkerException is rethrown unchanged; without this catch it would fall into the
			// generic handler below and lose its message.
			throw e;
		} catch (Exception e) {		
			// Any other failure, including the RuntimeException wrapping a key generation error,
			// is logged with its cause and reported with a fixed message.
			Handler.writeLog("SyncRegisterKey: Ошибка при регистрации нового ключа", e);
			throw new SinkerException(4, "Ошибка при регистрации нового ключа");		
		}
		
	}

	/**
	 * Передача сгенерированных данных и создание запроса на сервер. 
	 * 
	 * @param xmlClient - XML с данными пользователя
	 * @return ServerResponse - Результат запроса.
	 * @throws SinkerException
	 */
	public ServerResponse sendServerRequest(XMLElement xmlClient) throws SinkerException {
		
		// The request goes to the "registry" URL with format "gzip"; the XML document is the
		// request body.
		Properties properties = new Properties();
		properties.put("Format", "gzip");
		properties.put("URL", "registry");
	
		ServerRequest request = new ServerRequest("REG_KEY", properties, xmlClient);
		
		return TransportSystem.doRequest(request);
		
	}

	/**
	 * Создание XML с данными пользователя и открытым ключом.
	 * 
	 * @param receivedData - Данные, полученные от пользователя.
	 * @return XMLElement - XML с данными пользователя
	 * @throws Ff
	 */
	public XMLElement createXmlClientInfo(Map<String, Object> receivedData) throws Ff {
		
		// The same engine instance is used for key generation and later for reading the generated
		// key and device data, so it must stay one object.
		CryptoEngine engine = CryptoHelper.getEngine();
		XMLElement xmlClient = new XMLElement("Client", true); 
		// True when the form has no organization name or carries generate_more equal to
		// "generate_more". In that case only KeyOwner and PublicKey are written.
		boolean appendingAdditionalInfo = (receivedData.get("organizationName") == null) || "generate_more".equals(receivedData.get("generate_more"));
		
		if (!appendingAdditionalInfo) {
			// Создание блока с данными организации.
			XMLElement xmlOrganizationInfo = new XMLElement("OrganizationInfo", true);
			
			addAttribute(xmlOrganizationInfo, "INN", (String) receivedData.get("inn"));
			addAttribute(xmlOrganizationInfo, "OKPO", (String) receivedData.get("okpo"));
			addAttribute(xmlOrganizationInfo, "KPP", (String) receivedData.get("kpp"));
			addAttribute(xmlOrganizationInfo, "OGRN", (String) receivedData.get("ogrn"));
			addAttribute(xmlOrganizationInfo, "REGISTRATION_DATE", (String) receivedData.get("registrationDate"));
			addAttribute(xmlOrganizationInfo, "GOS_REG_DATE", (String) receivedData.get("gosRegDate"));
			addAttribute(xmlOrganizationInfo, "TYPE", (String) receivedData.get("type"));
			addAttribute(xmlOrganizationInfo, "LAST_NAME", (String) receivedData.get("mainLastName"));
			addAttribute(xmlOrganizationInfo, "FIRST_NAME", (String) receivedData.get("mainFirstName"));
			addAttribute(xmlOrganizationInfo, "MIDDLE_NAME", (String) receivedData.get("mainMiddleName"));
			addAttribute(xmlOrganizationInfo, "ORGANIZATION_NAME", (String) receivedData.get("organizationName"));
			addAttribute(xmlOrganizationInfo, "FULL_ORGANIZATION_NAME", (String) receivedData.get("fullOrganizationName"));
			addAttribute(xmlOrganizationInfo, "ORGANIZATION_NAME_EN", (String) receivedData.get("organizationNameEng"));
			addAttribute(xmlOrganizationInfo, "ADDRESS", (String) receivedData.get("address"));
			addAttribute(xmlOrganizationInfo, "FACT_ADDRESS", (String) receivedData.get("factAddress"));
			addAttribute(xmlOrganizationInfo, "ADDRESS_EN", (String) receivedData.get("addressEng"));
			addAttribute(xmlOrganizationInfo, "NOTIFICATION_PHONE", (String) receivedData.get("notificationPhone"));
			addAttribute(xmlOrganizationInfo, "EMAIL", (String) receivedData.get("email"));
			
			// Children are added in a fixed order: OrganizationInfo, ResponsiblePerson, KeyOwner,
			// AdditionalInfo, Bank blocks, PublicKey.
			xmlClient.addChild(xmlOrganizationInfo);
			
			// Создание блока с данными ответственного лица.
			XMLElement xmlResponsiblePerson = new XMLElement("ResponsiblePerson", true);
			
			addAttribute(xmlResponsiblePerson, "LAST_NAME", (String) receivedData.get("lastName"));
			addAttribute(xmlResponsiblePerson, "FIRST_NAME", (String) receivedData.get("firstName"));
			addAttribute(xmlResponsiblePerson, "MIDDLE_NAME", (String) receivedData.get("middleName"));
			addAttribute(xmlResponsiblePerson, "PHONE", (String) receivedData.get("phone"));
			addAttribute(xmlResponsiblePerson, "FAX", (String) receivedData.get("fax"));
					
			xmlClient.addChild(xmlResponsiblePerson);

		}
		
		// Создание блока с данными владельца ключа.
		XMLElement xmlKeyOwner = new XMLElement("KeyOwner", true);
		
		// Заполнение только необходимых полей.
		addAttribute(xmlKeyOwner, "LAST_NAME", (String) receivedData.get("lastNameKeyOwner"));
		addAttribute(xmlKeyOwner, "FIRST_NAME", (String) receivedData.get("firstNameKeyOwner"));
		addAttribute(xmlKeyOwner, "MIDDLE_NAME", (String) receivedData.get("middleNameKeyOwner"));		
		addAttribute(xmlKeyOwner, "POSITION", (String) receivedData.get("position"));
		addAttribute(xmlKeyOwner, "IDCARD_TYPE", (String) receivedData.get("identityCard"));
		addAttribute(xmlKeyOwner, "IDCARD_SERIAL", (String) receivedData.get("series"));
		addAttribute(xmlKeyOwner, "IDCARD_NUMBER", (String) receivedData.get("number"));
		addAttribute(xmlKeyOwner, "IDCARD_ISSUE_DATE", (String) receivedData.get("issueDate"));
		addAttribute(xmlKeyOwner, "IDCARD_ISSUER", (String) receivedData.get("issuer"));
		addAttribute(xmlKeyOwner, "IDCARD_CODE_SUBDIVISION", (String) receivedData.get("codeSubdivision"));
		addAttribute(xmlKeyOwner, "IDCARD_OTHER", (String) receivedData.get("identityCardOther"));
		
		xmlClient.addChild(xmlKeyOwner);
		
		
		
		if (!appendingAdditionalInfo) {
			// Создание блока с дополнительной информацией.
			XMLElement xmlAdditionalInfo = new XMLElement("AdditionalInfo", true);
			addAttribute(xmlAdditionalInfo, "LOCK_WORD", (String) receivedData.get("lockWord"));
			
			xmlClient.addChild(xmlAdditionalInfo);

			// Заполнение блока с банковскими реквизитами. 
			List<Map<String,String>> rawBillAccountsInfo = (List<Map<String,String>>) receivedData.get("accounts");
			// The accounts list is read only in full mode, so the short form does not need an
			// "accounts" field.
			Map<String, XMLElement> xmlBillAccountsInfo = parseBillInfo(rawBillAccountsInfo);
			
			// The map is a HashMap, so the Bank blocks follow its key order, not the order of the
			// input list.
			for (String bic : xmlBillAccountsInfo.keySet()) {
				XMLElement xmlBillInfo = (XMLElement) xmlBillAccountsInfo.get(bic);
				xmlClient.addChild(xmlBillInfo);
			}
		}		

		// Создание блока с открытым ключом.
		XMLElement xmlPublicKey = new XMLElement("PublicKey", true);
				
		String cryptoType = (String) receivedData.get("cryptoType");
		// The provider attribute takes the form's cryptoType as is; the key spec class name is
		// fixed.
		xmlPublicKey.setAttribute("provider", cryptoType);
		xmlPublicKey.setAttribute("keySpec", "com.melrinia.security.gost.server.GOSTPublicKeySpec");

		// A keystore URL with the "file" protocol means a file-based store rather than a hardware
		// device; this affects the parameter set and the chip type.
		final boolean isFileKeystore = "file".equals(engine.getKeystoreURL().getProtocol());
		String publicKeyParams = null;
		// Three token types, and the two ccom types on a file keystore, use the 2012 parameter set
		// from the property, with CryptoPro-A as its default. All other cases use the 2001 set.
		if ("rutoken_2".equals(cryptoType) || "rutoken_2100".equals(cryptoType) || "angara".equals(cryptoType) || (isFileKeystore && ("ccom34".equals(cryptoType) || "ccom341".equals(cryptoType)))) {
		    publicKeyParams = SystemProperties.load("crypto.GOST3410-2012ECP.paramset", "id-GostR3410-2012-256-CryptoPro-A-ParamSet");
		} else {
		    publicKeyParams = SystemProperties.load("crypto.GOST3410ECP.paramset", "");
		    // Only the B or C sets, compared ignoring case, are kept; any other value, including
		    // an unset property (""), becomes the A set.
		    if (!"id-GostR3410-2001-CryptoPro-B-ParamSet".equalsIgnoreCase(publicKeyParams) && !"id-GostR3410-2001-CryptoPro-C-ParamSet".equalsIgnoreCase(publicKeyParams))
		        publicKeyParams = "id-GostR3410-2001-CryptoPro-A-ParamSet";
		}
		
		// Without a seed, null is passed to the engine; with one, its bytes in the platform
		// default charset are passed.
		String seed = (String) receivedData.get("seed");
		try {
            if (seed == null) {
                engine.generateKeyPair(null, publicKeyParams);
            } else {
                engine.generateKeyPair(seed.getBytes(), publicKeyParams);
            }
		} catch (ForbiddenCryptoException | FaultyCryptoException | UnsupportedMechanismException e) {
			// Crypto exceptions are wrapped unchecked, so invoke's generic catch reports them.
			throw new RuntimeException(e);
		}
		xmlPublicKey.setAttribute("paramId", publicKeyParams);
		// The generated public key is hex-encoded after generateKeyPair, so it matches the pair
		// just made.
		xmlPublicKey.setAttribute("encoded", Utils.bytesToHex(engine.getGeneratedPublicKey().getEncoded()));
		xmlPublicKey.setAttribute("tokenSerial", receivedData.get("tokenSerial"));
		// A file keystore has no hardware chip, so an empty chip type is sent.
		xmlPublicKey.setAttribute("tokenChipType", isFileKeystore ? "" : engine.getHwDeviceChipType());
		
		XMLElement xmlAlgorithm = new XMLElement("algorithm", true);
		// The algorithm name is looked up from the generated key's algorithm OID.
		xmlAlgorithm.setAttribute("name", OIDS.getName(engine.getGeneratedPublicKey().getAlgParams().getAlgorithmOID()));
		xmlPublicKey.addChild(xmlAlgorithm);
		
		xmlClient.addChild(xmlPublicKey);
		
		return xmlClient;
	}
	
	/**
	 * A null value adds nothing, so fields missing from the form produce no element; otherwise it
	 * adds an attr child with name and val.
	 */
	private void addAttribute(XMLElement target, String name, String value) {
		if (value == null)
			return;
		XMLElement attr = new XMLElement("attr", true);
		attr.setAttribute("name", name);
		attr.setAttribute("val", value);
		target.addChild(attr);
	}


	/**
	 * Заполнение информации о счетах пользователя.
	 * 
	 * @param rawBillAccountsInfo - Массив с данными о счетах пользователя. <br>
	 * Каждый элемент массива - Map с информацией о счете.
	 * @return Map<String,XMLElement> - Массив XML-элементов с банковскими реквизитами.  
	 */
	private Map<String, XMLElement> parseBillInfo(List<Map<String,String>> rawBillAccountsInfo) {
		// Keyed by bank identifier code. For example, accounts (A,1), (A,2) and (B,3) yield two
		// Bank blocks, A holding accounts 1 and 2.
		Map<String, XMLElement> bills = new HashMap<String, XMLElement>(); 

		Map<String, String> info;				
		for (Map<String, String> rawBillInfo : rawBillAccountsInfo) {
			info = (Map<String, String>) rawBillInfo;						
			String bic = info.get("bic");

			XMLElement xmlBillData;
			XMLElement xmlClientAccounts;
			XMLElement childNode;
			
			// The first account of a code creates the Bank block with BIC as child 0 and
			// ClientAccounts as child 1.
			if (!bills.containsKey(bic)) {
				xmlBillData = new XMLElement("Bank", true);
				
				childNode = new XMLElement("BIC", true);
				childNode.setAttribute("type", "BIC");
				childNode.setAttribute("code", bic);
				xmlBillData.addChild(childNode);
				
				xmlClientAccounts = new XMLElement("ClientAccounts", true);
				xmlBillData.addChild(xmlClientAccounts);
		
				childNode = new XMLElement("Account", true);
				childNode.setAttribute("number", (String) info.get("number"));
				xmlClientAccounts.addChild(childNode);
				
				bills.put(bic, xmlBillData);
			} else {
				xmlBillData = (XMLElement) bills.get(bic);
				Vector child = xmlBillData.getChildren();
				// Later accounts of the same code rely on ClientAccounts being child 1, as built
				// in the branch above.
				xmlClientAccounts = (XMLElement) child.elementAt(1);
				
				childNode = new XMLElement("Account", true);
				childNode.setAttribute("number", (String) info.get("number"));
				xmlClientAccounts.addChild(childNode);				
			}
					
		}
				
		return bills;
	}
	
}

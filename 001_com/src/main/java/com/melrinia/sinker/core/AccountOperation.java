/*
 * Carries one account operation's data in public fields and converts it into a protocol Content of
 * type "doc/extract" whose keys are short codes. Strings pass through addFieldValue so that null
 * becomes an empty string, dates use DateUtils formats, and amounts use the number formats the
 * caller passes in. The account number and the operation date come from toContent's arguments
 * rather than from the accountId and date fields.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Ассоциативный массив данных для создания операции по счету в УН.
 */
public class AccountOperation extends VelnovioOrm {
  public int accountId;
  public Date date;
  public String operationCode;
  public Date documentDate;
  public String documentNumber;
  public BigDecimal debit;
  public BigDecimal credit;
  public String corrAcc;
  public String corrName;
  public String corrInn;
  public String corrBankBic;
  public String corrBankAcc;
  public String corrBankName;
  public String paymentPurpose;
  public String rurOperAmount;
  public String rcptKpp;
  public String zName;
  public String zInn;
  public String zKpp;
  public String zBankBic;
  public String zBankAcc;
  public String zBankName;
  public String rezField;
  public String chargeCreator;
  public String chargeKbk;
  public String chargeOkato;
  public String chargeBasis;
  public String chargePeriod;
  public String chargeNumDoc;
  public String chargeDateDoc;
  public String chargeType;
  public Date valueDate;
  public String zzBudgetCode;
  public String zzzClnAcc;
  public String zzzQueue;
  public String zzzzKeyId;
  public String zzzzSignTs;
  public String zzzzSign;
  public String zzzzOwneKeyInf;
  public String zzzzOperId;
  public String zzzzOperatorId;
  public String zzzzzConditionPayType;
  public String zzzzzConditionPay;
  public String zzzzzPaymentType;
  public String zzzzzAppDocId;
  public String zzzzzAppDocType;
  public String zzzzzzNumPartialPay;
  public String zzzzzzPayDocCipher;
  public Date zzzzzzPayDocDate;
  public BigDecimal zzzzzzRemainderSum;
  public String zzzzzzPayDocNum;
  public String zzzzzzzDocCurrency;
  public BigDecimal zzzzzzzDocSum;
  public String zzzzzzzOperationRef;
  public Date zzzzzzzzincomeBankDate;
  public Date zzzzzzzzcreditDate;
  public String zzzzzzzzzoperHash;
  public String zzzzzzzzzzdocumentId;
  public String zzzzzzzzzzzCode;
  public BigDecimal zzzzzzzzzzzzCreditDebtAmount;
  public BigDecimal zzzzzzzzzzzzRate;
  public String zzzzzzzzzzzzReasonPayment;
  public BigDecimal zzzzzzzzzzzzRest;
  public String zzzzzzzzzzzzzOperationUid;
  public String zzzzzzzzzzzzzzOperContent;
  public String zzzzzzzzzzzzzzzCodePurpose;
  public String zzzzzzzzzzzzzzzzPayDocAbsId;

  /**
   * filterDate is formatted unconditionally, so it must not be null; sinkRateNumberFormat is used
   * only for RATE, all other amounts use sinkNumberFormat.
   */
  public Content toContent(String accountNumber, Date filterDate, NumberFormat sinkNumberFormat, NumberFormat sinkRateNumberFormat, boolean filterDateWithoutTime) {

    DateFormat sdf = DateUtils.getSDF();

    Content ef = new Content();
    ef.put("Content-Type", "doc/extract");
    ef.put("AC", accountNumber);
    ef.put("OC", addFieldValue(operationCode));
    // OD takes filterDate, not the date field, as a date only or as a timestamp depending on
    // filterDateWithoutTime.
    ef.put("OD", filterDateWithoutTime ? sdf.format(filterDate) : DateUtils.getTSDF().format(filterDate));
    ef.put("DD", documentDate != null ? sdf.format(documentDate) : "");
    ef.put("ND", addFieldValue(documentNumber));
    ef.put("D", debit != null ? sinkNumberFormat.format(debit) : "");
    ef.put("C", credit != null ? sinkNumberFormat.format(credit) : "");

    // OPER_TYPE is "-1" whenever debit is set, even if credit is too, and "1" otherwise, including
    // when both are null; OPER_AMOUNT likewise prefers debit, then credit, then "". Example: debit
    // null and credit 150 give OPER_TYPE "1" and OPER_AMOUNT formatted from 150.
    ef.put("OPER_TYPE", debit != null ? "-1": "1");
    ef.put("OPER_AMOUNT", debit != null ? sinkNumberFormat.format(debit) : (credit != null ? sinkNumberFormat.format(credit) : ""));

    ef.put("PD", null);
    ef.put("CA", addFieldValue(corrAcc));
    ef.put("CN", addFieldValue(corrName));
    ef.put("CI", addFieldValue(corrInn));
    ef.put("CBB", addFieldValue(corrBankBic));
    ef.put("CBA", addFieldValue(corrBankAcc));
    ef.put("CBN", addFieldValue(corrBankName));
    ef.put("NP", addFieldValue(paymentPurpose));
    // rurOperAmount is text, so it is parsed into a BigDecimal before formatting; e.g. "1234.5" is
    // reformatted with sinkNumberFormat, and text that is not a number throws
    // NumberFormatException.
    ef.put("RP", StringUtils.isNotEmpty(rurOperAmount) ? sinkNumberFormat.format(new BigDecimal(rurOperAmount)) : "");
    ef.put("CKPP", addFieldValue(rcptKpp));
    ef.put("CC", addFieldValue(chargeCreator));
    ef.put("CK", addFieldValue(chargeKbk));
    ef.put("CO", addFieldValue(chargeOkato));
    ef.put("CB", addFieldValue(chargeBasis));
    ef.put("CP", addFieldValue(chargePeriod));
    ef.put("CND", addFieldValue(chargeNumDoc));
    ef.put("CDD", addFieldValue(chargeDateDoc));
    ef.put("CT", addFieldValue(chargeType));
    ef.put("RF", addFieldValue(rezField));
    ef.put("UN", addFieldValue(zName));
    ef.put("UI", addFieldValue(zInn));
    ef.put("UKPP", addFieldValue(zKpp));
    ef.put("UBB", addFieldValue(zBankBic));
    ef.put("UBA", addFieldValue(zBankAcc));
    ef.put("UBN", addFieldValue(zBankName));
    ef.put("UA", addFieldValue(zzzClnAcc));
    // VD, PDD, RS, DS, IBD and CD are put only when their value is non-null, so their keys are
    // absent rather than empty; every other key is always present.
    if(valueDate!=null){
      ef.put("VD", sdf.format(valueDate));
    }
    ef.put("BC", addFieldValue(zzBudgetCode));
    ef.put("QUEUE", addFieldValue(zzzQueue));
    ef.put("KEY_ID", addFieldValue(zzzzKeyId));
    ef.put("SIGN", addFieldValue(zzzzSign));
    ef.put("SIGN_TS", addFieldValue(zzzzSignTs));
    ef.put("OWNER_KEY_INF", addFieldValue(zzzzOwneKeyInf));
    ef.put("OPERID", addFieldValue(zzzzOperId));
    ef.put("OPERATOR_ID", addFieldValue(zzzzOperatorId));
    ef.put("CONDITION_PAY_TYPE", addFieldValue(zzzzzConditionPayType));
    ef.put("CONDITION_PAY", addFieldValue(zzzzzConditionPay));
    ef.put("PT", addFieldValue(zzzzzPaymentType));

    ef.put("ADI", addFieldValue(zzzzzAppDocId));
    ef.put("ADT", addFieldValue(zzzzzAppDocType));
    ef.put("NPP", addFieldValue(zzzzzzNumPartialPay));
    ef.put("PDC", addFieldValue(zzzzzzPayDocCipher));
    if(zzzzzzPayDocDate!=null){
      ef.put("PDD", addFieldValue(sdf.format(zzzzzzPayDocDate)));
    }
    if(zzzzzzRemainderSum!=null){
      ef.put("RS", addFieldValue(sinkNumberFormat.format(zzzzzzRemainderSum)));
    }
    ef.put("PDN", addFieldValue(zzzzzzPayDocNum));
    ef.put("DC", addFieldValue(zzzzzzzDocCurrency));
    if(zzzzzzzDocSum!=null){
      ef.put("DS", addFieldValue(sinkNumberFormat.format(zzzzzzzDocSum)));
    }

    ef.put("REF", addFieldValue(zzzzzzzOperationRef));
    if(zzzzzzzzincomeBankDate != null){
      ef.put("IBD", sdf.format(zzzzzzzzincomeBankDate));
    }
    if(zzzzzzzzcreditDate != null){
      ef.put("CD", sdf.format(zzzzzzzzcreditDate));
    }
    ef.put("IDD", addFieldValue(zzzzzzzzzzdocumentId));
    ef.put("CODE", addFieldValue(zzzzzzzzzzzCode));
    // CDA, RATE and REST are always put, as "" when the amount is null.
    ef.put("CDA", addFieldValue((zzzzzzzzzzzzCreditDebtAmount!=null?sinkNumberFormat.format(zzzzzzzzzzzzCreditDebtAmount):"")));
    ef.put("RATE", addFieldValue(zzzzzzzzzzzzRate!=null?sinkRateNumberFormat.format(zzzzzzzzzzzzRate):""));
    ef.put("REASON_PAYMENT", addFieldValue(zzzzzzzzzzzzReasonPayment));
    ef.put("REST", addFieldValue(zzzzzzzzzzzzRest!=null?sinkNumberFormat.format(zzzzzzzzzzzzRest):""));
    ef.put("OPERATION_UID", addFieldValue(zzzzzzzzzzzzzOperationUid));
    // HASH is filled from the operation hash field.
    ef.put("HASH", addFieldValue(zzzzzzzzzoperHash));
    ef.put("OPER_CONTENT", addFieldValue(zzzzzzzzzzzzzzOperContent));
    ef.put("CODE_PURPOSE", addFieldValue(zzzzzzzzzzzzzzzCodePurpose));

    return ef;
  }

  /**
   * @param strValue
   * @return Если строка null, то пустая строка, иначе - сама строка
   */
  private String addFieldValue(String strValue) {
    if (strValue == null) {
      return "";
    }
    else {
      return strValue;
    }
  }
}

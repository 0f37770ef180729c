/*
 * Converts a Criterion into a flat Gson JsonObject: serialize reads each getter once and writes it
 * under a fixed upper-case key, turning dates, amounts, enums and counts into strings first. Each
 * optional value gets a null check, so a missing value is written as JSON null by addProperty
 * instead of failing in the conversion call.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.accept_criterion.AcceptLimitType;
import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.LimitDocType;
import com.melrinia.sinker.util.NumberUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CriterionAdapter implements JsonSerializer<Criterion> {
	@Override
	public JsonElement serialize(Criterion src, Type typeOfSrc, JsonSerializationContext context) {

		// A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
		// shared between concurrent serializations; dates come out as two-digit day, two-digit
		// month and four-digit year, separated by dots.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");

        JsonObject result = new JsonObject();
        // Type and state are converted with no null check, so a Criterion that reaches here must
        // have both set, or toString throws a NullPointerException.
        result.addProperty("TYPE", src.getType().toString());
        result.addProperty("BUDGET_ITEM_CODE", src.getBudgetItemCode());
        result.addProperty("BUDGET_ITEM_DESCRIPTION", src.getBudgetItemDescription());

        BigDecimal excessAmount = src.getExcessAmount();
        result.addProperty("EXCESS_AMOUNT",
                excessAmount == null ? null : NumberUtils.format(excessAmount, 2, 2, true));

        result.addProperty("CONTRACT_NUM", src.getContractNum());
        result.addProperty("CONTRACT_STATE", src.getContractState());

        Date beginDate = src.getBeginDate();
        Date endDate = src.getEndDate();
        result.addProperty("BEGIN_DATE", beginDate == null ? null : dateFormatter.format(beginDate));
        result.addProperty("END_DATE", endDate == null ? null : dateFormatter.format(endDate));

        result.addProperty("RCPT_BANK_BIC", src.getRcptBankBic());
        result.addProperty("RCPT_BANK_NAME", src.getRcptBankName());
        result.addProperty("RCPT_NAME", src.getRcptName());
        result.addProperty("BLACK_LIST_NAME", src.getBlackListName());

        AcceptLimitType limitType = src.getLimitType();
        // The limit type is sent as its numeric code in string form, not as its enum name.
        result.addProperty("LIMIT_TYPE", limitType == null ? null : Integer.toString(limitType.getCode()));

        LimitDocType limitDocType = src.getLimitDocType();
        result.addProperty("LIMIT_DOC_TYPE", limitDocType == null ? null : limitDocType.getDocType());

        result.addProperty("RULE_NAME", src.getRuleName());
        result.addProperty("RULE_MSG", src.getRuleMsg());

        result.addProperty("STATE", src.getState().toString());

        result.addProperty("ACCEPTED_COUNT", Integer.toString(src.getAcceptedCount()));
        result.addProperty("ACCEPTORS_COUNT", Integer.toString(src.getAcceptorsCount()));

        return result;
	}
}

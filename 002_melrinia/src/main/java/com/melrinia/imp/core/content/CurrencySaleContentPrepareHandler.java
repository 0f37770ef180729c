package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IRateSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Обработчик формирования содержимого <b>Документов на продажу валюты</b> на <i>подготовительной стадии обработки</i>.<p> 
 * Корректирует сумму комиссии с учетом валюты комиссии, формирует показатель <em>SUM_KIND</em> 
 * (если не был импортирован), производит расчет суммы продажи при импорте только Суммы покупки, 
 * расчет суммы покупки при импорте только Суммы продажи, 
 * а также производит загрузку показателей реквизитов <br/>
 * <i>CLN_OKPO</i>, <i>CLN_INN</i>, <i>CLN_ADDR</i>.
 */
@Bean
public class CurrencySaleContentPrepareHandler {
	
	/**
	 * Обрабатывает документ на стадии подготовки содержимого.
	 *
	 * @param document импортируемый электронный документ
	 * @param clientSource сервис получения информации о клиенте
	 * @param rateSource сервис получения информации о курсах валют банка
	 * @param referenceSource сервис получения информации из справочников
	 * @param corrector корректор комиссии с учетом валюты комиссии
	 */
	@Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
	public void prepareContent(@Inject ImportDocument document, @Inject IClientSource clientSource,
			                   @Inject IRateSource rateSource, @Inject IReferenceSource referenceSource,
			                   @Inject CommissionCurrencyCorrector corrector) {
		String sumKind = document.get("SUM_KIND");
		// Any value other than "1", including null or empty, is normalized to "0".
		if (!"1".equals(sumKind)) {
			sumKind = "0";
		}
		
		document.put("SUM_KIND", sumKind);
		document.put("CLN_OKPO", clientSource.getClientField(ClientFieldKey.OKPO));
		document.put("CLN_INN", clientSource.getClientField(ClientFieldKey.INN));
		document.put("CLN_ADDR", clientSource.getClientField(ClientFieldKey.ADDRESS));
		
		String rateKind;
		// Rates and sums are filled in only for a non-empty rate kind that the reference marks
		// special for this document type.
		if (!ImportUtils.isEmpty(rateKind = document.get("SALE_RATE_KIND")) && 
				       hasSpecialRate(document.getDocType(), rateKind, referenceSource)) {
			
			String saleRate = document.get("SALE_RATE");
			String dateDoc = document.get("DATE_DOC");
			final String ruCurrencyCode = "RUB";
			String saleCurrency = document.get("SALE_CURRENCY");
			
			InfRate currencyRate;
		    
			if (!ImportUtils.isEmpty(saleRate)) {
				// An imported rate is used as is, with both nominals set to 1.
				currencyRate = new InfRate(ImportUtils.parseDate(dateDoc), new BigDecimal(saleRate), 
						ruCurrencyCode, saleCurrency, 1, 1);
			} else {
				// The currency arguments are in the opposite order to the purchase handler, with
				// RUB first.
				currencyRate = rateSource.getBankRate(document.get("CLN_BNK_NAME"), 
						ruCurrencyCode, saleCurrency, dateDoc);
			}
			
			// Without a rate from either source, neither the rate nor any sum is filled in.
			if (currencyRate != null) {
				// An imported rate is never replaced by the bank rate.
				if (ImportUtils.isEmpty(saleRate)) {
					document.put("SALE_RATE", currencyRate.getRate().toString());
				}
				
				String approximationMode = clientSource.getClientProperty("currency_exchange.approximation.mode");
				String saleSum = document.get("SALE_SUM");
				String receivedSum;
				// The second check below uses the values read here, before SALE_SUM is written, so
				// at most one of the two sums is derived. When both or neither were imported
				// nothing is recalculated. SUM_KIND is set to the same kind passed to
				// calculateSum: "1" when RECEIVED_SUM is the source and "0" when SALE_SUM is.
				if (!ImportUtils.isEmpty(receivedSum = document.get("RECEIVED_SUM")) && ImportUtils.isEmpty(saleSum)) {
					document.put("SALE_SUM", calculateSum(receivedSum, 1, currencyRate, approximationMode));
					document.put("SUM_KIND", "1");
				}
				
				if (ImportUtils.isEmpty(receivedSum) && !ImportUtils.isEmpty(saleSum)) {
					document.put("RECEIVED_SUM", calculateSum(saleSum, 0, currencyRate, approximationMode));
					document.put("SUM_KIND", "0");
				}
			}
		}
		// Runs for every document, whether or not the special-rate branch was taken.
		corrector.apply("COMMISSION_ACCOUNT", "COMMISSION_SUM", "COMMISSION_CURRENCY", "COMMISSION_KIND");
	}
	
	/**
     * Расчитывает сумму покупки или сумму продажи в зависимости от параметра {@code sumKind}.
     * 
     * @param sum сумма покупки/продажи
     * @param sumKind признак суммы 
     * (0 – расчет по сумме продажи, 1 – расчет по сумме покупки)
     * @param currencyRate курс покупки/продажи валюты
     * @param approximationMode <b>math</b> – математическая аппроксимация, 
     * иначе – нематематическая аппроксимация
     * @return рассчитанная сумма покупки/продажи, иначе null
     */
    private String calculateSum(final String sum, final int sumKind,
            final InfRate currencyRate, final String approximationMode) {
        try {
            if (sumKind == 1) {
                return calculateOriginalSum(new BigDecimal(sum), currencyRate.getRate(), new BigDecimal(currencyRate.getNominalFrom()),
                        approximationMode).toString();
            } else {
                return calculateDerivedSum(new BigDecimal(sum), currencyRate.getRate(), new BigDecimal(currencyRate.getNominalTo()), approximationMode).toString();
            }
        } catch (NumberFormatException nfe) {
            // The caller stores this null, so an unparsable sum leaves the derived field null.
            return null;   
        }
    }
    
    /**
     * Производит расчет относительной суммы по окончании операции покупки/продажи.
     * 
     * Расчет производится по следующей формуле:
     * SUM_B = (SUM_A * CURRENCY_RATE) / NOMINAL , где:
     * 
     * SUM_B – относительная (продажи или покупки) сумма покупки/продажи с точностью до 2-х десятичных знаков.
     * SUM_A – исходная сумма покупки/продажи.
     * CURRENCY_RATE – курс покупки/продажи валюты.
     * NOMINAL – номинал валюты.
     * 
     * @param sumA исходная сумма покупки/продажи 
     * @param rate курс покупки/продажи валюты
     * @param nominal номинал
     * @param approximationMode <b>math</b> – математическая аппроксимация, 
     * иначе – нематематическая аппроксимация
     * @return рассчитанная относительная сумма покупки/продажи
     */
    private BigDecimal calculateDerivedSum(final BigDecimal sumA,
            final BigDecimal rate, final BigDecimal nominal, final String approximationMode) {
        // Rounding happens once, on the final division. Example: 10.03 * 1.5 / 1 = 15.045 gives
        // 15.05 with HALF_UP and 15.04 with the non-math DOWN mode.
        return ((sumA.multiply(rate)).divide(nominal, 2, getOnSumRoundingMode(approximationMode)));
    }
    
    /**
     * Производит расчет исходной суммы по окончании операции покупки/продажи.
     * 
     * Расчет производится по следующей формуле:
     * 
     * SUM_A = (SUM_B / CURRENCY_RATE) * NOMINAL , где:
     * 
     * SUM_A – исходная сумма покупки/продажи с точностью до 2-х десятичных знаков.
     * SUM_B – относительная (продажи или покупки) сумма покупки/продажи.
     * CURRENCY_RATE – курс покупки/продажи валюты.
     * NOMINAL – номинал валюты.
     * 
     * @param sumB относительная сумма покупки/продажи
     * @param rate курс покупки/продажи валюты
     * @param nominal номинал
     * @param approximationMode <b>math</b> – математическая аппроксимация, 
     * иначе – нематематическая аппроксимация
     * @return рассчитанная исходная сумма покупки/продажи
     */
    private BigDecimal calculateOriginalSum(final BigDecimal sumB,
            final BigDecimal rate, final BigDecimal nominal, final String approximationMode) {
        RoundingMode roundingMode = getAtRateRoundingMode(approximationMode);
        // The quotient is rounded to 2 places before it is multiplied by the nominal. Example:
        // with UP, 100 / 3 gives 33.34, and with nominal 100 the result is 3334.00, not 3333.33.
        // The final setScale does not round again, because the product already has scale 2.
        return (sumB.divide(rate, 2, roundingMode).multiply(nominal)).setScale(2, roundingMode);
    }
    
    /**
     * Определяет RoundingMode при расчете относительной суммы покупки/продажи.
     * @param approximationMode <b>math</b> – математическая аппроксимация, 
     *                    иначе – нематематическая аппроксимация
     * @return RoundingMode
     */
    // В методе calculateDerivedSum делится произведение курса покупки/продажи валюты и ИСХОДНОЙ суммы покупки/продажи
    private RoundingMode getOnSumRoundingMode(String approximationMode) {
        // Only the exact "math" gives half-up rounding; null or any other value selects the
        // directional mode.
        if ("math".equals(approximationMode)) {
            return RoundingMode.HALF_UP;   
        } else {
            // This is the opposite of the purchase handler: the non-math mode rounds the derived
            // sum toward zero and the original sum away from zero.
            return RoundingMode.DOWN;
        }
    }
    
    /**
     * Определяет RoundingMode при расчете исходной суммы покупки/продажи.
     * @param approximationMode <b>math</b> – математическая аппроксимация, 
     *                    иначе – нематематическая аппроксимация
     * @return RoundingMode
     */
    // В методе calculateOriginalSum ОТНОСИТЕЛЬНАЯ сумма покупки/продажи делится на курс покупки/продажи валюты
    private RoundingMode getAtRateRoundingMode(String approximationMode) {
        if ("math".equals(approximationMode)) {
            return RoundingMode.HALF_UP;
        } else {
            return RoundingMode.UP;
        }
    }
	
	/**
	 * Определяет является ли курс {@code rateKind}
	 * специальным курсом на продажу для импортируемого {@code docType} документа.
	 *
	 * @param rateKind вид курса
	 * 
	 * @param docType тип импортируемого документа
	 * 
	 * @param referenceSource сервис получения информации из справочников
	 * 
	 * @return <b>true</b>, если является, иначе <b>false</b>
	 */
	private boolean hasSpecialRate(final String docType, final String rateKind, final IReferenceSource referenceSource) {
		InfFilter filter = new InfFilter("RATE_KIND", rateKind);
		filter.put("DOC_TYPE", docType);
		String specRateFlag = referenceSource.getReferenceTopicField("rate_kind", filter, "SPECIAL_RATE");
		// A missing reference entry (null) means the rate is not special.
		return "1".equals(specRateFlag);
	}
}

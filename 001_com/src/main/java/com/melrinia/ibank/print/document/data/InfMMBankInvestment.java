package com.melrinia.ibank.print.document.data;

/**
 * Сведения о сделке размещения средств на денежном рынке.
 */
public interface InfMMBankInvestment {
}

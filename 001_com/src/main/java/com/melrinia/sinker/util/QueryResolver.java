/*
 * Turns one extended-filter row into a condition fragment for a statement query, or null when the
 * row yields nothing.
 */
package com.melrinia.sinker.util;

import java.util.Locale;

/**
 * Условие запроса операций выписки по расширенному фильтру "поле - операция - значение".
 * Для "не содержит" условие ссылается на сопоставитель {2}, который передает вызывающий.
 */
public class QueryResolver {

    public QueryResolver() {
    }

    /**
     * @param efValue значение, уже экранированное для строки в кавычках
     * @return условие, начинающееся с " &amp;&amp; ", или null, если операция неизвестна или значения нет
     */
    public String buildAddQuery(String efName, String efOperand, String efValue) {
        if (StringUtils.isEmpty(efName) || efOperand == null) {
            return null;
        }
        // Operands are trimmed and upper-cased, so " eq" and "EQ" hit the same case.
        String operand = efOperand.trim().toUpperCase(Locale.ROOT);
        if ("NOT_CONTAINS".equals(operand) || "!HAS".equals(operand)) {
            // The value is not put into this fragment; it only has to be present, and {2} is left
            // for the caller to fill.
            return efValue == null ? null : " && " + efName + " match{2}";
        }
        if (efValue == null) {
            return null;
        }
        // Quotes are added but nothing is escaped here: ("sum", "gt", "100") gives ` &&
        // sum>"100"`.
        String value = "\"" + efValue + "\"";
        switch (operand) {
            case "CONTAINS":
            case "HAS":
                return " && " + efName + " has " + value;
            case "EQUALS":
            case "EQ":
            case "=":
            case "==":
                return " && " + efName + "==" + value;
            case "NOT_EQUALS":
            case "NE":
            case "!=":
                return " && " + efName + "!=" + value;
            case "GT":
            case ">":
                return " && " + efName + ">" + value;
            case "GE":
            case ">=":
                return " && " + efName + ">=" + value;
            case "LT":
            case "<":
                return " && " + efName + "<" + value;
            case "LE":
            case "<=":
                return " && " + efName + "<=" + value;
            default:
                return null;
        }
    }
}

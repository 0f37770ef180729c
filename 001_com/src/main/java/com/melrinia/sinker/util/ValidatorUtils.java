package com.melrinia.sinker.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorUtils {

    private ValidatorUtils() {
    }

    /**
     * Returns null for a valid dd.MM.yyyy date, otherwise the error message. The input must be
     * exactly 10 characters made of digits and dots.
     */
    public static String validateDate(String date) {
        if (validateString(date, 10, true, ".0123456789", true) != null) {
            return Messages.get("incorrectDateSyntax");
        }

        char[] ch = date.toCharArray();
        int countPoints = 0;
        for (int i = 0; i < ch.length; ++i) {
            if (ch[i] == '.') {
                ++countPoints;
            }
        }
        // Exactly two dots are required before the string is split into day, month and year.
        if (countPoints != 2) {
            return Messages.get("incorrectDateSyntax");
        }

        String[] dateArgs = date.split(Pattern.quote("."));
        if (dateArgs.length != 3) {
            return Messages.get("incorrectDateSyntax");
        }
        String strDay = dateArgs[0];
        String strMonth = dateArgs[1];
        String strYear = dateArgs[2];

        if (strYear.length() != 4) {
            return Messages.get("incorrectYear");
        }
        if (strMonth.length() != 2) {
            return Messages.get("incorrectMonth");
        }
        if (strDay.length() != 2) {
            return Messages.get("incorrectDay");
        }
        int day = Integer.parseInt(strDay);
        int month = Integer.parseInt(strMonth);
        int year = Integer.parseInt(strYear);

        // Accepted years are 1900 to 2100 inclusive.
        if (year < 1900 || year > 2100) {
            return Messages.get("incorrectYear");
        }

        if (month <= 0 || month > 12) {
            return Messages.get("incorrectMonth");
        }

        if (day <= 0 || day > 31) {
            return Messages.get("incorrectDay");
        }
        // Calendar months are zero-based, hence month - 1. The actual maximum accounts for leap
        // years, so 29.02.2024 passes and 29.02.2023 does not.
        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        if (day > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return Messages.get("incorrectDay");
        }

        return null;
    }

    /**
     * Проверяет строку
     *
     * @param str Строка
     * @param maxLength Максимальная длина строки, если длина превышана, то есть
     * больше <code>maxLength</code>, то вернется ошибка<br>
     * Если 0, то длина не проверяется
     * @param checkMinLength Если <code>true</code>, то строка короче
     * <code>maxLength</code> считается ошибкой<br>
     * Если <code>false</code>, то проверка на минимальную длину не выполняется
     * @param symbols Строка, состоящая из символов<br>
     * Если строка начинается с регулярного выражения, то ее нужно начинать со
     * слова 'regex:', а после этого указывать регулярное выражение<br>
     * Если <code>null</code> или длина <code>0</code>, то проверка состава
     * символов не запусаетстя
     * @param symbolsAreValid Если <code>true</code>, то будет возвращена ошибка,
     * когда встретиться символ, не входящий в строку
     * <code>symbols</code><br>
     * Если <code>false</code>, то выведится ошибка, если встретится символ,
     * находящийся в строке <code>symbols</code>
     * @return Если проверка не была пройдена, то возвращается описание ошибки,
     * если же все в порядке, то возвращается <code>null</code>
     */
    public static String validateString(String str, int maxLength, boolean checkMinLength, String symbols,
                                        boolean symbolsAreValid) {
        // A maxLength of 0 or less skips both length checks. With checkMinLength, the length must
        // equal maxLength exactly.
        if (maxLength > 0) {
            if (str.length() > maxLength) {
                // The suffix from getCase selects the plural form of the message key. For example,
                // maxLength 10 gives "stringIsTooLong3".
                return Messages.get("stringIsTooLong" + getCase(maxLength), String.valueOf(maxLength));
            }
            if (checkMinLength && str.length() < maxLength) {
                return Messages.get("stringIsTooShort" + getCase(maxLength), String.valueOf(maxLength));
            }
        }
        if (symbols == null || symbols.length() == 0) {
            if (symbolsAreValid) {
                return null;
            } else {
                return null;
            }
        }
        if (symbols != null && symbols.length() != 0) {
            // With the "regex:" prefix the whole string must match the expression. A
            // symbolsAreValid of false inverts the result.
            if (symbols.startsWith("regex:")) {
                String check = symbols.substring("regex:".length());
                Pattern p = Pattern.compile(check);
                Matcher m = p.matcher(str);
                if (m.matches()) {
                    if (!symbolsAreValid) {
                        return Messages.get("incorrectFormat");
                    }
                } else {
                    if (symbolsAreValid) {
                        return Messages.get("incorrectFormat");
                    }
                }
            } else {

                // Only the first offending character is reported.
                for (int i = 0; i < str.length(); ++i) {
                    if (symbolsAreValid == (symbols.indexOf(str.charAt(i)) != -1)) {
                        continue;
                    } else {
                        if (symbolsAreValid) {
                            return Messages.get("incorrectSymbol", String.valueOf(str.charAt(i)));
                        } else {
                            return Messages.get("incorrectSymbol", String.valueOf(str.charAt(i)));
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * @param number Число
     * @return case, 1 - 'а', 2 - 'и', 3 - 'ов'
     */
    private static int getCase(int number) {
        // числа, оканчивающиеся на 10-19
        int case_ = number % 100 / 10;
        // Numbers ending in 11 to 19 always take form 3, so 112 gives 3. Otherwise the last digit
        // decides: 21 gives 1, 23 gives 2 and 25 gives 3.
        if (case_ == 1) {
            return 3;
        }

        case_ = number % 10;
        switch (case_) {
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
                return 2;
            default:
                return 3;
        }
    }
}

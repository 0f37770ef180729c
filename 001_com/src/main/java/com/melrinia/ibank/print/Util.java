/*
 * Static helpers for printed and exported documents: card and phone masking, file size and file
 * name shaping, blank checks, and spelling amounts and periods in words. Amount wording branches
 * by locale and currency. sumToVerbalByCurrency sends rubles to rurSum2Verbal and other currencies
 * to currencySum2Verbal. Both take a grammatical case index from VerbalNumber and use it to pick
 * either a word form through numberCase or a currency name from IExportService. The class holds no
 * mutable state.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.util.VerbalNumber;
import com.melrinia.util.VerbalNumber_en;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Util {
    public final static Date START_DATE_6062U_2 = DateExportUtils.parseDate("01.10.2022");

    /**
     * Each of these is replaced by '-' in correctFileName.
     */
    private static final char[] ILLEGAL_FILENAME_CHARACTERS = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};
    private static final char ILLEGAL_FILENAME_CHARACTER_REPLACEMENT = '-';
    /**
     * Limit enforced by correctFileNameLength; where possible, characters are cut from the name
     * before its extension.
     */
    private static final int MAX_FILE_NAME_LENGTH = 152;
    public static final Locale RU_LOCALE = new Locale("ru", "RU");
    /**
     * Java name of the Windows-1251 Cyrillic charset.
     */
    public static final String ENCODING = "Cp1251";
    public static final String NEW_LINE_SEPARATOR = "\n";
    public static final String SPACE_SEPARATOR = " ";

    public static final int COMPANY_EMPLOYER = 0;
    public static final int BANK_EMPLOYER = 2;
    public static final int BANK_EMPLOYER_ADMIN = 4;
    public static final int MULTICLIENT = 5;

    /**
     * JavaScript for printable HTML: 10 ms after load it calls document.execCommand("print") and
     * falls back to window.print() when that returns false.
     */
    public static final String PRINT_SCRIPT = "window.onload = function() { setTimeout(function() { "
            + "document.execCommand(\"print\", false, null) || window.print(); }, 10)};";

    /**
     * Перечень форм, для которых есть перевод на English.
     */
    private static final List<String> LOCALIZED_FORMS = Arrays.asList("currency_payment",
            "interbank_currency_payment", "currency_purchase", "currency_sale", "currency_convert",
            "enclosure", "extract", "certificate");
    /**
     * With these defaults, numbers shorter than 13 characters stay unmasked, and longer ones keep
     * their first 6 and last 4 characters.
     */
    private static final int CARD_NUM_LENGTH_MASK_START = 13;
    private static final int CARD_NUM_FIRST_OPEN = 6;
    private static final int CARD_NUM_LAST_OPEN = 4;

    /**
     * Формирует строку с маскированным номером карты с учетом
     * форматирования XXXX...XXXX XXXX...XXXX XXXX...XXXX XXXX...XXXX
     *
     * @return Маскированный номер карты
     */
    public static String maskCardNumber(String cardNumber) {
        return maskCardNumber(cardNumber, CARD_NUM_FIRST_OPEN, CARD_NUM_LAST_OPEN, CARD_NUM_LENGTH_MASK_START);
    }

    /**
     * Формирует строку с маскированным номером карты с учетом
     * форматирования XXXX...XXXX XXXX...XXXX XXXX...XXXX XXXX...XXXX
     *
     * @param cardNumber Номер карты.
     * @param startOpen  Колий цифр, отображаемых с начала номера карты до ***.
     * @param endOpen    Колий цифр, отображаемых с конца номера карты от ***.
     * @param startMask  Длина номера карты, начиная с которой номер необходимо маскировать.
     * @return Маскированный номер карты
     */
    public static String maskCardNumber(String cardNumber, int startOpen, int endOpen, int startMask) {
        // Null yields an empty string rather than null.
        if (cardNumber == null) {
            return "";
        }
        // Whitespace is removed first, so the length check and the open positions count only the
        // number's own characters.
        cardNumber = cardNumber.replaceAll("\\s", "");
        if (cardNumber.length() < startMask) {
            return cardNumber;
        }
        char[] maskedCharacters = cardNumber.toCharArray();
        // Example: "1234567812345678" has indices 6 to 11 starred, giving "123456******5678".
        // Arrays.fill throws when startOpen exceeds length minus endOpen; for the defaults, the
        // 13-character minimum rules that out.
        Arrays.fill(maskedCharacters, startOpen, maskedCharacters.length - endOpen, '*');
        cardNumber = String.valueOf(maskedCharacters);

        // Cuts after the first four characters, then after every further four (three when the
        // number has 13 characters), with \G continuing from the previous cut. Example:
        // "123456******5678" gives "1234 56** **** 5678", and the 13-character "123456***0123"
        // gives "1234 56* **0 123".
        String[] blocks = cardNumber.split(
                "(?<=^[\\d*]{4}|(?!^)\\G.{" +
                        (cardNumber.length() == 13 ? 3 : 4)
                        + "})");
        StringBuilder maskedCardNum = new StringBuilder();
        if (blocks.length > 0) {
            maskedCardNum.append(blocks[0]);
            for (int i = 1; i < blocks.length; i++) {
                maskedCardNum.append(SPACE_SEPARATOR).append(blocks[i]);
            }
        }
        return maskedCardNum.toString();
    }

    /**
     * Picks the unit by thresholds of 1024 and 1048576 bytes and prints with '.' as the decimal
     * separator and a space for grouping. Examples: 512 gives "512 Б", 2048 gives "2.0 КБ",
     * 1572864 gives "1.5 МБ". Any formatting exception falls back to the raw float value with "
     * Б".
     */
    public static String convertFileSize(float size) {
        try {
            DecimalFormat f = new DecimalFormat();
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(' ');
            f.setDecimalFormatSymbols(symbols);
            f.setMinimumIntegerDigits(1);
            f.setGroupingUsed(true);
            f.setMinimumFractionDigits(1);
            f.setMaximumFractionDigits(2);
            if (size < 1024) {
                // Setting the maximum below the current minimum of 1 also lowers the minimum, so
                // byte counts print with no fraction digits.
                f.setMaximumFractionDigits(0);
                return f.format(size) + " Б";
            } else if (size < 1048576) {
                return f.format(size / 1024) + " КБ";
            } else {
                return f.format(size / 1048576) + " МБ";
            }
        } catch (Exception err) {
            return (size) + " Б";
        }
    }

    public static boolean isBlank(String str) {
        int strLen;
        // Null, empty and strings made only of Character.isWhitespace characters count as blank.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }


    public static boolean isEmpty(String str) {
        // Unlike isBlank, this relies on trim, which drops every character up to U+0020 (control
        // characters included) but no other Unicode whitespace, so the two checks can disagree.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String defaultString(String str) {
        return str != null ? str : "";
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        // A whitespace-only input also returns the default, since the check goes through isEmpty.
        return isEmpty(str) ? defaultStr : str;
    }

    /**
     * Items that are null or whitespace-only are skipped without leaving a leading or doubled
     * separator, and kept items are not trimmed. Example: ["a", null, " ", "b"] with ", " gives
     * "a, b". A null list throws NullPointerException.
     */
    public static String join(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            String value = item;
            if (!isEmpty(value)) {
                if (builder.length() != 0) {
                    builder.append(separator);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }

    public static String maskPhoneNumber(String phoneNumber) {
        // An 11-character number starting with 79 shows only its last four digits, in two pairs:
        // "79001234567" becomes "7 (***) ***-45-67". Any other number longer than five characters
        // keeps its first and last four characters, so "100012345678" becomes "1*******5678". Five
        // or fewer characters are returned as is, and null throws NullPointerException.
        if (phoneNumber.startsWith("79") && phoneNumber.length() == 11) {
            return MessageFormat.format(RUSSIAN_PHONE_NUMBER_FORMAT, phoneNumber.substring(7, 9),
                    phoneNumber.substring(9, 11));
        } else if (phoneNumber.length() > 5) {
            char[] maskedChars = phoneNumber.toCharArray();
            Arrays.fill(maskedChars, 1, phoneNumber.length() - 4, '*');
            return new String(maskedChars);
        }
        return phoneNumber;
    }

    public static String amountToRuVerbal(BigDecimal sum, boolean showZeroKop) {
        return amountToVerbal(sum, showZeroKop, "ru");
    }

    public static String amountToEnVerbal(BigDecimal sum, boolean showZeroKop) {
        return amountToVerbal(sum, showZeroKop, "en");
    }

    public static String sumToVerbalByCurrency(IExportService exportService, BigDecimal amount, String currency, boolean showZeroKop, Locale locale) {
        // Only Locale.US gets English words, followed by a space and the currency code as passed;
        // every other locale, null included, takes the Russian path.
        if (Locale.US.equals(locale)) {
            return amountToEnVerbal(amount, showZeroKop) + " " + currency;
        } else {
            return sumToVerbalByCurrency(exportService, amount, currency, showZeroKop);
        }
    }

    public static String sumToVerbalByCurrency(IExportService exportService, BigDecimal amount, String currency, boolean showZeroKop) {
        // A null currency yields null. The codes RUR and RUB get ruble and kopeck wording, and any
        // other code gets names from the export service.
        if (currency == null) {
            return null;
        }

        if ("RUR".equals(currency) || "RUB".equals(currency)) {
            return rurSum2Verbal(amount, showZeroKop);
        } else {

            return currencySum2Verbal(exportService, amount, currency, showZeroKop);
        }
    }

    public static String getGenitiveCurrencyName(IExportService exportService, String isoCurrencyCode) {
        // A null code short-circuits to null without calling the service.
        if (isoCurrencyCode == null) {
            return null;
        }
        return exportService.getGenitiveCurrencyName(isoCurrencyCode);
    }

    public static String getNominativeCurrencyName(IExportService exportService, String isoCurrencyCode) {
        if (isoCurrencyCode == null) {
            return null;
        }
        return exportService.getNominativeCurrencyName(isoCurrencyCode);
    }

    public static void buildString(StringBuilder sb, String title, String value, String suffix) {
        // Nothing is appended for a null value, and a null title or suffix is treated as empty.
        // Example: title "Tel: ", value "123" and suffix ";" append "Tel: 123;".
        if (value != null) {
            sb.append(defaultString(title)).append(value).append(defaultString(suffix));
        }
    }

    public static void appendNewLine(StringBuilder sb) {
        // Adds a newline only to a non-empty builder that doesn't already end in one, so repeated
        // calls never produce blank lines or a leading newline.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != NEW_LINE_SEPARATOR.charAt(0)) {
            sb.append(NEW_LINE_SEPARATOR);
        }
    }

    public static void trimNewLine(StringBuilder sb) {
        // Removes at most one trailing newline.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == NEW_LINE_SEPARATOR.charAt(0)) {
            sb.setLength(sb.length() - 1);
        }
    }

    private static String amountToVerbal(BigDecimal sum, boolean showZeroKop, String suffixOrPrefixDescription) {
        // Gender 0 is passed for the Russian spelling.
        return amountToVerbal(sum, showZeroKop, suffixOrPrefixDescription, 0);
    }

    private static String amountToVerbal(BigDecimal sum, boolean showZeroKop, String suffixOrPrefixDescription,
                                         int gender) {
        // Null or negative amounts yield an empty string.
        if (sum == null || sum.signum() < 0) {
            return "";
        }
        BigInteger integer = sum.toBigInteger();
        String verbalSuffix;
        if ("ru".equals(suffixOrPrefixDescription)) {
            // Only the integer part is spelled out. The gender value goes to VerbalNumber, and the
            // English spelling ignores it.
            verbalSuffix = new VerbalNumber(integer).toString(gender);
        } else {
            verbalSuffix = new VerbalNumber_en(integer).toString();
        }
        if (!verbalSuffix.isEmpty()) {
            verbalSuffix = verbalSuffix.substring(0, 1).toUpperCase() + verbalSuffix.substring(1);
        }

        // The remainder keeps the amount's scale, which sets the denominator below.
        BigDecimal fractionalPart = sum.remainder(BigDecimal.ONE);
        String fractional;
        if (!showZeroKop && fractionalPart.compareTo(BigDecimal.ZERO) == 0) {
            fractional = "";
        } else {
            if (fractionalPart.scale() <= 0) {
                fractionalPart = fractionalPart.setScale(2);
            }
            // Writes the digits after "0." over 10 to the power of the scale. Examples: 12.5 gives
            // "5/10", 12.50 gives "50/100", and 12 with showZeroKop is rescaled to 0.00, giving
            // "00/100".
            fractional = fractionalPart.toString().substring(2) + "/" + (int) Math.pow(10, fractionalPart.scale());
        }

        String result = verbalSuffix + " " + fractional;
        // Trim drops the trailing space left when the fraction is omitted.
        return result.trim();
    }

    public static String rurSum2Verbal(Object sum, boolean showZeroKop) {
        return rurSum2Verbal(sum, showZeroKop, true);
    }


    public static String currencySum2Verbal(IExportService exportService, BigDecimal sum, String currCode, boolean showZeroKop) {
        if (sum == null) {
            return null;
        }
        String currCodeName = exportService.getCurrencyCodeName(currCode);
        // Gender is 1 when the currency's code name from the service ends in the Cyrillic letter
        // "а", otherwise 0; it is passed on to the spelled integer part.
        int gender = currCodeName.endsWith("а") ? 1 : 0;
        String currency = currency2Verbal(exportService, sum, currCode);
        if (currency != null) {
            // The currency name follows the number, so its first letter is lowered.
            currency = currency.substring(0, 1).toLowerCase() + currency.substring(1);
        }
        return amountToVerbal(sum, showZeroKop, "ru", gender)
                + " " + currency;
    }


    public static String currency2Verbal(IExportService exportService, BigDecimal sum, String iso) {
        if (sum == null) {
            return null;
        }
        VerbalNumber vnum = new VerbalNumber(sum.toBigInteger());
        int currCase = vnum.getCase();
        // Maps VerbalNumber's case index for the integer part to a currency name: 0 gives the
        // nominative, 1 the genitive, and any other value the service's accusative name.
        switch (currCase) {
            case 0:
                return exportService.getNominativeCurrencyName(iso);
            case 1:
                return exportService.getGenitiveCurrencyName(iso);
            default:
                return exportService.getAccusativeCurrencyName(iso);
        }
    }

    public static String rurSum2Verbal(Object sum, boolean showZeroKop, boolean spellRzvPart) {
        if (sum == null) {
            return "";
        }
        // A String is parsed as a decimal; any other type that is not BigDecimal fails with
        // ClassCastException on the next line.
        if (sum instanceof String) {
            sum = new BigDecimal((String) sum);
        }

        BigDecimal sumBD = (BigDecimal) sum;
        // Rounds half-up to two places, so 1234.567 becomes 1234.57 and the two digits after the
        // point are the kopecks.
        sumBD = sumBD.setScale(2, BigDecimal.ROUND_HALF_UP);
        String moneyfull = sumBD.toString();
        int pos = moneyfull.indexOf(".");
        int kop = Integer.valueOf(moneyfull.substring(pos + 1));
        String kopN = String.valueOf(kop);
        boolean he = false;
        String kops;
        // he marks the kopecks as hidden; only a zero kopeck value with showZeroKop false drops
        // them.
        if (kop == 0 && !showZeroKop) {
            kops = "";
            he = true;
        } else {
            // Forms are indexed by the case from VerbalNumber: 0 "копейка", 1 "копеек", 2
            // "копейки".
            VerbalNumber vnkop = new VerbalNumber(kopN);
            int kopcase = vnkop.getCase();
            kops = numberCase(kopN, kopcase, "копейка", "копеек", "копейки");
        }
        // Kopecks below 10 get a leading zero, so 5 prints as "05" and a shown zero as "00", each
        // followed by its word form.
        if (!he && kop >= 0 && kop < 10)
            kops = '0' + kops;

        moneyfull = moneyfull.substring(0, pos);

        VerbalNumber vnrubl = new VerbalNumber(moneyfull);
        int rurcase = vnrubl.getCase();
        // With spellRzvPart false the rubles stay as digits, such as "1234" followed by the ruble
        // form; the form still follows the case VerbalNumber reports.
        if (spellRzvPart) {
            moneyfull = vnrubl.toString();
        }
        moneyfull = numberCase(moneyfull, rurcase, "рубль", "рублей", "рубля");
        moneyfull = moneyfull.substring(0, 1).toUpperCase() + moneyfull.substring(1);
        return (moneyfull + " " + kops).trim();
    }

    public static String rurSum2Verbal(Object sum, boolean showZeroKop, Locale locale) {
        // For Locale.US the amount is rounded half-up to two places and spelled in English with
        // "RUB" appended, so 10.5 ends in "50/100 RUB". Other locales use the Russian wording with
        // spelled rubles.
        if (Locale.US.equals(locale)) {
            if (sum instanceof String) {
                sum = new BigDecimal((String) sum);
            }
            BigDecimal sumBD = (BigDecimal) sum;
            sumBD = sumBD.setScale(2, BigDecimal.ROUND_HALF_UP);
            return amountToEnVerbal(sumBD, showZeroKop) + " RUB";
        } else {
            return rurSum2Verbal(sum, showZeroKop);
        }
    }

    public static String getCurrencyCode(IExportService exportService, String currCode) {
        // A null code from the service becomes an empty string.
        return trimToEmpty(exportService.getCodeByISOCode(currCode));
    }

    public static String numberCase(String num, int nCase, String... forms) {
        // nCase indexes forms directly. Callers here pass three forms, and an index past them
        // throws ArrayIndexOutOfBoundsException.
        return num + " " + forms[nCase];
    }

    public static boolean isFormLocalized(String formType) {
        // A leading "doc/" is stripped before the lookup, so "doc/extract" and "extract" both
        // match; a null form type throws NullPointerException.
        return LOCALIZED_FORMS.contains(formType.startsWith("doc/") ? formType.substring(4) : formType);
    }

    public static String getLocalizedMessage(String key, Locale locale, Object... params) {
        // Reads the key from the messages.messages bundle for the locale and fills in params via
        // MessageFormat; a missing key throws MissingResourceException.
        ResourceBundle messages = ResourceBundle.getBundle("messages.messages", locale);
        return MessageFormat.format(messages.getString(key), params);
    }

    public static String getNotBlank(String... values) {
        // Returns the first value that isn't blank, untrimmed, or null when all are blank or none
        // are given.
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    public static String correctFileName(String fileName) {
        // Example: "a/b:c.pdf" becomes "a-b-c.pdf" before the length limit is applied.
        for (char c : ILLEGAL_FILENAME_CHARACTERS) {
            fileName = fileName.replace(c, ILLEGAL_FILENAME_CHARACTER_REPLACEMENT);
        }
        fileName = correctFileNameLength(fileName, MAX_FILE_NAME_LENGTH);
        return fileName;
    }

    public static void checkMaxExportDocumentsCount(int actualAmount, int maxCount, Locale locale) {
        // Exactly maxCount is allowed. The message gets maxCount as its first parameter and the
        // actual amount as its second.
        if (actualAmount > maxCount) {
            String message = getLocalizedMessage("doc_count_with_copy_limit_exceeded", locale, maxCount,
                    actualAmount);
            throw new PrintException(message);
        }
    }

    public static String periodString(BigInteger day, BigInteger month, BigInteger year) {
        // Joins years, months and days in that order and skips null or non-positive parts. Numbers
        // stay as digits, with the word form chosen by VerbalNumber's case, and trim drops the
        // trailing space when days are absent.
        StringBuilder sb = new StringBuilder();
        if (year != null && year.signum() > 0) {
            VerbalNumber vnyear = new VerbalNumber(year);
            sb.append(numberCase(year.toString(), vnyear.getCase(), "год",
                    "лет", "года")).append(SPACE_SEPARATOR);
        }
        if (month != null && month.signum() > 0) {
            VerbalNumber vnmonth = new VerbalNumber(month);
            sb.append(numberCase(month.toString(), vnmonth.getCase(), "месяц",
                    "месяцев", "месяца")).append(SPACE_SEPARATOR);
        }
        if (day != null && day.signum() > 0) {
            VerbalNumber vnday = new VerbalNumber(day);
            sb.append(numberCase(day.toString(), vnday.getCase(), "день",
                    "дней", "дня"));
        }
        return sb.toString().trim();
    }

    public static String periodString(BigInteger timeUnit, BigInteger timeLimit) {
        if (timeUnit == null || timeLimit == null || timeLimit.signum() <= 0) {
            return "";
        }

        // timeUnit 0 fills the years, 1 the months and 2 the days; any other unit, or a null or
        // non-positive limit, gives an empty string.
        switch (timeUnit.intValue()) {
            case 0 : return periodString(null, null, timeLimit);
            case 1 : return periodString(null, timeLimit, null);
            case 2 : return periodString(timeLimit, null, null);
            default : return "";
        }
    }

    private static String correctFileNameLength(String fileName, int maxLength) {
        String extension;
        int overflow;
        // Repeats until the name fits, since a name reduced to its extension may still be too
        // long.
        while ((overflow = fileName.length() - maxLength) > 0) {
            int dotIndex = fileName.lastIndexOf(".");
            // No dot, or only a leading one, means there is no usable extension, so the end of the
            // name is cut off.
            if (dotIndex <= 0) {
                return fileName.substring(0, fileName.length() - overflow);
            } else {
                extension = fileName.substring(dotIndex, fileName.length());
                String fileNameWithoutExt = fileName.substring(0, fileName.length() - extension.length());

                // Example with the 152 limit: a 156-character base plus ".pdf" has an overflow of
                // 8, so the base is cut to 148 characters and the result is 152 long. A base no
                // longer than the overflow is dropped, and the loop then trims the extension
                // itself.
                if (fileNameWithoutExt.length() > overflow) {
                    fileName = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - overflow) + extension;
                    return fileName;
                } else {
                    // имя без расширения слишком короткое - дальше укорачивается само расширение
                    fileName = extension;
                }
            }
        }
        return fileName;
    }

    /**
     * The two placeholders receive the 8th–9th and 10th–11th digits in maskPhoneNumber.
     */
    private static final String RUSSIAN_PHONE_NUMBER_FORMAT = "7 (***) ***-{0}-{1}";
}

/*
 * Spells a whole number in Russian words by cutting it into groups of three digits from the right.
 * Each group is named in the proper gender and followed by a group word in the form that agrees
 * with it. getCase uses the same agreement rule, so callers can pick a matching noun form for the
 * whole number.
 */
package com.melrinia.util;

import java.math.BigInteger;

/**
 * Целое неотрицательное число прописью по-русски.
 */
public class VerbalNumber {

    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int NEUTER = 2;

    /**
     * Rows are indexed by the gender constants; index 0 is empty, so a zero unit adds nothing.
     */
    private static final String[][] UNITS = {
            {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
            {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
            {"", "одно", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"}};
    private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
            "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
    private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
            "семьдесят", "восемьдесят", "девяносто"};
    private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
            "семьсот", "восемьсот", "девятьсот"};
    /** Разряды: формы для 1, 5, 2 и род. */
    private static final String[][] GROUPS = {
            {"тысяча", "тысяч", "тысячи"},
            {"миллион", "миллионов", "миллиона"},
            {"миллиард", "миллиардов", "миллиарда"},
            {"триллион", "триллионов", "триллиона"},
            {"квадриллион", "квадриллионов", "квадриллиона"}};
    private static final BigInteger THOUSAND = BigInteger.valueOf(1000);

    private final BigInteger number;

    public VerbalNumber(BigInteger number) {
        this.number = number.abs();
    }

    public VerbalNumber(String number) {
        this(new BigInteger(number.trim()));
    }

    public VerbalNumber(long number) {
        this(BigInteger.valueOf(number));
    }

    /**
     * Форма согласования существительного с числом: 0 - "рубль" (1, 21), 1 - "рублей" (0, 5-20),
     * 2 - "рубля" (2-4, 22).
     */
    public int getCase() {
        // Only the last three digits matter: 1 000 001 uses 1 and gives 0, and 112 uses 12 and
        // gives 1.
        return getCase(number.mod(THOUSAND).intValue());
    }

    private static int getCase(int n) {
        int lastTwo = n % 100;
        // 11 to 19 always take form 1 whatever the last digit, so 111 gives 1, not 0.
        if (lastTwo >= 11 && lastTwo <= 19) {
            return 1;
        }
        switch (n % 10) {
            case 1:
                return 0;
            case 2:
            case 3:
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public String toString() {
        return toString(MALE);
    }

    /**
     * @param gender род единиц: MALE, FEMALE или NEUTER
     */
    public String toString(int gender) {
        // Zero is the only value with no non-zero triad, so it needs its own word.
        if (number.signum() == 0) {
            return "ноль";
        }
        StringBuilder sb = new StringBuilder();
        BigInteger rest = number;
        int group = 0;
        while (rest.signum() > 0) {
            int triad = rest.mod(THOUSAND).intValue();
            rest = rest.divide(THOUSAND);
            if (triad != 0) {
                String words;
                if (group == 0) {
                    words = triadToString(triad, gender);
                } else {
                    // Thousands use the feminine units ("одна тысяча", "две тысячи") and higher
                    // groups the masculine ones. The GROUPS columns follow getCase results 0, 1
                    // and 2, and past the last named group the last name is reused.
                    int groupIndex = Math.min(group - 1, GROUPS.length - 1);
                    words = triadToString(triad, group == 1 ? FEMALE : MALE) + " " + GROUPS[groupIndex][getCase(triad)];
                }
                // Triads are read starting from the lowest, so each one is inserted at the front,
                // and zero triads are skipped: 1 000 005 becomes "один миллион пять".
                sb.insert(0, sb.length() > 0 ? words + " " : words);
            }
            group++;
        }
        return sb.toString();
    }

    private static String triadToString(int triad, int gender) {
        StringBuilder sb = new StringBuilder(HUNDREDS[triad / 100]);
        int lastTwo = triad % 100;
        // 10 to 19 come from the TEENS table; otherwise tens and units are appended, and empty
        // entries for zero tens or units are skipped. Example: 305 gives "триста пять" and 40
        // gives "сорок".
        if (lastTwo >= 10 && lastTwo < 20) {
            append(sb, TEENS[lastTwo - 10]);
        } else {
            append(sb, TENS[lastTwo / 10]);
            append(sb, UNITS[gender][lastTwo % 10]);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String word) {
        // Empty words add nothing, and a space goes in only between two words, so there are no
        // leading or double spaces.
        if (!word.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
    }
}

/*
 * Spells a whole number in English words in groups of three digits from the right. Each group is
 * spelled and followed by its scale word, zero groups are skipped, and the constructor drops the
 * sign.
 */
package com.melrinia.util;

import java.math.BigInteger;

/**
 * Целое неотрицательное число прописью по-английски.
 */
public class VerbalNumber_en {

    private static final String[] UNITS = {"", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
            "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    private static final String[] GROUPS = {"", "thousand", "million", "billion", "trillion", "quadrillion"};
    private static final BigInteger THOUSAND = BigInteger.valueOf(1000);

    private final BigInteger number;

    public VerbalNumber_en(BigInteger number) {
        this.number = number.abs();
    }

    public VerbalNumber_en(String number) {
        this(new BigInteger(number.trim()));
    }

    @Override
    public String toString() {
        if (number.signum() == 0) {
            return "zero";
        }
        StringBuilder sb = new StringBuilder();
        BigInteger rest = number;
        int group = 0;
        while (rest.signum() > 0) {
            int triad = rest.mod(THOUSAND).intValue();
            rest = rest.divide(THOUSAND);
            if (triad != 0) {
                String words = triadToString(triad);
                if (group > 0) {
                    // Past "quadrillion", the last scale word is reused.
                    words += " " + GROUPS[Math.min(group, GROUPS.length - 1)];
                }
                // Lower groups are handled first, so each new one goes in front: 1 000 042 gives
                // "one million forty-two".
                sb.insert(0, sb.length() > 0 ? words + " " : words);
            }
            group++;
        }
        return sb.toString();
    }

    private static String triadToString(int triad) {
        StringBuilder sb = new StringBuilder();
        // Example: 342 gives "three hundred forty-two" and 115 gives "one hundred fifteen"; no
        // "and" is inserted. UNITS covers 1 to 19, so values under 20 need no tens word.
        if (triad >= 100) {
            sb.append(UNITS[triad / 100]).append(" hundred");
        }
        int lastTwo = triad % 100;
        if (lastTwo > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (lastTwo < 20) {
                sb.append(UNITS[lastTwo]);
            } else {
                sb.append(TENS[lastTwo / 10]);
                if (lastTwo % 10 > 0) {
                    sb.append('-').append(UNITS[lastTwo % 10]);
                }
            }
        }
        return sb.toString();
    }
}

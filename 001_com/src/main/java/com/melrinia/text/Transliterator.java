/*
 * Replaces each Cyrillic letter with a Latin string from a parallel table and copies all other
 * characters unchanged. The case of each result is chosen from the letter and its neighbours.
 */
package com.melrinia.text;

/**
 * Транслитерация кириллицы латиницей по ICAO Doc 9303 (как в загранпаспортах РФ).
 */
public final class Transliterator {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * ICAO[i] is the Latin form of CYRILLIC.charAt(i), so both must keep the same 33-entry order.
     * The soft sign maps to an empty string and is dropped.
     */
    private static final String[] ICAO = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "i", "k", "l", "m", "n",
            "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "ie", "y", "", "e", "iu", "ia"};

    private Transliterator() {
    }

    public static String transliterateByIcao9303(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                sb.append(c);
                continue;
            }
            String latin = ICAO[index];
            if (Character.isUpperCase(c) && !latin.isEmpty()) {
                boolean nextUpper = i + 1 < text.length() && Character.isUpperCase(text.charAt(i + 1));
                boolean prevUpper = i > 0 && Character.isUpperCase(text.charAt(i - 1));
                // An upper-case letter becomes fully upper case inside an upper-case run;
                // otherwise only its first Latin letter is capitalised. Example: "ЖУК" gives
                // "ZHUK", "Жук" gives "Zhuk" and a lone "Ж" gives "Zh".
                latin = nextUpper || (prevUpper && (i + 1 == text.length() || !Character.isLetter(text.charAt(i + 1))))
                        ? latin.toUpperCase() : Character.toUpperCase(latin.charAt(0)) + latin.substring(1);
            }
            sb.append(latin);
        }
        return sb.toString();
    }
}

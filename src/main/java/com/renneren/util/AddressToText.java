package com.renneren.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes address text readable aloud: spells out the abbreviations of street addresses
 * ("Cra 7 # 45-10" reads "Carrera 7 número 45 guion 10").
 */
public class AddressToText {

    private static final String[][] WORDS = {
            {"cra|kra|cr|kr|carr", "Carrera"}, {"cll|cl", "Calle"}, {"av|avda|avd", "Avenida"},
            {"ak", "Avenida Carrera"}, {"ac", "Avenida Calle"}, {"dg|diag", "Diagonal"},
            {"tv|tr|trans|transv", "Transversal"}, {"no(?=\\.?\\s*\\d)|nro|n°", "número"}, {"apto|apt", "apartamento"},
            {"int", "interior"}, {"ed|edif", "edificio"}, {"of", "oficina"}, {"mz", "manzana"}, {"km", "kilómetro"}
    };

    private static final Pattern[] PATTERNS = new Pattern[WORDS.length];

    static {
        for (int i = 0; i < WORDS.length; i++) {
            // A whole word (letters may not touch it on either side), with or without its dot.
            PATTERNS[i] = Pattern.compile("(?<!\\p{L})(?:" + WORDS[i][0] + ")\\.?(?!\\p{L})", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }

    public static String toText(String text) {
        for (int i = 0; i < WORDS.length; i++) {
            text = PATTERNS[i].matcher(text).replaceAll(Matcher.quoteReplacement(WORDS[i][1]));
        }
        text = text.replace("#", " número ").replaceAll("(?<=\\d)\\s*-\\s*(?=\\d)", " guion ");
        return text.replaceAll("\\s+", " ").trim();
    }
}

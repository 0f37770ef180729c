/*
 * Immutable year and month pair. The month counts from zero, so March 2011 is stored as year 2011,
 * month 2.
 */
package com.melrinia.sinker.services.impl.id_cards.idcard;

/**
 * Год и месяц (с нуля, как в Calendar), с которых выдаются документы данного вида.
 */
public class IdCardStartUseDate {

    private final int year;
    private final int month;

    public IdCardStartUseDate(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }
}

package com.melrinia.sinker.core;

/**
 * Типовая статистика по импорту письма
 */
@Deprecated
public class CommonStatistic {
}

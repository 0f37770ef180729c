package com.melrinia.sinker.core;

/**
 * Статистика по информации о лицевых счетах и договорах клиента
 */
@Deprecated
public class ClientStatistic {
}

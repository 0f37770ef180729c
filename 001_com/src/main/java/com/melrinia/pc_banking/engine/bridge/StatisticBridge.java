package com.melrinia.pc_banking.engine.bridge;

/**
 * Объект __StatisticBridge__ страницы. Статистика клиента (ClientStatistic, CommonStatistic)
 * выведена из употребления: у бриджа нет методов, и вызов любого метода отклоняется
 * BridgeCreator ("Метод ... не поддерживается").
 */
@Bridge(threadsCount = 1)
public class StatisticBridge {
}

/*
 * Ways a handler's phase method is placed against the base phase.
 */
package com.melrinia.imp.core.phase;

/**
 * Порядок выполнения фазы обработчика типа документа относительно базовой фазы.
 */
public enum PrepareContentPhaseStrategy {
    BEFORE_STRATEGY,
    INSTEAD_STRATEGY,
    AFTER_STRATEGY,
    ENABLER_STRATEGY
}

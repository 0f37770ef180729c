/*
 * Immutable outcome of one step: a state, a message and, for failures built with the error
 * constructor, the cause that ActionFlow logs and chains.
 */
package com.melrinia.sinker.update.action;

/**
 * Результат шага обновления.
 */
public class ActionResult {

    private final ActionResultState state;
    private final String message;
    private final Throwable error;

    /**
     * The error stays null here even when the state is AR_ERROR, a case ActionFlow checks for
     * before logging.
     */
    public ActionResult(ActionResultState state, String message) {
        this.state = state;
        this.message = message;
        this.error = null;
    }

    /**
     * Шаг не выполнен из-за ошибки.
     */
    public ActionResult(String message, Throwable error) {
        this.state = ActionResultState.AR_ERROR;
        this.message = message;
        this.error = error;
    }

    public ActionResultState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // Gives, for example, "AR_OK: done", or with a cause "AR_ERROR: msg (cause message)".
        return state + ": " + message + (error != null ? " (" + error.getMessage() + ")" : "");
    }
}

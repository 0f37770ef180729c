/*
 * One step type, created by ActionFlow through its no-argument constructor.
 */
package com.melrinia.sinker.update.action;

/**
 * Шаг обновления (см. sinker/update/exec).
 */
public interface IAction {

    ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception;
}

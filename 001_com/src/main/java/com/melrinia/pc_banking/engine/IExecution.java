/*
 * Contract for objects placed into the page that the engine stops through a single shutdown call.
 */
package com.melrinia.pc_banking.engine;

/**
 * Объект, внедренный движком в страницу; останавливается при завершении работы движка.
 */
public interface IExecution {

	void shutdown();
}

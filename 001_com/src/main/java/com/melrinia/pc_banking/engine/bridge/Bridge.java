package com.melrinia.pc_banking.engine.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Класс java-бриджа, методы которого, отмеченные {@link BridgeMethod}, вызываются со страницы.
 * Аннотация нужна во время выполнения: BridgeCreator проверяет ее через отражение.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bridge {

	/**
	 * Число потоков для вызовов методов бриджа.
	 */
	int threadsCount();
}

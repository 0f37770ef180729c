/*
 * Runtime-retained class annotation giving a reference book's type key and its RefUpdateScheme;
 * RefInformator indexes classes by type and filters them by scheme.
 */
package com.melrinia.sinker.thesaurus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Класс справочника: тип справочника и база, в которой он хранится.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Ref {

	String type();

	RefUpdateScheme scheme();
}

/*
 * The three reply kinds; ListResponse starts out as list.
 */
package com.melrinia.sinker.web.protocol;

/**
 * Вид ответа.
 */
public enum ResponseType {
    object, list, error
}

package com.melrinia.sinker.core;

/**
 * Операция по внешнему счету.
 */
public class ExtAccountOperation extends AccountOperation {
}

package com.melrinia.sinker.thesaurus;

/**
 * Запись справочника, поля которой связываются с полями описания справочника.
 */
public interface IRef {
}

/*
 * Plain data holder; storeGeneratedKey copies its public fields into a new key store entry.
 */
package com.melrinia.security;

/**
 * Данные о ключе, сохраняемые вместе с ключевой парой.
 */
public class KeyInfo {
    public String key_alias;
    public String key_id;
    public Integer system_id;
    public String system_name;

    public KeyInfo() {
    }
}

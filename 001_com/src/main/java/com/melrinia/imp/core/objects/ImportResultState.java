package com.melrinia.imp.core.objects;

public enum ImportResultState {
    IMPORTED,
    PARTIALLY_IMPORTED,
    ERROR
}

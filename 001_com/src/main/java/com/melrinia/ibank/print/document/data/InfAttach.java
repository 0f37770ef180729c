/*
 * Immutable attachment id and name, set once in the constructor; AttachmentsContentPreparer copies
 * both into each row.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Вложение документа.
 */
public class InfAttach {
    private final long id;
    private final String name;

    public InfAttach(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

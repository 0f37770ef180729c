/*
 * Print-model document status that maps the core Status onto its integer code. One shared registry
 * keyed by code holds every instance. The named constants register themselves while the class
 * initialises, and valueOf creates and registers a single instance for any other code. Each code
 * therefore maps to exactly one object, so callers such as InfHistory can compare statuses with
 * ==. get converts a core Status, and oneOf tests membership by identity.
 */
package com.melrinia.ibank.print.document.data;

import com.melrinia.sinker.core.document.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Состояние документа в модели печати. Экземпляры единственны для кода состояния, поэтому их
 * можно сравнивать через ==. Коды совпадают с кодами {@link Status}.
 */
public final class InfStatus {
    /**
     * This field must be declared above the constants, because static initialisers run in text
     * order and define would otherwise put into a map that is still null.
     * ConcurrentHashMap.computeIfAbsent creates at most one instance per unknown code, even when
     * several threads call valueOf at once.
     */
    private static final Map<Integer, InfStatus> BY_CODE = new ConcurrentHashMap<>();

    public static final InfStatus ST_NEW = define(0, "NEW");
    public static final InfStatus ST_READY = define(1, "READY");
    public static final InfStatus ST_DELIVERED_TO_CLIENT = define(2, "DELIVERED_TO_CLIENT");
    public static final InfStatus ST_IN_CATALOG = define(3, "IN_CATALOG");
    public static final InfStatus ST_ACCEPTED = define(4, "ACCEPTED");
    public static final InfStatus ST_ON_EXECUTE = define(5, "ON_EXECUTE");
    public static final InfStatus ST_EXECUTED = define(6, "EXECUTED");
    public static final InfStatus ST_REJECTED = define(7, "REJECTED");
    public static final InfStatus ST_DELETED_AFTER_REJECT = define(8, "DELETED_AFTER_REJECT");
    public static final InfStatus ST_SUSPECT = define(9, "SUSPECT");
    public static final InfStatus ST_DRAFT = define(10, "DRAFT");
    public static final InfStatus ST_FOR_ACCEPTANCE = define(11, "FOR_ACCEPTANCE");
    public static final InfStatus ST_ON_PREPARATION = define(12, "ON_PREPARATION");
    public static final InfStatus ST_SCHEDULED = define(13, "SCHEDULED");
    public static final InfStatus ST_SCHEDULED_CANCELED = define(14, "SCHEDULED_CANCELED");
    public static final InfStatus ST_SCHEDULED_EXECUTED = define(15, "SCHEDULED_EXECUTED");
    public static final InfStatus ST_ARCHIVED = define(16, "ARCHIVED");
    public static final InfStatus ST_NEW_LOCAL = define(100, "NEW_LOCAL");
    public static final InfStatus ST_DRAFT_LOCAL = define(101, "DRAFT_LOCAL");
    public static final InfStatus ST_STATUS_1001 = define(1001, "STATUS_1001");
    public static final InfStatus ST_STATUS_1002 = define(1002, "STATUS_1002");

    private final int code;
    private final String name;

    private InfStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Each constant is registered under its code, so valueOf(10) returns ST_DRAFT itself and not a
     * new instance.
     */
    private static InfStatus define(int code, String name) {
        InfStatus status = new InfStatus(code, name);
        BY_CODE.put(code, status);
        return status;
    }

    /**
     * Состояние по коду; для кода без своей константы создается (однажды) состояние с этим кодом.
     */
    public static InfStatus valueOf(int code) {
        // An unknown code such as 42 gets an instance named "42" on the first call, and every
        // later call returns that same instance.
        return BY_CODE.computeIfAbsent(code, c -> new InfStatus(c, String.valueOf(c)));
    }

    /**
     * Состояние печати для состояния документа.
     */
    public static InfStatus get(Status status) {
        // A null Status gives null, so a later == comparison simply finds no match.
        return status == null ? null : valueOf(status.intValue());
    }

    /**
     * @return true, если status совпадает с одним из statuses
     */
    public static boolean oneOf(InfStatus status, InfStatus... statuses) {
        // The check compares identities, so it is correct only for instances obtained from this
        // class.
        for (InfStatus s : statuses) {
            if (s == status) {
                return true;
            }
        }
        return false;
    }

    public int intValue() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

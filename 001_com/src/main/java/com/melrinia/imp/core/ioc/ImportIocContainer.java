package com.melrinia.imp.core.ioc;

/**
 * Контейнер одного документа поверх общего контейнера сессии импорта.
 */
public class ImportIocContainer extends IocContainer {

    public ImportIocContainer(IocContainer parent) {
        super(parent);
    }
}

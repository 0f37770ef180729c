package com.velnovio;

import __.Database;

/**
 * Этот интерфейс обеспечивает возможность служебной первоначальной настройки базы
 * перед работой с моделью данных.
 */
public interface DatabaseAdmin extends Database {

}

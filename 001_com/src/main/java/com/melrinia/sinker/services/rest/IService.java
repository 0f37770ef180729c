package com.melrinia.sinker.services.rest;

/**
 * Признак REST-сервиса; классы с аннотацией Path находит ServiceProcessor.
 */
public interface IService {
}

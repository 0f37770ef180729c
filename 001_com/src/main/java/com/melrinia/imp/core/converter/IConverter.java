/*
 * Single entry point that each input format implements: it reads the context's input file and
 * writes the output file, and I/O failures propagate to the caller.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.objects.ImportSession;

import java.io.IOException;

/**
 * Преобразует файл импорта во внутренний текстовый формат (секции Content-Type и строки
 * KEY=value в Cp1251).
 */
public interface IConverter {

    void convert(ConverterContext converterContext, ImportSession session) throws IOException;
}

package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.IPrintElement;
import com.melrinia.ibank.print.PreparerEngine;
import com.melrinia.ibank.print.PrintContainer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Collections;
import java.util.Map;

/**
 * Класс для подготовки данных возможных вариаций документов
 *
 */
public class PreparerEngines {
    /**
     * Идентификатор вида документа "отзыв".
     */
    private final static String RECALL_DOC_TYPE = "doc/recall";

    /**
     * Префикс видов конструкторных документов.
     */
    private final static String CONSTR_DOC = "doc/constr_";
    /**
     * Препарэр по умолчанию.
     */
    private final PreparerEngine defaultEngine;
    /**
     * Препарэр для конструкторных документов.
     */
    private final PreparerEngine constructorEngine;
    /**
     * Словарь препарэров для документов определенных видов.
     */
    private final Map<String, PreparerEngine> engines;

    /**
     * Конструктор класса.
     *
     * @param defaultEngine       {@link #defaultEngine}
     * @param constructorEngine   {@link #constructorEngine}
     * @param engines             {@link #engines}
     */
    PreparerEngines(PreparerEngine defaultEngine, PreparerEngine constructorEngine, Map<String, PreparerEngine> engines) {
        this.defaultEngine = defaultEngine;
        this.constructorEngine = constructorEngine;
        // An unmodifiable view, not a copy. Later changes to the caller's map still show through.
        this.engines = Collections.unmodifiableMap(engines);
    }

    /**
     * Подготовка документа без подготовки контейнера.
     *
     * @param service      сервис экспорта
     * @param printElement документ для печати
     * @return подготовленные для печати данные
     * @throws Exception
     */
    public PreparerData fillDocument(IExportService service, IPrintElement printElement) throws Exception {
        // No container is passed on to the engine.
        return fillDocument(service, printElement, null);
    }

    /**
     * Подготовка документа для печати.
     *
     * @param service      сервис экспорта
     * @param printElement документ для печати
     * @param printContainer контейнер подготовки
     * @return подготовленные для печати данные
     * @throws Exception
     */
    public <InType, OutType extends IPrintElement> PreparerData fillDocument(IExportService service,
                                                         OutType printElement,
                                                         PrintContainer<InType, OutType> printContainer) throws Exception {
        // The form id must be non-null, since getEngine calls startsWith on it.
        String kind = printElement.getFormId();
        PreparerData pd = new PreparerData();

        final PreparerEngine preparerEngine = getEngine(kind);
        // A kind that is neither mapped nor under "doc/" gets no engine, and its data stays empty
        // unless it is a recall.
        if (null != preparerEngine) {
            // подготовка данных документа
            preparerEngine.preparePrintElement(service, printElement, pd, printContainer);
        }

        // Документ отзыва
        if (RECALL_DOC_TYPE.equals(kind)) {
            // A recall document is first prepared by its own engine. The engine for the recalled
            // document's type must then be a DocumentPreparerEngine, or the cast fails. A null
            // engine fails at the call.
            InfExportDocument currDoc = (InfExportDocument) printElement;
            DocumentPreparerEngine engine = (DocumentPreparerEngine) getEngine((String) currDoc.get("RECALL_DOC_TYPE"));
            engine.prepareRecall(service, currDoc, pd);
        }

        return pd;
    }

    /**
     * Возвращает препарэр документа. Для конструкторных документов возвращается {@link #constructorEngine}.
     * Если препарэр не описан, то для видов, начинающихся с "doc/", возвращается {@link #defaultEngine},
     * иначе null.
     *
     * @param kind вид документа
     * @return препарэр документа или null
     */
    private PreparerEngine getEngine(String kind) {
        // The constructor prefix is checked before the map, so a map entry for a "doc/constr_"
        // kind is never used.
        if (kind.startsWith(CONSTR_DOC)) {
            return constructorEngine;
        } else {
            PreparerEngine engine = engines.get(kind);
            if (engine == null) {
                // Unmapped kinds under "doc/" fall back to the default engine. Any other unmapped
                // kind returns null.
                if (kind.startsWith("doc/")) {
                    return defaultEngine;
                } else {
                    return engine;
                }
            } else {
                return engine;
            }
        }
    }

}

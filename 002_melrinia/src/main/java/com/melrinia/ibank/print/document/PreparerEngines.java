/*
 * Picks an engine by document type and runs it to fill a fresh PreparerData, falling back to the
 * default engine for any type with no registered engine. For a recall document there are two
 * steps. The recall-type engine prepares the document first. The engine for the recalled
 * document's type, read from RECALL_DOC_TYPE, then adds its recall part into the same result.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Collections;
import java.util.Map;

public class PreparerEngines {

    private static final String RECALL_DOC_TYPE = "doc/recall";

    private final PreparerEngine defaultEngine;
    private final Map<String, PreparerEngine> engines;

    PreparerEngines(PreparerEngine defaultEngine, Map<String, PreparerEngine> engines) {
        this.defaultEngine = defaultEngine;
        // The wrapper blocks changes made through this class, but it is a view, so later changes
        // to the passed map still show through.
        this.engines = Collections.unmodifiableMap(engines);
    }

    public PreparerData fillDocument(IExportService exportService, InfExportDocument doc) throws Exception {
        String docType = doc.getType();
        PreparerData result = new PreparerData();
        PreparerEngine engine = getEngine(docType);
        engine.prepareDocument(exportService, doc, result);
        if(RECALL_DOC_TYPE.equals(docType)) {
            engine = getEngine((String)doc.get("RECALL_DOC_TYPE"));
            engine.prepareRecall(exportService, doc, result);
        }
        return result;
    }

    private PreparerEngine getEngine(String type) {
        PreparerEngine engine = engines.get(type);
        return engine != null ? engine : defaultEngine;
    }
}

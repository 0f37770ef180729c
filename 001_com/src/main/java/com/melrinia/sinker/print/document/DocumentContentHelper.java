/*
 * Holds a single PreparerEngines set, built once during class initialization from the
 * "jasper_preparers" resource, and uses it to fill documents for printing. prepareContent wraps a
 * PersistentDocument in an InfExportDocumentImpl using the content meta for its type, then passes
 * it to the engines together with the export service.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.ILogService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.document.PreparerEngines;
import com.melrinia.ibank.print.document.PreparerEnginesBuilder;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;

import java.util.Map;

public class DocumentContentHelper{

    private DocumentContentHelper(){}

    /**
     * Because init catches Exception, a failure while reading the resource is logged, and the
     * engines are still built from whatever entries were appended before the failure.
     */
    private final static PreparerEngines ENGINES = init();

    public static PreparerEngines getPreparerEnginesInstance(){
        return ENGINES;
    }

    /**
     * Инициализация набора данных <code><b>PreparerEngines</b></code>
     */
    private static PreparerEngines init() {
        PreparerEngines engines;
        ILogService log = Handler::writeLog;
        PreparerEnginesBuilder peBuilder = new PreparerEnginesBuilder(log);
        try {
            // The resource is read as nested maps: section name, then entry key, then field name
            // to value.
            Map<String, Map<String, Map<String, String>>> resources = Handler.getResource("printer", "ref/jasper_preparers");
            // A null resource builds engines with no appended entries; if the resource lacks the
            // "jasper_preparers" section, the map is null and the resulting exception is caught
            // and logged below.
            if (resources != null) {
                Map<String, Map<String, String>> map = resources.get("jasper_preparers");
                // Outer entry keys are ignored; each entry only contributes its ID and its user,
                // bank and list preparer strings.
                for (Object o : map.values().toArray()) {
                    Map<String, String> value = (Map<String, String>) o;
                    peBuilder.append(value.get("ID"), value.get("USER-PREPARERS"),
                            value.get("BANK-PREPARERS"), value.get("LIST-PREPARERS"));
                }
            }
        } catch (Exception e) {
            Handler.writeLog("Ошибка при инициализации списка классов для подготовки документа к печати", e);
        }
        engines = peBuilder.build();
        return engines;
    }

    /**
     * Package-private, so only classes in this package can use the shared engines this way.
     */
    static PreparerData prepareContent(IExportService exportService, PersistentDocument doc) throws Exception{
        ContentMeta meta = ContentConverter.getDocDef(doc.getType());
        InfExportDocumentImpl expDoc = new InfExportDocumentImpl(meta, doc);
        return ENGINES.fillDocument(exportService, expDoc);
    }

}

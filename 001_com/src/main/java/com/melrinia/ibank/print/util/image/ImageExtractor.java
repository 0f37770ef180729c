/*
 * Builds image renderers for a compiled report. It visits every element and picks the image
 * elements whose expression is a single parameter reference such as $P{module/name}. It splits
 * that name at the first slash into module and name and asks the loader for a renderer. Results
 * are keyed by the full parameter name.
 */
package com.melrinia.ibank.print.util.image;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Находит изображения, на которые ссылаются элементы image отчета через параметр вида
 * $P{module/name}, и загружает их отрисовщики загрузчиком (модуль, имя).
 */
public class ImageExtractor {
    /**
     * The loader receives the module and the name. A null result means the image is left out of
     * the result.
     */
    private final BiFunction<String, String, JRImageRenderer> loader;

    public ImageExtractor(BiFunction<String, String, JRImageRenderer> loader) {
        this.loader = loader;
    }

    /**
     * @return отрисовщики по имени параметра; изображения, которые не загрузились, не входят
     */
    public Map<String, JRImageRenderer> getImages(JasperReport report) {
        Map<String, JRImageRenderer> images = new HashMap<>();
        JRElementsVisitor.visitReport(report, new JRVisitorSupport() {
            @Override
            public void visitImage(JRImage image) {
                String paramName = getParameterName(image.getExpression());
                // A parameter whose renderer has already been loaded is skipped. A failed load is
                // not recorded, so the loader is called again for each repeat of that parameter.
                if (paramName == null || images.containsKey(paramName)) {
                    return;
                }
                // The limit of 2 keeps any further slashes in the name: "logo/bank/small" gives
                // module "logo" and name "bank/small". A parameter name without a slash is
                // ignored.
                String[] parts = paramName.split("/", 2);
                if (parts.length == 2) {
                    JRImageRenderer renderer = loader.apply(parts[0], parts[1]);
                    if (renderer != null) {
                        images.put(paramName, renderer);
                    }
                }
            }
        });
        return images;
    }

    /**
     * Имя параметра, если выражение состоит из одной ссылки на параметр, иначе null.
     */
    private static String getParameterName(JRExpression expression) {
        // An expression with more than one chunk, such as a parameter joined with text, has no
        // single parameter name and gives null.
        if (expression == null || expression.getChunks() == null || expression.getChunks().length != 1) {
            return null;
        }
        JRExpressionChunk chunk = expression.getChunks()[0];
        return chunk.getType() == JRExpressionChunk.TYPE_PARAMETER ? chunk.getText() : null;
    }
}

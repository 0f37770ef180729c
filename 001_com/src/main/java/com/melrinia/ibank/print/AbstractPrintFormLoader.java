package com.melrinia.ibank.print;

import com.melrinia.ibank.print.util.image.ImageExtractor;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import sun.awt.image.ToolkitImage;

/**
 * Загрузчик печатной формы и вычислитель значений параметров, используемых в печатной форме
 */
public abstract class AbstractPrintFormLoader<InputType> {

    /** Локаль для формирования печатной формы. */
    protected Locale reportLocale;

    /** Название модуля, в котором расположена печатная форма. */
    protected String moduleName;

    /** Наименование печатной формы. */
    protected String formName;

    /**
     * Hook run before validation. Subclasses fill moduleName, formName and reportLocale from the
     * input here.
     */
    protected void setLoadParameters(InputType inputStream) {
    }

    public abstract JasperReport loadReport(String moduleName, String formName) throws JRException;

    public abstract Image loadImage(String moduleName, String formName);

    protected JasperPrint fill(InputType inputStream, JRDataSource dataSource, Map<String, Object> parameters) throws JRException {

        // The form is loaded first so that reportLocale is set and validated before it goes into
        // the map. The caller's map itself receives REPORT_LOCALE.
        JasperReport report = getReport(inputStream);

        parameters.put(JRParameter.REPORT_LOCALE, reportLocale);

        return fill(report, dataSource, parameters);
    }

    protected JasperPrint fill(JasperReport report, JRDataSource dataSource, Map<String, Object> parameters) throws JRException {
        // Works on a copy so that subreports and images added during parsing stay out of the
        // caller's map. That map is reused across forms, and an entry left in it would make a
        // later form skip loading that parameter.
        Map<String, Object> params = new HashMap<>(parameters);
        Map<String, Object> additionalParams = parseReportParams(report, params);
        params.putAll(additionalParams);
        return JasperFillManager.fillReport(report, params, dataSource);
    }

    private JasperReport getReport(InputType inputStream) throws JRException {
        setLoadParameters(inputStream);
        validateLoadParameters();
        return loadReport(moduleName, formName);
    }

    private JRImageRenderer createImageSourceRenderer(String moduleName, String formName) {
        // loadImage must return a ToolkitImage or null. Any other Image type throws
        // ClassCastException here.
        ToolkitImage image = (ToolkitImage) loadImage(moduleName, formName);
        if (image == null) {
            // изображение не грузится - пропускаем
            return null;
        }
        ByteArrayOutputStream image2byte = new ByteArrayOutputStream();
        byte[] imageBytes;
        try {
            // Re-encodes the image as PNG. Any failure is treated like a missing image and yields
            // null.
            ImageIO.write(image.getBufferedImage(), "png", image2byte);
            imageBytes = image2byte.toByteArray();
        } catch (Exception ex) {
            return null;
        }
        return JRImageRenderer.getInstance(imageBytes);
    }

    /**
     * Преобразование параметров отчета.
     *
     * @param report отчет.
     * @param parameters исходные параметры отчета.
     * @return преобразованные параметры отчета.
     * @throws JRException при ошибке загрузки подотчета
     */
    private Map<String, Object> parseReportParams(JasperReport report, Map<String, Object> parameters) throws JRException {
        // остается true, только если ни для одного параметра-изображения не удалось получить отрисовщик
        boolean isAllImagesCached = true;
        // Пробегаюсь по списку параметров отчета
        for (JRParameter param : report.getParameters()) {
            // Параметра нет в справочнике параметров отчета
            if (!parameters.containsKey(param.getName())) {
                // Only parameters the map lacks are resolved, so values already supplied, or
                // loaded by an outer report, take precedence.
                Class<?> cls = param.getValueClass();
                // Если тип параметра - отчет
                if (cls.equals(JasperReport.class)) {
                    parseSubReportParams(param, parameters);
                }
                // Если тип параметра - изображение
                if (cls.equals(JRImageRenderer.class)) {
                    isAllImagesCached &= parseImageParams(param, parameters);
                }

            }
        }
        // Если изображения не были кэшированы
        if (isAllImagesCached) {
            // Runs when no image parameter got a renderer, including when the report has none. The
            // extracted entries overwrite any stored entries with the same keys, nulls included.
            parameters.putAll(new ImageExtractor(this::createImageSourceRenderer).getImages(report));
        }
        return parameters;
    }

    /**
     * Проверка параметров загрузки печатной формы.
     *
     * @throws IllegalArgumentException в случае, если данные для загрузки неверны
     */
    private void validateLoadParameters() {
        if (Util.isEmpty(moduleName)) {
            throw new IllegalArgumentException("На задано название модуля с печатной формой");
        }
        if (Util.isEmpty(formName)) {
            throw new IllegalArgumentException("На задано наименование печатной формы");
        }
        if (reportLocale == null) {
            throw new IllegalArgumentException("На задана локаль печатной формы");
        }
    }

    /**
     * Обработка параметра, тип которого - подотчет. Во время обработки происходит загрузка подотчета и заполнение
     * параметров, если это доступно.
     *
     * @param param параметр отчета.
     * @param parameters справочник параметров, который заполняется.
     * @throws JRException при ошибке загрузки подотчета
     */
    private void parseSubReportParams(JRParameter param, Map<String, Object> parameters) throws JRException {
        PathParams pathParams = getPathParams(param);
        // Загружаю вложенный отчет в том случае, если его название подобно шаблону или путь к файлу относительный
        if (pathParams.path.startsWith("jr_") || pathParams.key.contains("/")) {
            JasperReport subReport = loadReport(pathParams.name, pathParams.path);
            // Stored before recursing, so a subreport that declares the same parameter skips it
            // instead of loading itself again.
            parameters.put(pathParams.key, subReport);
            parseReportParams(subReport, parameters);
        }
    }

    /**
     * Проверка на корректную загрузку изображения.
     *
     * @param param параметр отчета.
     * @param parameters справочник параметров отчета.
     * @return {@code true} - если получить отрисовщик изображения не удалось, {@code false} - иначе.
     */
    private boolean parseImageParams(JRParameter param, Map<String, Object> parameters) {
        PathParams pathParams = getPathParams(param);
        JRImageRenderer imageRenderer = createImageSourceRenderer(pathParams.name, pathParams.path);
        // A null renderer is stored too, so the key counts as present for nested reports.
        parameters.put(pathParams.key, imageRenderer);
        return imageRenderer == null;
    }

    /**
     * Генерация локальных переменных для загрузки PNG-файлов и/или JRXML-файлов истользуемых макетом.
     *
     * @param param параметр отчета
     * @return ключ параметра, имя модуля и путь к файлу
     */
    private PathParams getPathParams(JRParameter param) {
        // генерация локальных переменных для загрузки PNG-файлов и/или JRXML-файлов используемых макетом
        PathParams pathParams = new PathParams();
        pathParams.key = param.getName();
        // если в имени параметра содержится символ '/', значит в нём содержится имя макета и путь к файлу
        String[] pathParts = pathParams.key.split("/", 2);
        if (pathParts.length > 1) {
            pathParams.name = pathParts[0];
            pathParams.path = pathParts[1];
        } else {
            pathParams.name = moduleName;
            pathParams.path = pathParams.key;
        }
        return pathParams;
    }

    static class PathParams {
        private String name;
        private String path;
        private String key;

        private PathParams() {
        }
    }

}

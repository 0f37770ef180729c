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
 * Loads a Jasper form by module and form name, fills it, and resolves parameters whose names
 * encode module and path into subreports and images.
 */
public abstract class AbstractPrintFormLoader<InputType> {

    protected String moduleName;
    protected String formName;
    protected Locale reportLocale;

    /**
     * Вызывается перед валидацией параметров загрузки отчета.
     * Параметры пользователя, с которыми вызывается печать, в случае необходимости, нужно задать в локальные поля.
     */
    public void setLoadParameters(InputType inputType) {
    }

    /**
     * Возвращает картинку в качестве дополнительного параметра
     *
     * @param moduleName имя модуля
     * @param formName   имя формы
     * @return картинка
     */
    public abstract Image loadImage(String moduleName, String formName);

    /**
     * Возвращает печатную форму
     *
     * @param moduleName имя модуля с печатной формой
     * @param formName   имя печатной формы
     * @return jasperReport
     */
    public abstract JasperReport loadReport(String moduleName, String formName) throws JRException;

    /**
     * Заполнение отчета данными с использованием {@link JRDataSource}
     *
     * @param inputType    входные данные
     * @param dataSource   данные для вставки в отчет
     * @param reportParams дополнительные параметры печатной формы
     * @return {@link JasperPrint}
     */
    protected JasperPrint fill(InputType inputType, JRDataSource dataSource, Map<String, Object> reportParams) throws JRException {
        // getReport calls setLoadParameters and then validates, so moduleName, formName and
        // reportLocale must be set by then or an IllegalArgumentException is thrown.
        JasperReport report = getReport(inputType);

        // This writes into the caller's map, so the locale stays in a map that is reused across
        // fills.
        reportParams.put(JRParameter.REPORT_LOCALE, reportLocale);

        return fill(report, dataSource, reportParams);
    }

    /**
     * Заполнение отчета данными с использованием {@link JRDataSource}
     */
    public JasperPrint fill(JasperReport report, JRDataSource dataSource, Map<String, Object> reportParams)
            throws JRException {
        // Working copy: subreports and images resolved below go only into this copy and never into
        // the caller's map.
        Map<String, Object> params = new HashMap<>(reportParams);
        // parseReportParams fills and returns the same map, so this putAll adds no new keys.
        params.putAll(parseReportParams(report, params));

        return JasperFillManager.fillReport(report, params, dataSource);
    }

    /**
     * Возвращает печатную форму и инициализирует данные
     */
    protected JasperReport getReport(InputType inputType) throws JRException {
        setLoadParameters(inputType);
        validateLoadParameters();
        return loadReport(moduleName, formName);
    }

    /**
     * Создание рендера изображения
     *
     * @param moduleName имя модуля
     * @param imageName  имя картинки
     * @return рендер
     */
    private JRImageRenderer createImageSourceRenderer(String moduleName, String imageName) {
        // loadImage must return a ToolkitImage or null; any other Image type fails this cast with
        // ClassCastException.
        ToolkitImage toolkitImage = (ToolkitImage) loadImage(moduleName, imageName);
        if (toolkitImage == null) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data;
        try {
            ImageIO.write(toolkitImage.getBufferedImage(), "png", baos);
            data = baos.toByteArray();
        } catch (Exception e) {
            // Any encoding failure is treated the same as a missing image.
            return null;
        }
        return JRImageRenderer.getInstance(data);
    }

    /**
     * Разбираем параметры печатной формы. Наполняем для них объекты JasperReport и JRImageRenderer
     * Ключом является наименование параметра, из которого получаются модуль и путь
     * Например, если наименование параметра $P{general/images/icon}, то:
     * - ключ - general/images/icon - получение параметра по данному ключу в Java
     * - модуль - general - модуль, передаваемый в метод loadImage
     * - путь - images/icon - который передается в метод loadImage
     *
     * @param report       печатная форма
     * @param reportParams параметры отчета
     * @return параметры с уже разобранными параметрами печатных форм
     */
    private Map<String, Object> parseReportParams(JasperReport report, Map<String, Object> reportParams) throws JRException {
        // Stays true only while no image parameter produced a renderer, including when the report
        // has none; one loaded image turns off extraction from the report itself.
        boolean isWithoutImagesCache = true;
        for (JRParameter parameter : report.getParameters()) {
            // Values the caller already supplied are never replaced, and keys filled by a
            // subreport pass are not resolved again.
            if (reportParams.containsKey(parameter.getName()))
                continue;

            Class<?> clazz = parameter.getValueClass();
            if (clazz.equals(JasperReport.class))
                parseSubReportParams(parameter, reportParams);

            // Передаем изображение, загруженное по пути из имени параметра
            if (clazz.equals(JRImageRenderer.class)) {
                // The non-short-circuit &= still calls parseImageParams for every image parameter.
                isWithoutImagesCache &= parseImageParams(parameter, reportParams);
            }
        }

        // Если ни одно изображение не загружено по параметрам, извлекаем изображения из самого отчета
        if (isWithoutImagesCache) {
            // Fallback entries are put last, so they overwrite null renderers stored for
            // parameters that failed to load.
            reportParams.putAll(new ImageExtractor(this::createImageSourceRenderer).getImages(report));
        }

        return reportParams;
    }

    private void validateLoadParameters() {
        if (Util.isEmpty(moduleName))
            throw new IllegalArgumentException("На задано название модуля с печатной формой");

        if (Util.isEmpty(formName))
            throw new IllegalArgumentException("На задано наименование печатной формы");

        if (reportLocale == null)
            throw new IllegalArgumentException("На задана локаль печатной формы");
    }

    private void parseSubReportParams(JRParameter parameter, Map<String, Object> reportParams) throws JRException {
        PathParams pathParams = getPathParams(parameter);
        // Loads only paths starting with jr_ or keys with a module prefix. "general/sub" loads
        // path sub from module general, "jr_head" loads jr_head from moduleName, and a plain
        // "head" is left to the caller.
        if (pathParams.path.startsWith("jr_") || pathParams.key.contains("/")) { //jr_ - общий контейнер, иначе - произвольный (даже текущий)
            JasperReport subreport = loadReport(pathParams.name, pathParams.path);
            // Stored before recursing, so a subreport that refers back to the same key is skipped
            // by the containsKey check instead of looping.
            reportParams.put(pathParams.key, subreport);

            // рекурсивный разбор параметров
            parseReportParams(subreport, reportParams);

        }
    }

    private boolean parseImageParams(JRParameter parameter, Map<String, Object> reportParams) {
        PathParams pathParams = getPathParams(parameter);
        JRImageRenderer renderer = createImageSourceRenderer(pathParams.name, pathParams.path);
        // A null renderer is still stored, so the key counts as supplied on later passes.
        reportParams.put(pathParams.key, renderer);
        return renderer == null;
    }

    private PathParams getPathParams(JRParameter parameter) {
        PathParams params = new PathParams();
        params.key = parameter.getName();

        // Limit 2 splits at the first slash only: "general/images/icon" gives module "general" and
        // path "images/icon". A name with no slash uses moduleName and the whole name as its path.
        String[] split = params.key.split("/", 2);
        if (split.length > 1) {
            params.name = split[0];
            params.path = split[1];
        } else {
            params.name = moduleName;
            params.path = params.key;
        }

        return params;
    }

    static class PathParams {
        private String key;
        private String name;
        private String path;

        private PathParams() {
        }
    }
}

/*
 * Fills a custom JasperReports checkbox element by drawing one of two bundled PNG pictures inside
 * a print frame. The two calls share checkboxValue: evaluate() reads it from the "stateExpression"
 * field expression, and fill() later uses it to pick the picture, so evaluate must run first for
 * the current record. fill() builds a deduplicated frame template, places an image at the frame's
 * origin and sizes both to the component element. The master filler's "staticImage" parameter
 * chooses how the picture is handed over: as a base64 data URI resolved into a lazy renderable, or
 * as raw PNG bytes. The element never stretches.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.Renderable;
import net.sf.jasperreports.engine.RenderableUtil;
import net.sf.jasperreports.engine.base.JRBasePrintImage;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.fill.JRTemplateFrame;
import net.sf.jasperreports.engine.fill.JRTemplatePrintFrame;

public class MelriniaCheckboxFillComponent extends BaseFillComponent {
    private final MelriniaCheckboxComponent checkboxComponent;

    private boolean checkboxValue;


    /**
     * Shares the same design-time component with the source; checkboxValue is not carried over and
     * stays false until evaluate() runs.
     */
    public MelriniaCheckboxFillComponent(final MelriniaCheckboxFillComponent sourceComponent) {
        this(sourceComponent.getCheckboxComponent());
    }

    public MelriniaCheckboxFillComponent(final MelriniaCheckboxComponent checkboxComponent) {
        this.checkboxComponent = checkboxComponent;
    }

    public MelriniaCheckboxComponent getCheckboxComponent() {
        return checkboxComponent;
    }

    @Override
    public void evaluate(final byte evaluation) throws JRException {
        // The result is unboxed into a primitive, so an expression that yields null raises
        // NullPointerException here.
        checkboxValue = (Boolean) fillContext.evaluate(
                (JRExpression) checkboxComponent.getFieldExpressions().get("stateExpression"),
                evaluation);
    }

    @Override
    public FillPrepareResult prepare(final int availableStretchHeight) {
        return FillPrepareResult.PRINT_NO_STRETCH;
    }

    @Override
    public JRPrintElement fill() {
        final JRComponentElement componentElement = fillContext.getComponentElement();

        int componentWidth = componentElement.getWidth();
        int componentHeight = componentElement.getHeight();

        JRDefaultStyleProvider defaultStyleProvider = fillContext.getDefaultStyleProvider();

        JRTemplateFrame template = new JRTemplateFrame(fillContext.getElementOrigin(),
                defaultStyleProvider);

        template = (JRTemplateFrame) deduplicate(template);

        // параметр "staticImage" основного заполнителя определяет способ создания изображения
        boolean isStatic = Boolean.parseBoolean((String) fillContext.getFiller()
                .getMasterFiller()
                .getParameterValuesMap()
                .get("staticImage"));

        JRBasePrintImage image = new JRBasePrintImage(defaultStyleProvider);

        image.setRenderable(getImageRenderer(isStatic));
        image.setX(0);
        image.setY(0);
        image.setWidth(componentWidth);
        image.setHeight(componentHeight);
        // Lazy loading is switched on only for the data-URI form, which JasperReports resolves
        // later.
        image.setLazy(isStatic);

        // The image sits at 0,0 relative to this frame, so only the frame needs page coordinates.
        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, printElementOriginator);
        frame.addElement(image);

        // даём корректные габариты
        frame.setX(componentElement.getX());
        // Y comes from the fill context's current print position rather than the design Y, so the
        // element follows the rows printed above it.
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(componentWidth);
        frame.setHeight(componentHeight);
        return frame;
    }

    private Renderable getImageRenderer(final boolean isStatic) {
        // true selects the checked picture; false selects the empty box.
        CheckBoxImage checkBoxImage = checkboxValue
                ? CheckBoxImage.CHECKBOX_CHECKED
                : CheckBoxImage.CHECKBOX_UNCHECKED;

        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

        // A relative resource name is resolved against this class's package; a missing file gives
        // a null stream, and ImageIO.read then throws, which ends in the wrapper exception below.
        try (InputStream inputStream =
                     MelriniaCheckboxFillComponent.class.getResourceAsStream(checkBoxImage.imageName)) {

            BufferedImage originalImage = ImageIO.read(inputStream);

            // The picture is decoded and written out again, so PNG bytes always reach the renderer
            // whatever the stored file holds.
            ImageIO.write(originalImage, "png", os);

            Renderable renderable;

            if (isStatic) {
                String encode64Image = MessageFormat.format("data:image/png;base64,{0}",
                        DatatypeConverter.printBase64Binary(os.toByteArray()));

                renderable = RenderableUtil.getInstance(DefaultJasperReportsContext.getInstance()).getRenderable(encode64Image);
            } else {
                renderable = JRImageRenderer.getInstance(os.toByteArray());
            }

            return renderable;
        } catch (Exception e) {
            // Any failure while loading or encoding becomes unchecked, so fill() aborts instead of
            // printing an empty frame.
            throw new RuntimeException("Ошибка при создании компонента 'MelriniaCheckbox'", e);
        }
    }

    /**
     * Maps each checkbox state to the file name of its picture, looked up next to this class.
     */
    enum CheckBoxImage {
        CHECKBOX_CHECKED("melrinia_checkbox_checked.png"),
        CHECKBOX_UNCHECKED("melrinia_checkbox.png");

        private final String imageName;

        CheckBoxImage(final String imageName) {
            this.imageName = imageName;
        }
    }
}

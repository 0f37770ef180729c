/*
 * Fills a custom JasperReports element with a QR code picture. evaluate() stores the text from the
 * "qrCodeText" field expression, and fill() later turns that text into a square PNG of a computed
 * pixel size, so the two must run in that order. fill() wraps the picture in a deduplicated print
 * frame sized to the component element and placed at the current print position. The master
 * filler's "staticImage" parameter chooses between a base64 data URI resolved into a lazy
 * renderable and a renderer built directly from the PNG bytes. The element never stretches.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class QrCodeFillComponent extends BaseFillComponent {
    /**
     * коэффициент перевода в px
     */
    private static final float PT_TO_PX_CONVERTER = 1.338307f;

    private QrCodeComponent qrCodeComponent;

    private String qrCodeText;

    /**
     * Shares the same design-time component with the source; the evaluated text is not copied and
     * stays null until evaluate() runs.
     */
    public QrCodeFillComponent(final QrCodeFillComponent sourceComponent) {
        this(sourceComponent.getQrCodeComponent());
    }

    public QrCodeFillComponent(final QrCodeComponent qrCodeComponent) {
        this.qrCodeComponent = qrCodeComponent;
    }

    public QrCodeComponent getQrCodeComponent() {
        return qrCodeComponent;
    }

    @Override
    public void evaluate(final byte evaluation) throws JRException {
        // The expression must yield a String or null; any other type fails the cast with
        // ClassCastException.
        qrCodeText = (String) fillContext.evaluate((JRExpression) qrCodeComponent.getFieldExpressions().get("qrCodeText"), evaluation);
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
        // The shorter side sets the code size, so the code stays square. For example, width 100
        // and height 80 give 80 × 1.338307 = 107.06, truncated to 107 px.
        int qrCodeSize = (int) (Math.min(componentWidth, componentHeight) * PT_TO_PX_CONVERTER);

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
        // The image keeps the full component size even though the code is generated square, so
        // scaling depends on the image's own settings.
        image.setRenderable(getImageRenderer(isStatic, qrCodeSize));
        image.setLazy(isStatic);

        image.setX(0);
        image.setY(0);
        image.setWidth(componentWidth);
        image.setHeight(componentHeight);

        // The image sits at 0,0 inside the frame, so only the frame carries page coordinates.
        JRTemplatePrintFrame frame = new JRTemplatePrintFrame(template, printElementOriginator);
        frame.addElement(image);

        // даём корректные габариты
        frame.setX(componentElement.getX());
        frame.setY(fillContext.getElementPrintY());
        frame.setWidth(componentWidth);
        frame.setHeight(componentHeight);
        return frame;
    }

    private Renderable getImageRenderer(final boolean isStatic, final int qrCodeSize){
        Renderable renderable = null;
        try {
            // Generating BufferedImage
            BufferedImage bufferedImage = QrCodeImageGenerator.generate(qrCodeText, qrCodeSize);

            // write image into byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "png", baos);
            byte[] qrCodeImage = baos.toByteArray();

            // The static form is a data URI that JasperReports resolves into an image itself; the
            // other branch returns a renderer over the raw bytes at once.
            if (isStatic) {
                String encode64Image = MessageFormat.format("data:image/png;base64,{0}",
                        DatatypeConverter.printBase64Binary(qrCodeImage));

                renderable = RenderableUtil.getInstance(DefaultJasperReportsContext.getInstance()).getRenderable(encode64Image);
            } else if (qrCodeImage != null) {
                return JRImageRenderer.getInstance(qrCodeImage);
            }
        } catch (IOException | JRException e){
            throw new RuntimeException("Ошибка при загрузке QR-кода", e);
        } catch (WriterException e) {
            throw new IllegalStateException("Ошибка генерации QR-кода при экспорте", e);
        }
        return renderable;
    }
}

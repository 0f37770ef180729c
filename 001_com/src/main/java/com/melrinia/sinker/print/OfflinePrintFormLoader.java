package com.melrinia.sinker.print;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

import sun.awt.image.ToolkitImage;

/**
 * Loads iBANK forms for offline printing: Jasper reports and their embedded images are read from
 * the client database through ExportHelper.
 */
public class OfflinePrintFormLoader<InputType> extends AbstractPrintFormLoader<InputType> {

    private final ExportHelper exportHelper;

    public OfflinePrintFormLoader(IVelnovioDao clientDao) throws SinkerException {
        // Module and form names stay null with this constructor.
        this(clientDao, null, null);
    }

    /**
     * Модуль и форму задает наследник (setLoadParameters); формат экспорта на загрузку форм не влияет.
     */
    public OfflinePrintFormLoader(IVelnovioDao clientDao, ExporterType exporterType) throws SinkerException {
        this(clientDao, null, null);
    }

    /**
     * Загрузчик форм iBANK для оффлайн-печати
     *
     * @param clientDao  DAO клиента Velnovio
     * @param moduleName имя модуля
     * @param formName   имя формы
     * @throws SinkerException в случае ошибок инициализации
     */
    public OfflinePrintFormLoader(IVelnovioDao clientDao, String moduleName, String formName) throws SinkerException {
        exportHelper = new ExportHelper(clientDao);
        this.moduleName = moduleName;
        this.formName = formName;
        // Reports are always filled with the Russian locale, not the JVM default.
        reportLocale = new Locale("ru", "RU");
    }

    /**
     * Загрузка отчета
     *
     * @param moduleName the folder name from entity description
     * @param formName   form location
     * @return JasperReport
     */
    @Override
    public JasperReport loadReport(String moduleName, String formName) {
        try {
            return exportHelper.getJasperReport(moduleName, formName);
        } catch (SinkerException e) {
            // loadReport cannot declare SinkerException, so it is wrapped in an unchecked
            // exception with the cause kept.
            throw new RuntimeException("Ошибка при загрузке отчета", e);
        }
    }

    /**
     * Загрузка вложенного в отчет изображения
     *
     * @param formName  form full name
     * @param imageName image name from custom form
     * @return Image object
     */
    @Override
    public Image loadImage(String formName, String imageName) {
        Image result = null;
        Map customForm = exportHelper.getCustomForm(formName);
        if (customForm != null) {
            byte[] imageBytes = (byte[]) customForm.get(imageName);
            // A missing or zero-length entry yields null instead of an image that cannot be
            // decoded.
            if (imageBytes != null && imageBytes.length > 0) {
                result = Toolkit.getDefaultToolkit().createImage(imageBytes);

            }
        }
        if (result == null) {
            return null;
        } else {
            // Toolkit images decode lazily, so loading is started here before the report engine
            // draws the image.
            preLoadImage(result);
            return result;
        }
    }

    /**
     * Starts asynchronous loading and blocks for at most 1000 ms waiting for ALLBITS. After the
     * timeout the image is returned as is, possibly incomplete.
     */
    private void preLoadImage(Image image) {
        // The cast relies on the default toolkit producing ToolkitImage instances.
        ToolkitImage ti = (ToolkitImage) image;
        final ImageObserver observer = new ImageObserver() {
            @Override
            public synchronized boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
                boolean result = true;
                if ((flags & ALLBITS) != 0) {
                    // Returning false tells the image producer that no further updates are needed.
                    result = false;
                    notifyAll();
                }
                return result;
            }
        };
        // ждем полной загрузки изображения, но не дольше секунды
        synchronized (observer) {
            ti.preload(observer);
            try {
                observer.wait(1000);
            } catch (InterruptedException e) {
                // An interrupt aborts loading with an unchecked exception.
                throw new RuntimeException(e);
            }
        }

    }
}

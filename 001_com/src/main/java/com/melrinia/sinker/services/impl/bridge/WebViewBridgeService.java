/*
 * REST endpoints that report whether the client runs in the JavaFX browser and set its zoom, both
 * delegated to the WebViewHelper singleton.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

@Path("/webView")
public class WebViewBridgeService implements IService {

    @POST
    @Path("/isJavaFxClient")
    @ServiceMessage(message = "Запрос признака запуска клиентской части Оффлайн-банка в браузере JavaFX")
    public boolean isJavaFxClient() {
        return WebViewHelper.getInstance().isJavaFxBrowser();
    }

    @POST
    @Path("/setZoom")
    @ServiceMessage(message = "Установка коэффициента масштабирования приложения")
    public void setZoom(int zoom) throws SinkerException {
        // The client sends zoom as a percentage. Dividing by 100.0 keeps the fraction, so 125
        // becomes 1.25 rather than 1.
        WebViewHelper.getInstance().setZoom(zoom / 100.0);
    }

}

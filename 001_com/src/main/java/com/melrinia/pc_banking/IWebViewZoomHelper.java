/*
 * Contract for setting the client's zoom and telling whether it is JavaFX.
 */
package com.melrinia.pc_banking;

public interface IWebViewZoomHelper {

    void setZoom(double factor);

    boolean isJavaFxClient();
}

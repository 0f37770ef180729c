/*
 * Fetches an image from the bank server with a GET_IMAGE request carrying its URL and returns it
 * as a base64 data URL whose MIME type is guessed from the end of the URL.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

import java.util.Base64;
import java.util.Properties;

/**
 * Изображение с сервера банка (логотип, баннер) для страницы: data-URL с содержимым.
 */
public class SyncGetImage {

	public String getServerImageUrl(String url) throws SinkerException {
		if (url == null || url.isEmpty()) {
			throw new SinkerException(4, "Не указано изображение");
		}
		Properties param = new Properties();
		param.setProperty("URL", url);
		ServerResponse response = TransportSystem.doRequest(new ServerRequest("GET_IMAGE", param));
		// Any payload that is not a byte array, null included, is rejected with code 4.
		if (!(response.getData() instanceof byte[])) {
			throw new SinkerException(4, "Неверный ответ сервера на запрос изображения " + url);
		}
		return "data:" + mimeType(url) + ";base64," + Base64.getEncoder().encodeToString((byte[]) response.getData());
	}

	private static String mimeType(String url) {
		// Lowercasing makes "LOGO.PNG" give image/png; anything unmatched, such as ".jpg" or a URL
		// with a query after the extension, falls back to image/jpeg.
		String name = url.toLowerCase();
		if (name.endsWith(".png")) {
			return "image/png";
		}
		if (name.endsWith(".gif")) {
			return "image/gif";
		}
		if (name.endsWith(".svg")) {
			return "image/svg+xml";
		}
		return "image/jpeg";
	}
}

/*
 * Prints and exports documents that the app keeps as gzip-compressed temp files, as POST endpoints
 * under /printBridge. print decompresses a temp file into an HTML copy and hands its URL to
 * PrintEngine. The three saveAs methods show a save dialog on the Swing event thread, then share
 * save, which decompresses the temp file into the chosen file. The folder of the last save is
 * stored as a client property, and getFileChooser reuses it as the starting folder of the next
 * dialog.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.google.gson.JsonObject;

import com.melrinia.pc_banking.PrintEngine;
import com.melrinia.pc_banking.engine.PreloadScreen;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

@Path("/printBridge")
public class PrintBridgeService implements IService {

	/**
	 * Client property key that holds the folder of the most recent save.
	 */
	private static final String SAVE_FILE_DIR_CLIENT_PROPERTY = "saveFileDir";

	@POST
	@Path("/print")
	@ServiceMessage(message = "Напечатать документ")
	public void print(String data) throws Exception {
		// data is JSON holding filePath, the temp file name, and isLandscape.
		JsonObject jo = OfflineUtils.parseObject(data, JsonObject.class);
		String tempFilePath = AppStore.currentAppStore().getTempFileByName(jo.get("filePath").getAsString()).getAbsolutePath();

		// The target sits beside the temp file, with a trailing .gz swapped for .html, e.g.
		// doc123.gz becomes doc123.html.
		File file = new File(tempFilePath.replaceAll("\\.gz$", ".html"));
		// Re-encodes from UTF-8 to Cp1251; characters that Cp1251 cannot hold are replaced by the
		// writer instead of failing the copy.
		try (
		        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(tempFilePath)), StandardCharsets.UTF_8));
		        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "Cp1251"))
		) {
			char[] buf = new char[1024];
			int c;
			while ((c = in.read(buf)) != -1)
				out.write(buf, 0, c);
		}

		boolean isLandscape = jo.get("isLandscape").getAsBoolean();
		// The engine receives a file: URL string rather than a path.
		PrintEngine.getPrintEngine().print(file.toURI().toURL().toString(), isLandscape);
	}

	@POST
	@Path("/hasPrinter")
	@ServiceMessage(message = "Определить наличие принтера в системе")
	public boolean hasPrinter() {
		// Looks for services that can print Printable jobs, with no extra attributes required.
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, new HashPrintRequestAttributeSet());

		if (printService.length > 0)
			return true;

		return false;
	}

	@POST
	@Path("/saveAsRtf")
	@ServiceMessage(message = "Сохранить как RTF")
	public void saveAsRtf(String data) throws Exception {
		// Raw Map from the JSON: fileName is the suggested name, filePath the temp file name.
		Map saveParams = OfflineUtils.parseObject(data, Map.class);
		// Carries the user's choice out of the event-thread lambda; it stays null on cancel.
		AtomicReference<File> fileRef = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();
			try {
				JFileChooser fileChooser = getFileChooser((String) (saveParams.get("fileName")), "Сохранение в RTF", "RTF", ".rtf");
				int result = fileChooser.showSaveDialog(PreloadScreen.getDialog());
				if (result == JFileChooser.APPROVE_OPTION)
					fileRef.set(fileChooser.getSelectedFile());
			} finally {
				PreloadScreen.hideScreen();
			}
		});
		// Runs after invokeAndWait returns, so the copy happens on the request thread, off the
		// event thread.
		save(saveParams, fileRef);
	}

	@POST
	@Path("/saveAsPdf")
	@ServiceMessage(message = "Сохранить как PDF")
	public void saveAsPdf(String data) throws Exception {
		Map saveParams = OfflineUtils.parseObject(data, Map.class);
		AtomicReference<File> fileRef = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();
			try {
				// Same flow as saveAsRtf apart from the dialog title.
				JFileChooser fileChooser = getFileChooser((String) (saveParams.get("fileName")), "Сохранение в PDF", "PDF", ".pdf");
				int result = fileChooser.showSaveDialog(PreloadScreen.getDialog());
				if (result == JFileChooser.APPROVE_OPTION)
					fileRef.set(fileChooser.getSelectedFile());
			} finally {
				PreloadScreen.hideScreen();
			}
		});
		save(saveParams, fileRef);
	}

	@POST
	@Path("/saveAsZip")
	@ServiceMessage(message = "Сохранить как Zip")
	public void saveAsZip(String data) throws Exception {
		Map saveParams = OfflineUtils.parseObject(data, Map.class);
		AtomicReference<File> fileRef = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			PreloadScreen.showTransparentScreen();
			try {
				// Same flow as saveAsRtf apart from the dialog title.
				JFileChooser fileChooser = getFileChooser((String) (saveParams.get("fileName")), "Сохранение в ZIP", "ZIP", ".zip");
				int result = fileChooser.showSaveDialog(PreloadScreen.getDialog());
				if (result == JFileChooser.APPROVE_OPTION)
					fileRef.set(fileChooser.getSelectedFile());
			} finally {
				PreloadScreen.hideScreen();
			}
		});
		save(saveParams, fileRef);
	}

	private void save(Map<String, String> saveParams, AtomicReference<File> fileRef) throws IOException {
		File file = fileRef.get();
		// A cancelled dialog leaves fileRef empty, so nothing is written and the temp file is
		// kept.
		if (file != null) {
			File tempFile = getTempFilePath(saveParams.get("filePath"));
			// The folder is remembered before copying, so it is stored even if the copy then
			// fails.
			ClientPropertiesHelper.getInstance().setClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY, file.getParent(), true);

			try (InputStream in = new GZIPInputStream(new FileInputStream(tempFile))) {
				// Decompresses the gzip temp file straight into the chosen file, overwriting it.
				java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			// Reached only after a successful copy; an exception leaves the temp file behind.
			Files.delete(tempFile.toPath());
		}
	}

	private JFileChooser getFileChooser(final String fileName, final String title, final String type, final String extension) {
		JFileChooser fileChooser;
		// The remembered folder is used only if it still exists as a directory; otherwise the
		// chooser opens in the default directory.
		String dirPath = ClientPropertiesHelper.getInstance().getClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY);
		if (dirPath != null) {
			File initDir = new File(dirPath);
			if (initDir.isDirectory())
				fileChooser = new JFileChooser(initDir);
			else
				fileChooser = new JFileChooser();
		} else
			fileChooser = new JFileChooser();

		fileChooser.setDialogTitle(title);
		if (fileName != null)
			fileChooser.setSelectedFile(new File(fileName));

		return fileChooser;
	}

	private File getTempFilePath(String fileName) {
		// Resolves a temp file name to its File in the current AppStore.
		return AppStore.currentAppStore().getTempFileByName(fileName);
	}
}

/*
 * Drives the /printBridge endpoints end to end. One test compares hasPrinter with the print queues
 * that lpstat reports. The other builds real exports through ExportTestClient and starts a second
 * JVM (JavaFxMode) on an X display. That JVM starts the FX platform and the print engine, then
 * calls each /printBridge method with those export answers while a daemon thread clicks through
 * the Swing save and print dialogs, and it writes name=status lines to out.txt. The parent polls
 * that file, then checks the saved RTF, PDF and ZIP files, which temporary files were kept or
 * removed and, with a printer, a new PDF job.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.PrintEngine;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.export.ExportTestClient;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /printBridge: hasPrinter, and in JavaFX mode (a JVM of its own on an X server) print of an
 * exported statement to the system's default printer and save as RTF, PDF and ZIP of exports, the
 * save and print dialogs answered as a user would. A CUPS PDF printer writes its jobs to ~/PDF.
 */
class PrintBridgeIT {

	/**
	 * A fresh folder for each test; it holds the copied install folders, the child's out.txt and
	 * the out folder that the dialogs save into.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void mount() throws Exception {
		ExportTestClient.mount();
	}

	@AfterAll
	static void unmount() throws Exception {
		ExportTestClient.unmount();
	}

	@Test
	void hasPrinterSeesTheSystemsPrintQueues() throws Exception {
		// lpstat -e lists print destinations one per line, and any non-blank output counts as
		// having a queue; stderr is discarded, so a failing or missing lpstat gives blank output
		// and the expectation false.
		boolean queues = !new String(new ProcessBuilder("sh", "-c", "lpstat -e 2>/dev/null").start().getInputStream().readAllBytes()).isBlank();
		assertEquals(queues, call("/printBridge/hasPrinter", null).getAsBoolean());
	}

	@Test
	void printsAndSavesAsRtfPdfAndZipInJavaFxMode() throws Exception {
		Process xvfb = null, p = null;
		String display = System.getenv("DISPLAY");
		// An existing DISPLAY is reused; Xvfb is started only when none is set and the binary is
		// executable.
		if (display == null && new File("/usr/bin/Xvfb").canExecute()) {
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x900x24").start();
			// With -displayfd 1, Xvfb writes the number of the display it picked to stdout, so its
			// first line becomes a display such as ":1" without probing for a free one.
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		assumeTrue(display != null, "нет X-сервера (DISPLAY или Xvfb)");
		boolean printer = call("/printBridge/hasPrinter", null).getAsBoolean();
		File printed = new File(System.getProperty("user.home"), "PDF");
		// The files already in the printer's output folder are remembered, so only a job created
		// by this run is accepted later; a missing folder counts as empty.
		List<String> before = printed.list() == null ? List.of() : List.of(printed.list());
		Map<String, Object> statement = Map.of("clientId", Long.parseLong(ExportTestClient.CLIENT), "accountId", ExportTestClient.ID1,
				"beginDate", "01.01.2024", "endDate", "31.01.2024", "format", "standard", "withDocuments", false, "extendedFilter", Map.of());
		// the operations' hashes as the page has them from the statement
		JsonArray rows = ExportTestClient.doRequest("CREATE_VIP", Map.of("ACCS", ExportTestClient.ACC1, "BIC", "044525999", "TYPE", "doc/extract",
				"BDATE", "01.01.2024", "EDATE", "31.01.2024"), null).getAsJsonObject("data").getAsJsonArray("content");
		// Only the first two rows are taken, so the statement must hold at least two operations;
		// the ZIP checked later must contain exactly two PDFs, one per hash.
		List<Map<String, String>> hashes = List.of(Map.of("hash", rows.get(0).getAsJsonObject().get("HASH").getAsString()),
				Map.of("hash", rows.get(1).getAsJsonObject().get("HASH").getAsString()));
		JsonObject html = export("/statement", "HTML", statement), rtf = export("/statement", "RTF", statement),
				pdf = export("/statement", "PDF", statement), zip = export("/operationDocumentZip", "PDF", Map.of("accountId", ExportTestClient.ID1,
						"external", false, "beginDate", "01.01.2024", "endDate", "31.01.2024", "operations", hashes));
		// A deep copy of the HTML answer keeps its filePath and changes only fileName to one
		// starting with "cancel". The dialog thread cancels that save, so the HTML's temporary
		// file must still exist afterwards.
		JsonObject cancelled = html.deepCopy();
		cancelled.addProperty("fileName", "cancel.html");
		// the page hands the export answers on as they are
		List<String> args = new ArrayList<>(List.of(dir.resolve("out").toString(), "saveAsRtf", rtf.toString(), "saveAsPdf", pdf.toString(),
				"saveAsZip", zip.toString(), "saveAsPdf", cancelled.toString()));
		// The child reads args as the save folder followed by name/JSON pairs, one bridge call per
		// pair in this order; the print pair is added last and only when hasPrinter was true.
		if (printer)
			args.addAll(List.of("print", html.toString()));
		try {
			p = startJavaFxMode(display, args);
			String out = "";
			// Polls every 500 ms for at most 360 rounds (three minutes) and stops early once
			// "done" is written or the child exits. out.txt already exists because the output
			// redirect creates it when the process starts.
			for (int i = 0; i < 360 && !out.contains("done\n") && p.isAlive(); i++, Thread.sleep(500))
				out = Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
			// Every save must have answered 200. print=200 is checked only when the print pair was
			// passed; otherwise the final "done" line confirms that the run got through all its
			// calls.
			for (String answer : List.of("saveAsRtf=200\n", "saveAsPdf=200\n", "saveAsZip=200\n", printer ? "print=200\n" : "done\n"))
				assertTrue(out.contains(answer), out);
			// ISO-8859-1 maps every byte to one char, so the RTF header and the account number can
			// be matched as text whatever encoding the body uses.
			String rtfText = Files.readString(dir.resolve("out/" + rtf.get("fileName").getAsString()), StandardCharsets.ISO_8859_1);
			assertTrue(rtfText.startsWith("{\\rtf") && rtfText.contains(ExportTestClient.ACC1), rtfText);
			assertTrue(Files.readString(dir.resolve("out/" + pdf.get("fileName").getAsString()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
			// The ZIP export built from the two hashes must hold exactly two entries, each
			// starting with the PDF signature.
			try (ZipFile z = new ZipFile(dir.resolve("out/" + zip.get("fileName").getAsString()).toFile())) {
				assertEquals(2, z.size());
				for (ZipEntry e : Collections.list(z.entries()))
					assertEquals("%PDF-", new String(z.getInputStream(e).readNBytes(5), StandardCharsets.ISO_8859_1), e.getName());
			}
			// An export's filePath is relative to workspace/tmp of the copied install. A
			// successful save no longer leaves that file there, while the cancelled save, which
			// shares the HTML's filePath, leaves it in place.
			assertFalse(Files.exists(dir.resolve("workspace/tmp/" + pdf.get("filePath").getAsString())), "a saved temporary file is removed");
			assertFalse(Files.exists(dir.resolve("out/cancel.html")));
			assertTrue(Files.exists(dir.resolve("workspace/tmp/" + html.get("filePath").getAsString())), "a cancelled save keeps it");
			File job = null;
			// Waits up to a minute for a .pdf that was not in the folder before the run and is
			// over 1000 bytes; the loop runs only with a printer and stops at the first match.
			for (int i = 0; printer && i < 120 && job == null; i++, Thread.sleep(500))
				for (File f : printed.listFiles() == null ? new File[0] : printed.listFiles())
					if (!before.contains(f.getName()) && f.getName().endsWith(".pdf") && f.length() > 1000)
						job = f;
			assertTrue(!printer || job != null, "no PDF from the printer in " + printed + "\n" + Files.readString(dir.resolve("out.txt")));
		} finally {
			// The child sleeps two minutes after "done", so it is killed here rather than waited
			// for; the Xvfb started by this test is stopped too.
			if (p != null)
				p.destroyForcibly();
			if (xvfb != null)
				xvfb.destroy();
		}
	}

	/**
	 * Checks that the export answered 200 and removes the status field, so the rest is handed to
	 * the bridge just as the page receives it.
	 */
	private static JsonObject export(String path, String type, Object data) throws Exception {
		JsonObject r = ExportTestClient.export(path, type, data);
		assertEquals(200, r.remove("status").getAsInt(), r.toString());
		return r;
	}

	/** The install folder of this run with its temporary files, and a client in JavaFX mode started in it. */
	private Process startJavaFxMode(String display, List<String> args) throws Exception {
		// The relative paths from Files.walk resolve against the test's working directory and are
		// recreated at the same relative place under dir.
		for (String part : List.of("resources", "workspace"))
			try (var files = Files.walk(Path.of(part))) {
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, dir.resolve(f.toString())); // a folder is copied empty, before its files
			}
		// an install holds its bank's connection settings; the client properties (last save folder) go with them
		Files.writeString(dir.resolve("connection.properties"), "HOST=localhost\n");
		// The child runs on the same JDK and class path as the test, with WebKit's HTTP/2 loader
		// switched off and sun.awt.image exported to unnamed modules.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dcom.sun.webkit.useHTTP2Loader=false",
				"--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), JavaFxMode.class.getName()));
		cmd.addAll(args);
		// The working directory is dir, so the child finds resources, workspace and
		// connection.properties there; stdout and stderr both go to out.txt, which the parent
		// polls.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		pb.environment().put("DISPLAY", display);
		return pb.start();
	}

	/** JavaFX mode as PcBankingJavaFxApp.start joins the print engine; then /printBridge calls as the page makes them. */
	static final class JavaFxMode {

		public static void main(String[] args) throws Exception {
			TestServer.url();
			// The bridge calls need a shown window with the print engine attached, so the main
			// thread blocks on this future until the FX thread has done both.
			CompletableFuture<Void> shown = new CompletableFuture<>();
			Platform.startup(() -> {
				Stage stage = new Stage();
				stage.setScene(new Scene(new WebView(), 640, 480));
				// The print engine gets the stage's window before the stage is shown.
				PrintEngine.newInstance(stage.getScene().getWindow());
				stage.show();
				shown.complete(null);
			});
			shown.get();
			// The dialog thread loops forever, so it is made a daemon and never keeps the JVM
			// alive on its own.
			Thread user = new Thread(() -> answerDialogs(new File(args[0])));
			user.setDaemon(true);
			user.start();
			// Steps two at a time from index 1: args[i] is the bridge method and args[i + 1] its
			// JSON body. An odd number of arguments would fail on the last name.
			for (int i = 1; i < args.length; i += 2)
				System.out.println(args[i] + "=" + TestServer.service("/printBridge/" + args[i], args[i + 1]).statusCode());
			System.out.println("done");
			// the print runs on the FX thread after the answer; the test ends this JVM
			Thread.sleep(120_000);
			System.exit(0);
		}

		/** A save dialog gets a file of the suggested name in the folder ("cancel..." is cancelled); a print dialog is confirmed. */
		private static void answerDialogs(File folder) {
			// Creates the save folder that every approved save is redirected into.
			folder.mkdirs();
			while (true) {
				try {
					Thread.sleep(300);
					// Every 300 ms the open windows are inspected on the Swing event thread, where
					// dialog components may be touched; invokeAndWait keeps two passes from
					// overlapping.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							// JFileChooser.createDialog puts the chooser alone into the dialog's content pane
							Component[] content = w.isShowing() && w instanceof JDialog ? ((JDialog) w).getContentPane().getComponents() : new Component[0];
							JFileChooser chooser = content.length > 0 && content[0] instanceof JFileChooser ? (JFileChooser) content[0] : null;
							JButton ok = w.isShowing() && w instanceof JDialog ? ((JDialog) w).getRootPane().getDefaultButton() : null;
							// The chooser's selected file carries the suggested name. A name
							// starting with "cancel" is cancelled; any other name is kept but
							// moved into the folder and approved.
							if (chooser != null && chooser.getSelectedFile().getName().startsWith("cancel")) {
								chooser.cancelSelection();
							} else if (chooser != null) {
								chooser.setSelectedFile(new File(folder, chooser.getSelectedFile().getName()));
								chooser.approveSelection();
							} else if (ok != null) {
								ok.doClick();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}

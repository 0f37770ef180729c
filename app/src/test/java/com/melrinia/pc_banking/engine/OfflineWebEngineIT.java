/*
 * Runs EngineCheck in a child JVM whose working directory is a temporary install folder, and
 * asserts on the lines it prints. That folder gets copies of ./resources and ./workspace and no
 * databases. runEngineCheck finds an X display, either DISPLAY or an Xvfb it starts and stops
 * itself, and skips the test when there is none. For registration, it adds the bank fixture's
 * HTTPS settings property and passes the fixture's state folder as the program argument.
 */
package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.transport.ConnectionSettings;
import com.melrinia.sinker.util.Messages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedded JavaFX engine of 002 loads the page of the local server, puts its JS
 * objects in and runs the application; bridge calls return results and errors. Registration
 * (R7, REG_KEY of R9) is made there, on the page. It needs an X server: DISPLAY, or Xvfb on the
 * PATH, which the test then starts.
 */
class OfflineWebEngineIT {

	@TempDir
	Path dir;

	@Test
	void engineLoadsThePageWithItsBridges() throws Exception {
		// null means no bank folder, so EngineCheck only checks the page and the bridges.
		String out = runEngineCheck(null);

		// "missing=" followed directly by a newline means that no bridge object was absent.
		assertTrue(out.contains("missing=\n"), out);
		assertTrue(out.contains("status=Офлайн-Банк готов к работе"), out);
		assertTrue(out.contains("protocols=[\"file\"]"), out);
		assertTrue(out.contains("mounted=false"), out);
		assertTrue(out.contains("failing=error ") && out.contains("none.jks"), out);
		// The engine run must have written log/iBank.log in the install folder.
		assertTrue(new File(dir.toFile(), "log/iBank.log").isFile(), "Handler.init");
	}

	/**
	 * Registration as a user makes it on the page, with the bank stand-in on HTTPS: the form is
	 * filled and its button pressed, so the page's own script calls the crypto bridge and the
	 * services, and asks whether to trust the bank's certificate.
	 */
	@Test
	void registrationOnThePage() throws Exception {
		// start returns the fixture's state folder, which EngineCheck hands to bind-key.
		String out = runEngineCheck(BankServerFixture.start());

		// an empty required field: the identity card check refuses with its message, the bank hears nothing
		assertTrue(out.contains("refused=" + Messages.get("VE-REQUIRE", Messages.get("IDCARD_NUMBER")) + "\n"), out);
		assertTrue(out.contains("asked=Сертификат сервера банка "), out);
		// Takes the digits in parentheses from the registered line; if the line is missing,
		// replaceAll returns the whole output unchanged and the matches check below fails.
		String systemId = out.replaceAll("(?s).*registered=Зарегистрирован ключ \\d+ клиента ООО Березка \\((\\d+)\\).*", "$1");
		assertTrue(systemId.matches("\\d+"), out);
		// The client database file is named after that system id.
		assertTrue(new File(dir.toFile(), "db/" + systemId + ".odb").isFile(), out);
		assertTrue(out.contains("mounted=Подключена база клиента " + systemId + "\n"), out);
		// the registered key logs in and SYNCHRONIZER brings both accounts
		assertTrue(out.contains("accounts=40702810000000000701,40702810000000000702\n"), out);
		// second keys of the same owner join the same client, through /remote/newKey and through REG_KEY
		assertTrue(out.contains("newKey=Зарегистрирован ключ") && out.contains("клиента ООО Березка (" + systemId + "); ключ \"second\""), out);
		assertTrue(out.contains("REG_KEY=Зарегистрирован ключ") && out.contains("клиента ООО Березка (" + systemId + "); ключ \"third\""), out);
		// EngineCheck strips brackets, quotes and spaces from the alias list before printing it.
		assertTrue(out.contains("keys=main,second,third\n"), out);
		// a key of an owner the bank doesn't know is kept and logs in once the bank binds it to the client
		assertTrue(out.contains("unbound=Зарегистрирован ключ") && out.contains("банк еще не привязал его к клиенту"), out);
		// After bind-key, the fourth key logs in and sees the same two accounts.
		assertTrue(out.contains("bound=40702810000000000701,40702810000000000702\n"), out);
	}

	/**
	 * EngineCheck in a JVM of its own, in the install folder of this run, with no databases; with the
	 * bank stand-in's state folder, on its HTTPS endpoint, registering; returns its output.
	 */
	private String runEngineCheck(File bank) throws Exception {
		Process xvfb = null;
		String display = System.getenv("DISPLAY");
		// Xvfb is only tried when DISPLAY is unset and /usr/bin/Xvfb is executable.
		if (display == null && new File("/usr/bin/Xvfb").canExecute()) {
			// Xvfb picks a free display and writes its number to the descriptor given
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x900x24").start();
			// Xvfb prints the display number on its first line, so ":" plus that number gives the
			// DISPLAY value.
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		// With no display the test is skipped instead of failing.
		assumeTrue(display != null, "нет X-сервера (DISPLAY или Xvfb)");
		try {
			copy(Path.of("resources"), dir.resolve("resources"));
			copy(Path.of("workspace"), dir.resolve("workspace"));
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			List<String> command = new ArrayList<>(List.of(java, "-Dcom.sun.webkit.useHTTP2Loader=false", "--add-exports",
					"java.desktop/sun.awt.image=ALL-UNNAMED"));
			if (bank != null)
				command.add("-D" + ConnectionSettings.SETTINGS_FILE_PROPERTY + "=" + BankServerFixture.httpsSettings());
			// The child runs on the test JVM's own classpath, so EngineCheck and the fixtures
			// resolve there too.
			command.addAll(List.of("-cp", System.getProperty("java.class.path"), EngineCheck.class.getName()));
			if (bank != null)
				command.add(bank.getPath());
			ProcessBuilder pb = new ProcessBuilder(command)
					.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
			pb.environment().put("DISPLAY", display);
			Process p = pb.start();
			// After 3 minutes the child is killed, but its output is still read, so the assertions
			// show how far it got.
			if (!p.waitFor(3, TimeUnit.MINUTES))
				p.destroyForcibly();
			return Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);
		} finally {
			// Xvfb is stopped even when copying or the child run throws.
			if (xvfb != null)
				xvfb.destroy();
		}
	}

	/**
	 * Files.walk lists a directory before its contents, so each folder is created before its files
	 * are copied; Files.copy fails on an existing target, which a fresh folder avoids.
	 */
	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(t);
				else
					Files.copy(f, t);
			}
		}
	}
}

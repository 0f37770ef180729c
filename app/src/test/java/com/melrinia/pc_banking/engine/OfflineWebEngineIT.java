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
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job S10: the embedded JavaFX engine of 002 loads the page of the local server, puts its JS
 * objects in and runs the application; bridge calls return results and errors. It needs an X
 * server: DISPLAY, or Xvfb on the PATH, which the test then starts.
 */
class OfflineWebEngineIT {

	@TempDir
	Path dir;

	@Test
	void engineLoadsThePageWithItsBridges() throws Exception {
		Process xvfb = null;
		String display = System.getenv("DISPLAY");
		if (display == null && new File("/usr/bin/Xvfb").canExecute()) {
			// Xvfb picks a free display and writes its number to the descriptor given
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x900x24").start();
			display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		assumeTrue(display != null, "нет X-сервера (DISPLAY или Xvfb)");
		try {
			// the install folder of this run, with no databases: the engine starts its own server there
			copy(Path.of("resources"), dir.resolve("resources"));
			copy(Path.of("workspace"), dir.resolve("workspace"));
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ProcessBuilder pb = new ProcessBuilder(java, "-Dcom.sun.webkit.useHTTP2Loader=false", "--add-exports",
					"java.desktop/sun.awt.image=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), EngineCheck.class.getName())
					.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
			pb.environment().put("DISPLAY", display);
			Process p = pb.start();
			if (!p.waitFor(3, TimeUnit.MINUTES))
				p.destroyForcibly();
			String out = Files.readString(dir.resolve("out.txt"), StandardCharsets.UTF_8);

			assertTrue(out.contains("missing=\n"), out);
			assertTrue(out.contains("status=Офлайн-Банк готов к работе"), out);
			assertTrue(out.contains("protocols=[\"file\"]"), out);
			assertTrue(out.contains("mounted=false"), out);
			assertTrue(out.contains("failing=error ") && out.contains("none.jks"), out);
			assertTrue(new File(dir.toFile(), "log/iBank.log").isFile(), "Handler.init");
		} finally {
			if (xvfb != null)
				xvfb.destroy();
		}
	}

	private static void copy(Path from, Path to) throws IOException {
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

/*
 * Runs the Utils command-line entry point against database files it creates in a JUnit temporary
 * directory, then checks the results. Each test builds its data through DatabaseAdminFactory
 * handles and calls Utils.main through run, which captures everything printed so the report can be
 * asserted on. It then reopens the files to confirm what check, copy, shrink and truncate left
 * behind. The usage test starts a separate JVM instead, because it asserts on the process exit
 * status.
 */
package com.velnovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import __.DatabaseAdminFactory;
import __.pU;
import __.pw;
import __.px;

import com.melrinia.sinker.core.SystemProperty;

/** The database utility on a database file made here. */
class UtilsTest {

    /**
     * JUnit gives each test method a fresh directory and deletes it afterwards, so src.odb and
     * dst.odb never carry over from one test to another.
     */
    @TempDir
    Path dir;

    @Test
    void checkCopyShrinkTruncate() throws Exception {
        String src = dir.resolve("src.odb").toString();
        String dst = dir.resolve("dst.odb").toString();
        pw db = DatabaseAdminFactory.getDatabase(src);
        db.b();
        // Three properties, p0..p2 with values v0..v2, make up the count of 3 that the report,
        // copy and shrink assertions expect.
        for (int i = 0; i < 3; i++) {
            SystemProperty p = new SystemProperty();
            p.name = "p" + i;
            p.value = "v" + i;
            db.insert(p);
        }
        SystemProperty changed = properties(db, "p1").get(0);
        // Twenty updates to the same object give the file something for shrink to reduce, since
        // the test later requires a strictly smaller size; "changed19" is the last value written.
        for (int i = 0; i < 20; i++) {
            changed.value = "changed" + i;
            db.update(changed);
        }
        db.c();

        String report = run("check", src);
        // The expected line is the fully qualified class name followed by ": 3". The whole report
        // is passed as the failure message, so a mismatch shows the full output.
        assertTrue(report.contains(SystemProperty.class.getName() + ": 3"), report);

        run("copy", src, dst, SystemProperty.class.getName());
        pw copy = DatabaseAdminFactory.getDatabase(dst);
        copy.b();
        // The copy must hold all three objects, and p1 must carry its last update rather than an
        // earlier one.
        assertEquals(3, copy.count(new pU(SystemProperty.class, null, true)));
        assertEquals("changed19", properties(copy, "p1").get(0).value);
        copy.c();

        // The size is taken before shrinking. Afterwards the original handle re-reads the file to
        // show that shrinking kept every object and the latest value.
        long before = new File(src).length();
        run("shrink", src);
        assertTrue(new File(src).length() < before);
        db.b();
        assertEquals("changed19", properties(db, "p1").get(0).value);
        assertEquals(3, db.count(new pU(SystemProperty.class, null, true)));
        db.c();

        // Truncating the copy by class name must leave zero objects of that class, which the
        // still-existing copy handle then reads back.
        run("truncate", dst, SystemProperty.class.getName());
        copy.b();
        assertEquals(0, copy.count(new pU(SystemProperty.class, null, true)));
        copy.c();
    }

    @Test
    void aMissingFileAndAnUnknownSchemaAreReported() throws Exception {
        String missing = dir.resolve("missing.odb").toString();
        // The exact message text is compared. The next assertion requires that checking a missing
        // file does not create it as a side effect.
        assertEquals("БД " + missing + " не найдена", assertThrows(px.class, () -> run("check", missing)).getMessage());
        assertFalse(new File(missing).exists());

        String src = dir.resolve("src.odb").toString();
        // A handle on src with nothing inserted, so the copy below fails on the unknown class name
        // "no.Such" and not on a missing source.
        pw db = DatabaseAdminFactory.getDatabase(src);
        db.b();
        db.c();
        String dst = dir.resolve("dst.odb").toString();
        assertEquals("Схема no.Such не найдена в БД " + src,
                assertThrows(px.class, () -> run("copy", src, dst, "no.Such")).getMessage());
        // A failed copy must not leave a destination file behind.
        assertFalse(new File(dst).exists());
    }

    @Test
    void wrongArgumentsPrintUsage() throws Exception {
        // The launcher of the running JDK plus the test classpath lets the child process load
        // Utils and everything it depends on.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // "check" with no file path is one argument short, because the earlier test shows check
        // takes a path. Merging stderr into stdout captures the usage text whichever stream it
        // goes to.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Utils.class.getName(), "check")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(255, p.waitFor());
        assertTrue(out.startsWith("Usages:"), out);
    }

    /**
     * Binds name to placeholder 0 of "name == {0}". Callers take get(0), so a name with no match
     * throws IndexOutOfBoundsException.
     */
    private static List<SystemProperty> properties(pw db, String name) throws Exception {
        pU query = new pU(SystemProperty.class, "name == {0}", true);
        query.bind(0, name);
        return db.select(query);
    }

    private static String run(String... args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 is used both for writing here and for decoding in toString, so non-ASCII output
        // comes back intact.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Utils.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}

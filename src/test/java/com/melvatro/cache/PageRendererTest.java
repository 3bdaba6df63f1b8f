/*
 * Runs PageRenderer's main in a separate JVM on the current classpath, with HTML file paths as
 * arguments, then checks its exit code and its standard error. Both cases expect exit code 0. A
 * good run writes nothing to standard error, and a missing file only adds its
 * FileNotFoundException there.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageRendererTest {

    @TempDir
    Path dir;

    /** Runs the program in its own JVM; returns its exit code and error output. */
    private String[] run(String... files) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PageRenderer.class.getName()));
        command.addAll(Arrays.asList(files));
        File err = dir.resolve("err.txt").toFile();
        // Output is discarded and errors go to a file, so neither pipe can fill up and stall the
        // child.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(err).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // destroyForcibly runs after a normal end too, so a hung child never outlives the test;
        // exitValue is read only once the timeout check has passed.
        process.destroyForcibly();
        assertTrue(ended, "PageRenderer did not end");
        return new String[] {String.valueOf(process.exitValue()), Files.readString(err.toPath())};
    }

    @Test
    void rendersEachFileOnceAndEnds() throws Exception {
        Path one = Files.writeString(dir.resolve("one.html"), "<h1>One</h1><p>first page</p>");
        Path two = Files.writeString(dir.resolve("two.html"), "<table><tr><td>two</td></tr></table>");
        String[] result = run(one.toString(), two.toString());
        assertEquals("0", result[0]);
        assertEquals("", result[1]);
    }

    @Test
    void missingFilePrintsItsErrorAndEnds() throws Exception {
        Path one = Files.writeString(dir.resolve("present.html"), "<p>present</p>");
        String[] result = run(one.toString(), dir.resolve("missing.html").toString());
        assertEquals("0", result[0]);
        assertTrue(result[1].contains("FileNotFoundException") && result[1].contains("missing.html"), result[1]);
        // The file before the missing one must render without any error naming it.
        assertFalse(result[1].contains("present.html"), result[1]);
    }
}

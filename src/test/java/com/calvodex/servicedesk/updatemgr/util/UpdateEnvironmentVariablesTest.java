/*
 * Checks how UpdateEnvironmentVariables edits the JAVA_OPTS line of bin/run.sh and the numbered
 * entries of conf/wrapper.conf. The edit helper writes both files under a temporary home, points
 * user.dir there, then calls initialize, the test's edits and writeToFile on the shared instance
 * in that order. Each test then compares the rewritten files line by line. Together they cover
 * replacing a value, appending with the next free number, removing entries and lines, adding where
 * no line of the kind exists, and flags without a value.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateEnvironmentVariablesTest {

    /**
     * Unlike Consumer, this may throw checked exceptions, so edits and assertions can go straight
     * into the lambda.
     */
    interface Edit {
        void apply(UpdateEnvironmentVariables update) throws Exception;
    }

    /** Lays out bin/run.sh and conf/wrapper.conf under home, then initializes, edits and writes them back. */
    private static void edit(Path home, List<String> runSh, List<String> wrapper, Edit edit) throws Exception {
        Files.write(Files.createDirectories(home.resolve("bin")).resolve("run.sh"), runSh);
        Files.write(Files.createDirectories(home.resolve("conf")).resolve("wrapper.conf"), wrapper);
        String userDir = System.getProperty("user.dir");
        // user.dir points at home only while the instance works, and finally puts it back even
        // when an edit or assertion throws.
        System.setProperty("user.dir", home.toString());
        try {
            // getInstance returns a shared instance, so initialize runs on every call to read the
            // files written above.
            UpdateEnvironmentVariables update = UpdateEnvironmentVariables.getInstance();
            update.initialize();
            edit.apply(update);
            update.writeToFile();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    @Test
    void replacesJavaOptsValueAndNumbersWrapperEntryAfterHighest(@TempDir Path home) throws Exception {
        // The highest number is 7, taken from a commented-out line, so the new entry becomes
        // additional.8 and goes right after the last additional line, ahead of the classpath
        // entry.
        edit(home, List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.port=8080\""),
                List.of("wrapper.java.additional.1=-Xms64m", "#wrapper.java.additional.7=-Xdebug", "wrapper.java.classpath.1=lib/run.jar"),
                update -> {
                    update.setJava_optsParameter("-Dsd.port", "9090");
                    update.addWrapperParameter("wrapper.java.additional", "-Dfile.encoding", "UTF-8", false);
                });
        assertEquals(List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.port=9090\""), Files.readAllLines(home.resolve("bin/run.sh")));
        assertEquals(List.of("wrapper.java.additional.1=-Xms64m", "#wrapper.java.additional.7=-Xdebug",
                "wrapper.java.additional.8=-Dfile.encoding=UTF-8", "wrapper.java.classpath.1=lib/run.jar"),
                Files.readAllLines(home.resolve("conf/wrapper.conf")));
    }

    @Test
    void numbersNoEntryTwiceAndAddsWhereNoLineOfTheKindExists(@TempDir Path home) throws Exception {
        // No number is used twice: -Xmx1g at 2 is removed and a commented line holds 3, so the new
        // entry gets 4, and auto_bits, which has no number, is skipped when counting.
        edit(home, List.of("#!/bin/sh", "exec java -jar run.jar"),
                List.of("wrapper.java.command=java", "wrapper.java.additional.auto_bits=TRUE", "wrapper.java.additional.1=-Xms256m",
                        "wrapper.java.additional.2=-Xmx1g", "# wrapper.java.additional.3=-Xdebug"),
                update -> {
                    update.removeWrapperParameter("wrapper.java.command", "java");
                    update.removeWrapperParameter("wrapper.java.additional", "-Xmx1g");
                    update.addWrapperParameter("wrapper.java.additional", "-Dnew=1");
                    // No library.path line exists, so the entry is appended at the end with number
                    // 0.
                    update.addWrapperParameter("wrapper.java.library.path", "lib/native");
                    // run.sh has no JAVA_OPTS line, so a new one is appended after the existing
                    // lines.
                    update.addRunJava_optsParameter("-Dsd.home=/sd", false);
                });
        assertEquals(List.of("#!/bin/sh", "exec java -jar run.jar", "JAVA_OPTS=\"$JAVA_OPTS -Dsd.home=/sd\""), Files.readAllLines(home.resolve("bin/run.sh")));
        assertEquals(List.of("wrapper.java.additional.auto_bits=TRUE", "wrapper.java.additional.1=-Xms256m", "# wrapper.java.additional.3=-Xdebug",
                "wrapper.java.additional.4=-Dnew=1", "wrapper.java.library.path.0=lib/native"), Files.readAllLines(home.resolve("conf/wrapper.conf")));
    }

    @Test
    void readsSetsAndRemovesFlagsWithoutValue(@TempDir Path home) throws Exception {
        // Flags without "=" read as the empty string. Setting with only a name drops "=8080",
        // setting with a value adds "=2", and removal deletes the flag together with its
        // separating space.
        edit(home, List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.debug -Dsd.port=8080 -Dsd.trace\""), List.of(),
                update -> {
                    assertEquals("", update.getJava_optsParameterValue("-Dsd.debug"));
                    assertEquals("", update.getJava_optsParameterValue("-Dsd.trace"));
                    update.setJava_optsParameter("-Dsd.port");
                    update.setJava_optsParameter("-Dsd.debug", "2");
                    update.removeJava_otpsParameter("-Dsd.trace");
                });
        assertEquals(List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.debug=2 -Dsd.port\""), Files.readAllLines(home.resolve("bin/run.sh")));
    }
}

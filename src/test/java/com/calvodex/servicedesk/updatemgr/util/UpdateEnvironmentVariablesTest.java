package com.calvodex.servicedesk.updatemgr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateEnvironmentVariablesTest {

    @Test
    void replacesJavaOptsValueAndNumbersWrapperEntryAfterHighest(@TempDir Path home) throws Exception {
        Path runSh = Files.createDirectories(home.resolve("bin")).resolve("run.sh");
        Path wrapper = Files.createDirectories(home.resolve("conf")).resolve("wrapper.conf");
        Files.write(runSh, List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.port=8080\""));
        Files.write(wrapper, List.of("wrapper.java.additional.1=-Xms64m", "#wrapper.java.additional.7=-Xdebug",
                "wrapper.java.classpath.1=lib/run.jar"));
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        try {
            UpdateEnvironmentVariables update = UpdateEnvironmentVariables.getInstance();
            update.initialize();
            update.setJava_optsParameter("-Dsd.port", "9090");
            update.addWrapperParameter("wrapper.java.additional", "-Dfile.encoding", "UTF-8", false);
            update.writeToFile();
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertEquals(List.of("JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=/sd -Dsd.port=9090\""), Files.readAllLines(runSh));
        assertEquals(List.of("wrapper.java.additional.1=-Xms64m", "#wrapper.java.additional.7=-Xdebug",
                "wrapper.java.additional.8=-Dfile.encoding=UTF-8", "wrapper.java.classpath.1=lib/run.jar"),
                Files.readAllLines(wrapper));
    }
}

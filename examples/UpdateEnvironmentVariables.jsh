// UpdateEnvironmentVariables edits bin/run.sh and conf/wrapper.conf under the working folder.
import com.calvodex.servicedesk.updatemgr.util.UpdateEnvironmentVariables;
import java.nio.file.*;
import java.util.logging.*;

Logger.getLogger("").setLevel(Level.WARNING);
Path home = Files.createTempDirectory("sd-home");
Files.write(Files.createDirectories(home.resolve("bin")).resolve("run.sh"), List.of("#!/bin/sh",
        "JAVA_OPTS=\"$JAVA_OPTS -Dcatalina.home=$SD_HOME -Dsd.port=8080\"", "exec java $JAVA_OPTS -jar run.jar"));
Files.write(Files.createDirectories(home.resolve("conf")).resolve("wrapper.conf"), List.of("wrapper.java.command=java",
        "wrapper.java.additional.1=-Xms256m", "#wrapper.java.additional.4=-Xdebug", "wrapper.java.classpath.1=lib/run.jar"));
System.setProperty("user.dir", home.toString());

UpdateEnvironmentVariables update = UpdateEnvironmentVariables.getInstance();
update.initialize();
System.out.println("-Dsd.port read: " + update.getJava_optsParameterValue("-Dsd.port"));
update.setJava_optsParameter("-Dsd.port", "9090");
update.setJava_optsParameter("-Dsd.mode", "fast");
System.out.println("-Dsd.mode after set: " + update.getJava_optsParameterValue("-Dsd.mode"));
update.removeJava_otpsParameter("-Dsd.mode");
System.out.println("-Dsd.mode after remove: " + update.getJava_optsParameterValue("-Dsd.mode"));
update.addWrapperParameter("wrapper.java.additional", "-Dfile.encoding", "UTF-8", false);
update.addWrapperParameter("wrapper.java.classpath", "lib/extra.jar");
update.addWrapperParameter("wrapper.java.command", "/usr/bin/java");
update.removeWrapperParameter("wrapper.java.additional", "-Xms256m");
update.writeToFile();

System.out.println("--- " + home.resolve("bin/run.sh"));
Files.readAllLines(home.resolve("bin/run.sh")).forEach(System.out::println);
System.out.println("--- " + home.resolve("conf/wrapper.conf"));
Files.readAllLines(home.resolve("conf/wrapper.conf")).forEach(System.out::println);
/exit

package com.zalsavan.mcp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Builds the command that starts a main class of this build in a new JVM. */
public final class JavaProcess {

    private JavaProcess() {
    }

    public static String[] command(Class<?> mainClass, String... args) {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, mainClass.getName()));
        command.addAll(List.of(args));
        return command.toArray(String[]::new);
    }
}

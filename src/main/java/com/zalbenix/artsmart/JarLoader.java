package com.zalbenix.artsmart;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * Puts jars on the system class loader's search path. The launcher's manifest names this class as
 * Launcher-Agent-Class, so the JVM hands it the Instrumentation before main runs.
 */
public class JarLoader {

	private static Instrumentation instrumentation = null;

	public static void agentmain(String args, Instrumentation inst) {
		instrumentation = inst;
	}

	public static void addFile(File file) throws IOException {
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(file));
	}
}

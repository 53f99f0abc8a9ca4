package com.zalbenix.artsmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the launcher does, run as users run it: the signed jar as a process of its own, against
 * stubs/site published by stubs/publish.sh and served by python3 -m http.server.
 */
public class LauncherIT {

	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final File ZIP = new File("stubs/site/artsmart/rfsclient-1.0.zip");

	@TempDir
	File tmp;
	File serverLog;
	Process server;
	Process launcher;

	@BeforeEach
	void publishAndServe() throws Exception {
		publish("1.0");
		serverLog = new File(tmp, "server.log");
		server = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1", "--directory", "stubs/site")
				.redirectErrorStream(true).redirectOutput(serverLog).start();
		// Tries to connect up to 101 times, 100 ms apart (about ten seconds), and rethrows the
		// last IOException if the server never accepts.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", 8765).close();
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterEach
	void stopAll() throws Exception {
		stop(launcher);
		stop(server);
	}

	@Test
	void firstRunInstallsRunsTheApplicationAndCloses() throws Exception {
		String out = launchJar("running");
		assertTrue(out.contains("rfsclient 1.0 running"), out);
		// The install lands under the launcher's temp directory, in a folder named for the host
		// taken from the URL, here localhost.
		assertTrue(new File(tmp, "RFS-1kn9cfjgv24pv/localhost/art-smart/rfsclient.jar").isFile());
		assertTrue(launcher.waitFor(10, TimeUnit.SECONDS), "the window closes and the launcher ends");
	}

	@Test
	void sameVersionRunsWithoutDownloadingTheZip() throws Exception {
		launchJar("running");
		// With the published zip gone, a download on the second run would fail, so success shows
		// that the installed copy was used.
		assertTrue(ZIP.delete());
		String out = launchJar("running");
		assertTrue(out.contains("rfsclient 1.0 running"), out);
	}

	@Test
	void newerVersionIsDownloadedAndRun() throws Exception {
		launchJar("running");
		publish("2.0");
		String out = launchJar("running");
		assertTrue(out.contains("rfsclient 2.0 running"), out);
	}

	@Test
	void applicationOfAnotherSignerIsRefusedAndReplaced() throws Exception {
		File foreign = new File(tmp, "foreign.p12");
		run("keytool", "-genkeypair", "-keystore", foreign.getPath(), "-alias", "artsmart", "-storepass", "artsmart-dev",
				"-dname", "CN=Foreign", "-keyalg", "RSA");
		publish("1.0", foreign.getPath());
		String out = launchJar("validateApp()");
		assertTrue(out.contains("validateApp(): Certificates for jar entry com/zalbenix/app/rfsclient/Main.class"
				+ " in file rfsclient.jar are not equal to this jar Sertificates"), out);
		assertFalse(out.contains("running"), out);

		// The refused install no longer passes the check, so the same version is downloaded again.
		publish("1.0");
		out = launchJar("running");
		assertTrue(out.contains("rfsclient 1.0 running"), out);
		// Splitting on a string that occurs n times, with log text after the last one, gives n+1
		// pieces, so 3 means exactly two downloads: the refused install and its replacement.
		assertEquals(3, Files.readString(serverLog.toPath()).split("GET /artsmart/rfsclient-1.0.zip").length);
	}

	@Test
	void unsignedLauncherStopsBeforeReadingTheServer() throws Exception {
		// Run from target/classes instead of the signed jar, so the signature check fails.
		String out = launch("not signed", JAVA, "-cp", "target/classes", "com.zalbenix.artsmart.ArtSmart");
		assertTrue(out.contains("This jar is not signed!"), out);
		// Gives any request the launcher might still send time to reach the server log.
		Thread.sleep(1000);
		assertFalse(Files.readString(serverLog.toPath()).contains("GET"));
	}

	@Test
	void serverErrorsAreShown() throws Exception {
		assertTrue(ZIP.delete());
		String out = launchJar("Error");
		assertTrue(out.contains("Error while reading application zip from server: java.io.FileNotFoundException"), out);
		// With this line as version.txt, the launcher fails while reading the version with
		// ArrayIndexOutOfBoundsException, as asserted below.
		Files.writeString(new File("stubs/site/artsmart/version.txt").toPath(), "1.0 | rfsclient-1.0.zip | 3024");
		out = launchJar("Can't");
		assertTrue(out.contains("Can't read required version from server: java.lang.ArrayIndexOutOfBoundsException"), out);
		// With nothing listening on the port, the connection itself is refused.
		stop(server);
		out = launchJar("Can't");
		assertTrue(out.contains("Can't read required version from server: java.net.ConnectException"), out);
	}

	String launchJar(String until) throws Exception {
		return launch(until, JAVA, "-Djava.io.tmpdir=" + tmp, "-jar", "target/art-smart-1.0.jar");
	}

	/** Starts the launcher and reads what it prints until that holds until, or the launcher ends. */
	String launch(String until, String... command) throws Exception {
		stop(launcher);
		launcher = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader rd = new BufferedReader(new InputStreamReader(launcher.getInputStream()));
		final StringBuffer out = new StringBuffer();
		// A separate thread reads because readLine blocks; StringBuffer is synchronized, so this
		// thread can poll it while the reader appends.
		Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					for (String line; (line = rd.readLine()) != null; ) {
						out.append(line).append('\n');
					}
				} catch (IOException e) {
				}
			}
		};
		reader.start();
		long end = System.currentTimeMillis() + 60000;
		// Returns once the marker is seen, the output ends, or 60 seconds pass, and never fails on
		// timeout; the launcher may still be running afterward.
		while (reader.isAlive() && out.indexOf(until) < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return out.toString();
	}

	static void publish(String... args) throws Exception {
		// For example, publish("1.0", path) runs bash stubs/publish.sh 1.0 path.
		String[] command = new String[args.length + 2];
		command[0] = "bash";
		command[1] = "stubs/publish.sh";
		System.arraycopy(args, 0, command, 2, args.length);
		run(command);
	}

	static void run(String... command) throws Exception {
		// A nonzero exit from the script or keytool fails the test.
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/** Ends a process and its descendants: python3 may be a wrapper that starts python as a child. */
	static void stop(Process p) throws InterruptedException {
		if (p == null) {
			return;
		}
		// Descendants are collected before the parent is killed, because once it dies they may no
		// longer be found through it.
		for (ProcessHandle child : p.descendants().collect(Collectors.toList())) {
			child.destroyForcibly();
		}
		p.destroyForcibly();
		// Waiting lets the next test start a fresh server on the same port.
		p.waitFor();
	}
}

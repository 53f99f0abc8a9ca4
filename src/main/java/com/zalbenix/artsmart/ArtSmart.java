/*
 * Starts a desktop application from a signed launcher jar: it checks that its own jar carries
 * certificates, fetches the required version from a server, and compares it with the version
 * inside locally unpacked jars. If they differ, it downloads a zip, unpacks it into a per-host
 * folder under the system temp directory, and checks every entry's certificates against its own.
 * It then hands each jar to JarLoader and runs the configured Runnable. The server and jar work
 * runs on a background thread that writes a shared AtomicInteger. A Swing timer copies that value
 * into the progress bar, and GUI changes are posted to the event thread.
 */
package com.zalbenix.artsmart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ArtSmart extends JFrame {

	private static final long serialVersionUID = -7985046966714423587L;

	public static Class<?> THIS_CLASS = ArtSmart.class;

	public final static ImageIcon icoLogo = new ImageIcon(THIS_CLASS.getResource("ArtMart.jpg"));
	public static Font FONT = new Font("Arial", Font.PLAIN, 12);

	// args.txt lines: [0] app base url, [2] version file name relative to the base url
	public static List<String> ARGUMENTS = getArgs("args.txt");
	public static String APP_BASE_URL = ARGUMENTS.get(0); 
	public static String APP_VERSION_URL = APP_BASE_URL + "/" + ARGUMENTS.get(2);
	/**
	 * The host name becomes a folder name, so each server gets its own unpack directory.
	 */
	public static String HOST_NAME = getHostName(APP_BASE_URL);

	// app.txt lines: [1] class name of the application Runnable
	public static List<String> APPLICATION = getArgs("app.txt");
	public static String APP_RUNNABLE = APPLICATION.get(1);

	public final static String TMP_DIR_PATH = System.getProperty("java.io.tmpdir");
	public final static File TMP_DIR = new File(TMP_DIR_PATH);

	public final static String RFS_DIR_NAME = "RFS-1kn9cfjgv24pv";
	/**
	 * The unpack path is the temp directory, then this fixed folder, then the host name, then
	 * art-smart.
	 */
	public final static File RFS_DIR = new File(TMP_DIR, RFS_DIR_NAME);
	public final static File HOST_DIR = new File(RFS_DIR, HOST_NAME);
	public final static String ARTSMART_DIR_NAME = "art-smart";
	public final static File ARTSMART_DIR = new File(HOST_DIR, ARTSMART_DIR_NAME);

	/**
	 * The first listed jar must contain this entry, whose first line is the installed version
	 * string.
	 */
	public final static String VERSION_ENTRY_NAME = "com/zalbenix/app/rfsclient/version.txt";

	public static void main(String[] args) {
		// The frame is built and shown on the event thread, so that execute(), which the worker
		// queues there, disposes it only after it is visible.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ArtSmart app = new ArtSmart();
				app.packAndPos();
				app.setVisible(true);
			}
		});
	}

	JProgressBar progressBar = new JProgressBar(0, 100);
	Certificate[] thisCerts = null;
	/**
	 * The value is a percentage: 10 after the version is read, the download fills it from its
	 * current value toward 90, and each jar that passes validation adds 2.
	 */
	AtomicInteger progressPercent = new AtomicInteger(0);
	/**
	 * The Swing timer fires on the event thread, so the progress bar is only touched there, while
	 * worker code writes only the atomic value.
	 */
	Timer timer = new Timer(100, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			progressBar.setValue(progressPercent.get());
		}
	});
	
	public ArtSmart() {
		super();

		setTitle("Starting ArtMart");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				timer.stop();
			}
		});

		JPanel panel = new JPanel(new BorderLayout(8, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().add(panel, BorderLayout.CENTER);

		JLabel logo = new JLabel(icoLogo);
		panel.add(logo, BorderLayout.WEST);

		panel.add(progressBar, BorderLayout.EAST);
		progressBar.setPreferredSize(new Dimension(300, 16));
		progressBar.setStringPainted(true);

		// If the jar is unsigned, only the error is shown and no download or launch starts.
		this.thisCerts = getThisCerts();
		if (!(thisCerts != null && thisCerts.length > 0)) {
			showError("This jar is not signed!");
		} else {
			startApp();
		}
	}

	/**
	 * Centres the packed window inside the usable screen area, excluding taskbars. For example,
	 * with a 1920x1080 screen, a 40-pixel bottom inset and a 400x60 window, x = 760 and y = (1080
	 * - 40 - 60) / 2 = 490.
	 */
	public void packAndPos() {
		pack();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension sSize = tk.getScreenSize();
		Insets sInsets = tk.getScreenInsets(getGraphicsConfiguration());
		setLocation((sSize.width - sInsets.left - sInsets.right - getWidth()) / 2 + sInsets.left,
				(sSize.height - sInsets.top - sInsets.bottom - getHeight()) / 2 + sInsets.top);
	}

	/**
	 * The update is queued on the event thread because most callers run on the worker thread. It
	 * replaces the whole window content with the message, and stopping the timer keeps the bar
	 * from being redrawn behind it.
	 */
	protected void showError(final String errMsg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Wrapping the text in html tags makes the label render it as HTML, so long
				// messages can break over lines.
				JLabel lblErr = new JLabel("<html>" + errMsg + "</html>");
				lblErr.setFont(FONT);
				lblErr.setForeground(new Color(0x800000));
				lblErr.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 8));
				lblErr.setVerticalAlignment(SwingConstants.TOP);
				getContentPane().removeAll();
				getContentPane().add(lblErr, BorderLayout.CENTER);
				getContentPane().validate();
				getContentPane().repaint();
				System.out.println(errMsg);
				timer.stop();
			}
		});
	}

	/**
	 * Returns each line of a resource beside this class, trimmed and in order; an IOException
	 * while reading gives null instead of a partial list.
	 */
	public static List<String> getArgs(String name) {
		InputStream in = null;
		List<String> args = new ArrayList<String>();
		try {
			in = THIS_CLASS.getResourceAsStream(name);
			BufferedReader bfr = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = bfr.readLine()) != null) {
				args.add(line.trim());
			}

			return args;
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Returns the host part of the URL, or the fixed name "host-noname" if the text is not a valid
	 * URL.
	 */
	public static String getHostName(String appUrl) {
		try {
			URL url = new URL(appUrl);
			return url.getHost();
		} catch (Exception e) {
			return "host-noname";
		}
	}

	/**
	 * Returns the certificates of the first entry in this jar that has any; returns null when the
	 * class is not loaded from a jar or when no entry is signed.
	 */
	protected Certificate[] getThisCerts() {
		byte[] buf = new byte[0x1000];
		JarFile jarFile = null;
		InputStream is = null;
		Certificate[] certs = null;

		try {
			// A resource lookup with an empty name yields the package folder, whose protocol is
			// jar when the class comes from a jar file.
			URL url = getClass().getResource("").toURI().toURL();
			if (url.getProtocol().equals("jar")) {
				JarURLConnection c = (JarURLConnection) url.openConnection();
				jarFile = c.getJarFile();
			}
			if (jarFile != null) {
				for (Enumeration<JarEntry> en = jarFile.entries(); en.hasMoreElements(); ) {
					JarEntry je = en.nextElement();
					// an entry's certificates are only available after it has been read completely
					is = jarFile.getInputStream(je);
					while (is.read(buf) > 0) {
					}
					Certificate[] jeCerts = je.getCertificates();
					if (jeCerts != null && jeCerts.length > 0) {
						certs = jeCerts;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			showError("getThisCerts(): " + e);
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return certs;
	}

	/**
	 * The version check, any download and the launch run on a new thread so the window stays
	 * responsive while the timer reports progress.
	 */
	protected void startApp() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				VersionInfo reqInfo = readRequiredVersion();
				if (reqInfo == null) {
					return;
				}

				String instVer = getInstalledVersion(reqInfo);
				// getInstalledVersion returns an empty string when nothing valid is installed, so
				// in that case this comparison fails and an update runs.
				if (reqInfo.version.equals(instVer)) {
					execute(reqInfo);
				} else {
					updateApp(reqInfo);
				}
			}
		};
		new Thread(run).start();
		timer.start();
	}

	/**
	 * Runs on the event thread. Each jar is passed to JarLoader, last listed first. The Runnable
	 * named in app.txt is then created through the system class loader and run there, and only
	 * after that is the launcher window hidden and disposed.
	 */
	protected void execute(final VersionInfo info) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = info.jarNames.length - 1; i >= 0; i--) {
						String jarName = info.jarNames[i];
						JarLoader.addFile(new File(ARTSMART_DIR, jarName));
					}
					Runnable r = (Runnable)ClassLoader.getSystemClassLoader().loadClass(APP_RUNNABLE).newInstance();
					r.run();
					setVisible(false);
					dispose();
					timer.stop();
				} catch (Exception e) {
					showError(e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Succeeds only if every listed jar exists and every non-directory entry outside META-INF has
	 * certificates deepEquals to this jar's, in the same order. Each jar that passes adds 2 to the
	 * progress. With showErr false, a missing file or mismatched certificate fails silently.
	 */
	protected boolean validateApp(final VersionInfo info, boolean showErr) {
		byte[] buf = new byte[0x1000];
		JarFile jarFile = null;
		InputStream is = null;

		for (String jarName : info.jarNames) {
			try {
				File jar = new File(ARTSMART_DIR, jarName);
				if (!jar.exists()) {
					if (showErr) {
						showError("validateApp(): File " + jar.getName() + " not found");
					}
					return false;
				}
				jarFile = new JarFile(jar, true);
				for (Enumeration<JarEntry> en = jarFile.entries(); en.hasMoreElements(); ) {
					JarEntry je = en.nextElement();
					is = jarFile.getInputStream(je);
					// Entries are read to the end because a jar entry's certificates are only
					// available after its data has been read.
					while (is.read(buf) > 0) {
					}
					if (!je.isDirectory() && !je.getName().startsWith("META-INF/")) {
						boolean certOk = false;
						Certificate[] jeCerts = je.getCertificates();
						if (jeCerts != null && Arrays.deepEquals(thisCerts, jeCerts)) {
							certOk = true;
						}
						if (!certOk) {
							if (showErr) {
								if (jeCerts == null) {
									showError("validateApp(): NULL Certificates for jar entry " + je.getName() + " in file " + jar.getName());
								} else {
									showError("validateApp(): Certificates for jar entry " + je.getName() + " in file " + jar.getName() + " are not equal to this jar Sertificates");
								}
							}
							return false;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
				showError("validateApp(): " + e);
				return false;
			} finally {
				try {
					if (jarFile != null) {
						jarFile.close();
					}
				} catch (IOException e) {
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
			progressPercent.addAndGet(2);
		}
		return true;
	}

	/**
	 * The server file is one record of pipe-separated fields; its lines are joined without
	 * separators. For example, "1.2 | app.zip | 2048 | a.jar, b.jar" gives version "1.2", the zip
	 * at the base URL plus "/app.zip", a size of 2048 bytes and the jar names a.jar and b.jar.
	 */
	protected VersionInfo readRequiredVersion() {
		InputStream in = null;
		try {
			HttpURLConnection httpConn = (HttpURLConnection)(new URL(APP_VERSION_URL)).openConnection();
			in = httpConn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String rs = null;
			StringBuilder sb = new StringBuilder();
			while ((rs = rd.readLine()) != null) {
				sb.append(rs);
			}
			String[] verInfo = sb.toString().trim().split("\\s*\\|\\s*");
			String ver = verInfo[0];
			URL zip_url = new URL(APP_BASE_URL + "/" + verInfo[1]);
			int zip_len = Integer.parseInt(verInfo[2]);
			// Jar names may be separated by any mix of whitespace, commas and semicolons.
			String[] jarNames = verInfo[3].split("[\\s,;]+");
			VersionInfo info = new VersionInfo(ver, zip_url, zip_len, jarNames);
			progressPercent.set(10);
			return info;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			showError("Can't read required version from server: " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * The installed version is trusted only if all listed jars also pass a silent certificate
	 * check; otherwise an empty string is returned, which forces a download.
	 */
	protected String getInstalledVersion(VersionInfo info) {
		File jar = new File(ARTSMART_DIR, info.jarNames[0]);
		if (!jar.exists()) {
			return "";
		}
		ZipFile zipFile = null;
		InputStream is = null;
		try {
			zipFile = new ZipFile(jar);
			ZipEntry ve = zipFile.getEntry(VERSION_ENTRY_NAME);
			is = zipFile.getInputStream(ve);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			if (validateApp(info, false)) {
				return rd.readLine().trim();
			} else {
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
			}
		}
		return "";
	}

	protected void updateApp(final VersionInfo info) {
		InputStream in = null;
		OutputStream out = null;
		byte[] buf = new byte[0x1000];

		int baseProgress = progressPercent.get();
		// The download fills the span from the current progress up to 90. For example, with a
		// start of 10 and a 1000-byte zip, after 500 bytes the value is 10 + round(80 * 500 /
		// 1000) = 50.
		double progressFactor = 100 - 10 - baseProgress;
		int totalReaded = 0;

		try {
			// The zip goes to a temporary file that the JVM removes on exit; only the unpacked
			// jars persist.
			File zip = File.createTempFile("artfx", ".zip");
			zip.deleteOnExit();

			HttpURLConnection httpConn = (HttpURLConnection)(info.zipUrl).openConnection();
			in = httpConn.getInputStream();
			out = new FileOutputStream(zip);
			for (int numRead; (numRead = in.read(buf)) >= 0; ) {
				out.write(buf, 0, numRead);
				totalReaded += numRead;
				progressPercent.set(baseProgress + (int)Math.round(progressFactor * totalReaded / info.zipSize));
			}
			out.close();

			try {
				expandZip(zip);
				// Validation here shows its errors, so a download that is rejected leaves the
				// reason in the window.
				if (validateApp(info, true)) {
					execute(info);
				}
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			showError("Error while reading application zip from server: " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			// The timer is stopped on the event thread after any execute call queued above,
			// whether the update succeeded or not.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					timer.stop();
				}
			});
		}
	}

	/**
	 * Unpacks every entry into the art-smart folder, creating parent folders and overwriting
	 * existing files of the same name. Errors are shown in the window rather than passed to the
	 * caller.
	 */
	protected void expandZip(File zipFile) throws IOException {
		byte[] buf = new byte[1024];
		ZipInputStream zin = null;

		try {
			File dest = ARTSMART_DIR;
			dest.mkdirs();
			// The trailing separator keeps a sibling folder whose name merely starts with
			// art-smart from passing the prefix check below.
			String destPath = dest.getCanonicalPath() + File.separator;

			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry = zin.getNextEntry();
			while (entry != null) {
				String entryName = entry.getName();
				File entryFile = new File(dest, entryName);
				// skip entries that would be written outside the destination folder
				if (!entryFile.getCanonicalPath().startsWith(destPath)) {
					entry = zin.getNextEntry();
					continue;
				}
				if (entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					File entryParent = entryFile.getParentFile();
					entryParent.mkdirs();
					FileOutputStream os = null;
					try {
						os = new FileOutputStream(entryFile);
						for (int n; (n = zin.read(buf)) >= 0; ) {
							os.write(buf, 0, n);
						}
					} finally {
						try {
							os.close();
						} catch (Exception e) {
						}
					}
				}
				entry = zin.getNextEntry();
			}
			zin.closeEntry();
		} catch (IOException e) {
			e.printStackTrace(System.out);
			showError("Can't expand zip file within folder " + ARTSMART_DIR.getAbsolutePath() + ": " + e);
		} finally {
			try {
				if (zin != null) {
					zin.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Holds the parsed server record: version string, zip URL, expected zip size in bytes used for
	 * progress, and jar names, with the first jar holding the version entry.
	 */
	class VersionInfo {

		String version = null;
		URL zipUrl = null;
		int zipSize = 0;
		String[] jarNames = null;

		public VersionInfo(String version, URL zipUrl, int zipSize, String[] jarNames) {
			this.version = version;
			this.zipUrl = zipUrl;
			this.zipSize = zipSize;
			this.jarNames = jarNames;
		}
	}
}

package com.zalbenix.artsmart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Rules the launcher rests on, in-process (a display is needed for the frame). The build sets
 * java.io.tmpdir to target/, so ARTSMART_DIR lies there.
 */
public class ArtSmartTest {

	@Test
	void expandZipWritesIntoArtSmartAndSkipsEntriesOutsideIt() throws Exception {
		File zip = new File(ArtSmart.TMP_DIR, "rules.zip");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
		String[] names = { "lib/app.jar", "../outside.txt", "../art-smart2/sibling.txt" };
		for (String name : names) {
			// left from an earlier run, they would hide a fault
			new File(ArtSmart.ARTSMART_DIR, name).delete();
			zout.putNextEntry(new ZipEntry(name));
			zout.write(name.getBytes());
		}
		zout.close();

		new ArtSmart().expandZip(zip);

		assertEquals("lib/app.jar", Files.readString(new File(ArtSmart.ARTSMART_DIR, "lib/app.jar").toPath()));
		assertFalse(new File(ArtSmart.HOST_DIR, "outside.txt").exists());
		assertFalse(new File(ArtSmart.HOST_DIR, "art-smart2/sibling.txt").exists());
	}

	@Test
	void getHostNameGivesTheUrlsHostOrHostNoname() {
		assertEquals("localhost", ArtSmart.getHostName("http://localhost:8765/artsmart"));
		assertEquals("host-noname", ArtSmart.getHostName("no url"));
	}
}

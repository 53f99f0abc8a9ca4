/*
 * Stand-in for the application that the launcher downloads: it prints the version written into its
 * own version.txt by stubs/publish.sh, and nothing more.
 */
package com.zalbenix.app.rfsclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main implements Runnable {

	@Override
	public void run() {
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("version.txt")));
			System.out.println("rfsclient " + rd.readLine().trim() + " running");
			rd.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}

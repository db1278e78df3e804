/*
 * Keeps, in a per-user preferences node shared by all instances, how many 100 ms wait cycles the
 * file opener polls for a started application; the count moves in steps of 2 between 25 and 40 and
 * is reset on construction when the stored data version is below 3.
 */
package main.window;

import java.util.prefs.Preferences;

/**
 * Class is responsible for storing application property values in the user
 * preferences.
 *
 */

public class AppUsePropertyValues {

	final static int DEFAULT_SLEEP = 100;
	final static Preferences prefs = Preferences.userRoot().node("LamaelAppData");
	final int ACTUAL_VERSION = 3;

	AppUsePropertyValues() {
		int version = prefs.getInt("version", 1);
		// A missing version reads as 1, so a first run also resets the data.
		if (version < ACTUAL_VERSION) {
			resetData();
		}
	}

	final int TIMEOUT_STARTAPP = 2500; // in ms
	final int DEFAULT_CYCLES = TIMEOUT_STARTAPP/DEFAULT_SLEEP;
	
	public int getAppCycles() {
		return prefs.getInt("startAppCycles", DEFAULT_CYCLES);
	}

	final int TIMEOUT_STARTAPP_MAX = 4000;
	final int MAX_CYCLES = TIMEOUT_STARTAPP_MAX/DEFAULT_SLEEP;
	final int CYCLE_STEP = 2;

	public void incAppCycles() {
		int cycles = prefs.getInt("startAppCycles", DEFAULT_CYCLES);
		if (cycles < MAX_CYCLES) {
			// From 39, min caps the step at 40; from 26, the decrement below stops at 25.
			prefs.putInt("startAppCycles", Math.min(cycles + CYCLE_STEP, MAX_CYCLES));
		}
	}

	public void decAppCycles() {
		int cycles = prefs.getInt("startAppCycles", DEFAULT_CYCLES);
		if (cycles > DEFAULT_CYCLES) {
			prefs.putInt("startAppCycles", Math.max(cycles - CYCLE_STEP, DEFAULT_CYCLES));
		}
	}

	public void resetData() {
		prefs.putInt("startAppCycles", DEFAULT_CYCLES);
		prefs.putInt("version", ACTUAL_VERSION);
	}
}

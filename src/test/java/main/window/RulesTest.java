/*
 * Checks rules directly on ProcessingFile and AppUsePropertyValues without starting the program: a
 * refused download target and the bounds of the cycles counter.
 */
package main.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void aDownloadTargetOutsideTheTempFolderIsRefused() {
		String outside = ProcessingFile.registrateAndGetTempPath() + "outside.txt";
		// Each of the three paths is registered in turn, and download must return -1 for every
		// one.
		for (String realPath : new String[] { outside, ProcessingFile.fetchTempDir() + ".." + File.separator + "outside.txt",
				ProcessingFile.fetchTempDir() }) {
			ConcurrentHashMap<String, String> fileData = new ConcurrentHashMap<String, String>();
			fileData.put("realFileName", "outside.txt");
			fileData.put("realPath", realPath);
			fileData.put("url", "http://127.0.0.1:1/outside.txt");
			fileData.put("canceled", "0");
			ProcessingFile.registerFile(fileData);
			assertEquals(-1, ProcessingFile.download("outside.txt"));
		}
		// No file may be created at the first path after it is refused.
		assertFalse(new File(outside).exists());
	}

	@Test
	void appCyclesStayWithinTheirBounds() {
		AppUsePropertyValues values = new AppUsePropertyValues();
		// Resetting first sets the counter to its default, and one decrement there must leave it
		// unchanged.
		values.resetData();
		values.decAppCycles();
		assertEquals(values.DEFAULT_CYCLES, values.getAppCycles());

		for (int i = 0; i < 20; i++) {
			// Twenty increments go past the maximum and must stop at MAX_CYCLES.
			values.incAppCycles();
		}
		assertEquals(values.MAX_CYCLES, values.getAppCycles());

		for (int i = 0; i < 20; i++) {
			values.decAppCycles();
		}
		assertEquals(values.DEFAULT_CYCLES, values.getAppCycles());
		// Resetting again leaves the counter at its default after the test.
		values.resetData();
	}
}

/*
 * Tests the Preferences wrapper on the one store that TestSupport shares with every test class in
 * the JVM. Changes would carry over into other tests, so after each test the keys these tests
 * change are set back to their defaults. Each test sets values through Preferences and reads the
 * derived results back.
 */
package com.nornevo.tracealyzer.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornevo.tracealyzer.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the Preferences wrapper, on the store shared by all tests. */
class PreferencesTest {

	private final PreferenceStore store = TestSupport.store();
	private final Preferences preferences = TestSupport.preferences();

	@AfterEach
	void resetTheValuesTheTestsChange() {
		// Only the keys that the tests here change are listed. A new test that changes another key
		// must add it here.
		for (String name : new String[] { PreferenceConstants.P_TRACEALYZER_PATH, PreferenceConstants.P_TRACEALYZER_PREVIOUS_PATHS,
				PreferenceConstants.P_TRACEALYZER_MONO, PreferenceConstants.P_MAX_TRACE_SIZE,
				PreferenceConstants.P_TRACEALYZER_MAJOR_VERSION }) {
			store.setToDefault(name);
		}
	}

	@Test
	void eachTracealyzerPathIsRememberedOnce() {
		preferences.setTracealyzerPath("/opt/a");
		preferences.setTracealyzerPath("/opt/b");
		// Using a remembered path again does not add a second entry to the list of previous paths.
		preferences.setTracealyzerPath("/opt/a");
		assertEquals("/opt/a", preferences.getTracealyzerPath());
		assertEquals(List.of("/opt/a", "/opt/b"), preferences.getPreviousTracealyzerPaths());
	}

	@Test
	void maxTraceSizeFallsBackToTheDefaultUnlessPositive() {
		// A size of 0 is not positive, so the getter returns the default of 100000000 in its
		// place.
		preferences.setMaxTraceSize(0);
		assertEquals(100000000, preferences.getMaxTraceSize());
		preferences.setMaxTraceSize(4096);
		assertEquals(4096, preferences.getMaxTraceSize());
	}

	@Test
	void onlyTheCurrentVersionTextSelectsVersion4() {
		String[] texts = Preferences.getTracealyzerMajorVersions();
		// Only the second entry of the version texts selects 4. Any other text, such as
		// "Tracealyzer 5", gives 3.
		preferences.setTracealyzerMajorVersion(texts[1]);
		assertEquals(4, preferences.getTracealyzerMajorVersion());
		assertTrue(preferences.doesTracealyzerSupportMessages());
		preferences.setTracealyzerMajorVersion("Tracealyzer 5");
		assertEquals(3, preferences.getTracealyzerMajorVersion());
		assertFalse(preferences.doesTracealyzerSupportMessages());
	}

	@Test
	void tracealyzerPathMustBeExecutableUnlessRunThroughMono(@TempDir Path folder) throws Exception {
		File file = Files.createFile(folder.resolve("tracealyzer")).toFile();
		// The assertion makes sure the file system really cleared the execute flag for all users,
		// so the checks that follow mean something.
		assertTrue(file.setExecutable(false, false));
		preferences.setTracealyzerPath(file.getPath());
		preferences.setIsMono(false);
		// Without the mono flag the path must be executable; with the flag set, the file only has
		// to exist.
		assertFalse(preferences.isTracealyzerPathValid());
		preferences.setIsMono(true);
		assertTrue(preferences.isTracealyzerPathValid());

		assertTrue(file.setExecutable(true, false));
		preferences.setIsMono(false);
		assertTrue(preferences.isTracealyzerPathValid());

		// A missing file is invalid even when the mono flag is set.
		preferences.setTracealyzerPath(folder.resolve("missing").toString());
		preferences.setIsMono(true);
		assertFalse(preferences.isTracealyzerPathValid());
	}
}

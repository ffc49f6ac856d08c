/*
 * Checks DynamicLibs.loadLibrary and currentPlatform against temporary folders laid out as
 * <root>/<name>/<platform path> and filled with files that are not libraries. What the loader
 * tried is read from a log handler on NativeLibrary's logger: each record's first parameter is
 * added to tried, and the tests compare that list. listen() adds the handler and saves the three
 * system properties that platform() overwrites; restore() removes the handler and puts the
 * properties back after each test.
 */
package dk.quanenor.dynamiclibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dk.quanenor.bullseyelite.domain.CameraException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicLibsTest {

	static final class Base extends NativeLibrary {
		Base() { super("base"); }
	}

	static final class Top extends NativeLibrary {
		Top() {
			super("\\top");
			// Registers Base with Top. The first test expects Base's file to be tried before any
			// of Top's.
			addToPlatforms(new Base(), 4);
		}
	}

	static final class Absent extends NativeLibrary {
		/**
		 * No folder is made for this library in any test.
		 */
		Absent() { super("absent"); }
	}

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * File names in the order the loader logged them.
	 */
	private final List<String> tried = new ArrayList<>();

	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			tried.add((String) record.getParameters()[0]);
		}
		@Override
		public void flush() {}
		@Override
		public void close() {}
	};

	private final String[] keys = {"os.name", "os.arch", "sun.arch.data.model"};

	private final String[] saved = new String[keys.length];

	@Before
	public void listen() {
		Logger.getLogger(NativeLibrary.class.getName()).addHandler(handler);
		for (int i = 0; i < keys.length; i++) {
			saved[i] = System.getProperty(keys[i]);
		}
	}

	@After
	public void restore() {
		Logger.getLogger(NativeLibrary.class.getName()).removeHandler(handler);
		for (int i = 0; i < keys.length; i++) {
			System.setProperty(keys[i], saved[i]);
		}
	}

	private File platformFolder(String name, String... files) throws IOException {
		// The folder for the platform that the system properties give at the time of the call.
		File folder = new File(root.getRoot(), name + "/" + DynamicLibs.currentPlatform().getPath());
		folder.mkdirs();
		for (String file : files) {
			new FileWriter(new File(folder, file)).append("not a library").close();
		}
		return folder;
	}

	@Test
	public void dependenciesLoadFirstThenFilesInSortOrderOnce() throws Exception {
		platformFolder("base", "a.so");
		File top = platformFolder("top", "b.so", "c.so");
		// sort.lst lists c.so before b.so, and the expected order follows it rather than the
		// names' order.
		new FileWriter(new File(top, "sort.lst")).append("c.so\nb.so\n").close();

		DynamicLibs.loadLibrary(new Top(), root.getRoot().getPath());
		// The second load adds nothing to tried, so a loaded library is not tried again.
		DynamicLibs.loadLibrary(new Top(), root.getRoot().getPath());

		assertEquals(Arrays.asList("a.so", "c.so", "b.so"), tried);
	}

	@Test
	public void missingFolderFailsAndIsTriedAgain() throws Exception {
		// Both attempts must throw, so a failed load is not recorded as loaded.
		for (int i = 0; i < 2; i++) {
			try {
				DynamicLibs.loadLibrary(new Absent(), root.getRoot().getPath() + "/cache");
				fail("no folder for the library");
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void twoAnonymousLibrariesBothLoad() throws Exception {
		platformFolder("one", "a.so");
		platformFolder("two", "b.so");
		// Two anonymous subclasses of NativeLibrary are still two libraries, and each one's file
		// is tried.
		DynamicLibs.loadLibrary(new NativeLibrary("one") {}, root.getRoot().getPath());
		DynamicLibs.loadLibrary(new NativeLibrary("two") {}, root.getRoot().getPath());
		assertEquals(Arrays.asList("a.so", "b.so"), tried);
	}

	private static Platform platform(String os, String bits, String arch) {
		System.setProperty("os.name", os);
		System.setProperty("sun.arch.data.model", bits);
		System.setProperty("os.arch", arch);
		return DynamicLibs.currentPlatform();
	}

	@Test
	public void platformFollowsSystemAndUnsupportedOneFails() throws IOException {
		assertEquals(Platform.WINDOWS_64, platform("Windows 10", "64", "amd64"));
		assertEquals(Platform.WINDOWS_32, platform("Windows XP", "32", "x86"));
		// A 64-bit Linux on aarch64 counts as LINUX_64, while 32-bit arm is LINUX_ARM.
		assertEquals(Platform.LINUX_64, platform("Linux", "64", "aarch64"));
		assertEquals(Platform.LINUX_ARM, platform("Linux", "32", "arm"));
		assertEquals(Platform.LINUX_32, platform("Linux", "32", "i386"));
		assertEquals(Platform.OSX, platform("Mac OS X", "64", "x86_64"));
		assertEquals(Platform.UNSUPPORTED, platform("SunOS", "64", "sparc"));

		try {
			// The properties still name SunOS here, so loading fails with a CameraException.
			DynamicLibs.loadLibrary(new Absent(), root.getRoot().getPath());
			fail("unsupported platform");
		} catch (CameraException expected) {
		}
	}
}

/*
 * Checks that ConfigStore values survive a simulated restart through ./bullseye.cfg, and checks
 * its static bit helpers on single bytes, where bit 0 is the least significant.
 */
package dk.quanenor.bullseyegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class ConfigStoreTest {

	/** Drops the loaded store, so that the next getInstance() reads ./bullseye.cfg as a new start does. */
	static void restart() throws Exception {
		Field instance = ConfigStore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void settingsRoundTripThroughTheFile() throws Exception {
		new File("./bullseye.cfg").delete();
		restart();
		ConfigStore.getInstance().putInt("pixelSize", 120);
		// Asking for a missing key with default 7 is expected to store 7: after the restart the
		// same key returns 7 although the default given is 1.
		assertEquals(7, ConfigStore.getInstance().getIntOrDefault("layerCount", 7));
		restart();
		assertEquals(120, ConfigStore.getInstance().getIntOrDefault("pixelSize", 82));
		assertEquals(7, ConfigStore.getInstance().getIntOrDefault("layerCount", 1));
		new File("./bullseye.cfg").delete();
		restart();
	}

	@Test
	public void bitHelpers() {
		// 0x05 is 0000_0101, so bit 2 is set and bit 1 is clear.
		assertTrue(ConfigStore.getBit((byte) 0x05, 2));
		assertFalse(ConfigStore.getBit((byte) 0x05, 1));
		assertTrue(ConfigStore.getBit((byte) 0x80, 7));
		// the websocket frame header: FIN and opcode 1
		assertEquals((byte) 0x81, ConfigStore.setBit(ConfigStore.setBit((byte) 0, 7, true), 0, true));
		assertEquals((byte) 0xFE, ConfigStore.setBit((byte) 0xFF, 0, false));
		// bits 0..6 are copied, bit 7 of the target stays
		assertEquals((byte) 0x7F, ConfigStore.copyBits((byte) 0, 0, 6, (byte) 0xFF));
		// Bits 0..3 of 0xFA are 1010 and go into 0x80, giving 1000_1010 = 0x8A; the range is
		// inclusive and bits 4..6 of the source are not copied.
		assertEquals((byte) 0x8A, ConfigStore.copyBits((byte) 0x80, 0, 3, (byte) 0xFA));
		try {
			ConfigStore.setBit((byte) 0, 8, true);
			throw new AssertionError("bit 8 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}

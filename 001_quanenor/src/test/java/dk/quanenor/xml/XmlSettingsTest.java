/*
 * Writes a small settings document with XmlWriter to xml-settings-test.xml in the working
 * directory, reopens it with XmlReader and checks the typed path lookups against it. Every test
 * calls written() first, so all three tests share and rewrite that one file. The tests cover three
 * cases: values that exist, paths that match nothing, and UdpClient.loadConfig given a path with
 * no node. For paths that match nothing, the one-argument getters throw and the getters with a
 * default return that default.
 */
package dk.quanenor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dk.quanenor.net.udp.UdpClient;

import java.io.File;

import org.junit.Test;

public class XmlSettingsTest {

	/** A settings file laid out as the tracker saves it. */
	static XmlReader written() throws Exception {
		File file = new File("xml-settings-test.xml");
		XmlWriter w = new XmlWriter(file);
		w.writeLine("<bullseye>");
		w.indent();
		w.writeLine("<tracker>");
		w.indent();
		w.writeLine("<tag enabled=\"true\" radius=\"12.5\" />");
		w.unindent();
		w.writeLine("</tracker>");
		w.write("<post_processor>");
		w.indent();
		w.write("<sender ip=\"127.0.0.1\" port=\"4260\" />");
		w.write("<output type=\"TUIO\" />");
		w.outdent();
		w.write("</post_processor>");
		w.writeLine("<cameras>");
		w.writeLine("<camera id=\"cam 1\" enabled=\"true\" flipped=\"false\">");
		// Two gridpoint nodes give a count of 2, and the positional step [2], which in XPath
		// counts from 1, picks the one with x="2".
		w.writeLine("<source_grid><gridpoint x=\"1\" /><gridpoint x=\"2\" /></source_grid>");
		w.writeLine("</camera>");
		w.writeLine("</cameras>");
		w.unindent();
		w.writeLine("</bullseye>");
		w.close();
		return new XmlReader(file);
	}

	@Test
	public void readsBackWhatWasWritten() throws Exception {
		XmlReader r = written();
		// BullseyeTracker reads some paths without the leading slash
		assertEquals(12.5, r.getDouble("bullseye/tracker/tag/@radius", 0), 0);
		assertTrue(r.getBoolean("/bullseye/tracker/tag/@enabled", false));
		assertEquals("127.0.0.1", r.getString("/bullseye/post_processor/sender/@ip"));
		assertEquals(4260, r.getInt("/bullseye/post_processor/sender/@port"));
		// The same attribute, 4260, is read both as an int and as a long.
		assertEquals(4260L, r.getLong("/bullseye/post_processor/sender/@port"));
		// The attribute is present, so the default EVENTBUS is not used.
		assertEquals("TUIO", r.getString("/bullseye/post_processor/output/@type", "EVENTBUS"));
		// The id contains a space, so it is quoted inside the predicate.
		String camera = "/bullseye/cameras/camera[@id=\"cam 1\"]";
		assertNotNull(r.selectNode(camera));
		assertTrue(r.readBoolean(camera + "/@enabled", false));
		assertFalse(r.getBoolean(camera + "/@flipped"));
		assertEquals(2, r.getNodes(camera + "/source_grid/gridpoint").size());
		assertEquals("2", r.getString(camera + "/source_grid/gridpoint[2]/@x"));
	}

	@Test
	public void missingValues() throws Exception {
		XmlReader r = written();
		String missing = "/bullseye/tracker/finger/@radius";
		// The one-argument getters throw IllegalArgumentException on a path that matches nothing;
		// the same path with a default, further down, returns that default.
		assertThrows(IllegalArgumentException.class, () -> r.getString(missing));
		assertThrows(IllegalArgumentException.class, () -> r.getInt(missing));
		assertThrows(IllegalArgumentException.class, () -> r.getLong(missing));
		assertThrows(IllegalArgumentException.class, () -> r.getBoolean(missing));
		assertEquals("x", r.getString(missing, "x"));
		assertEquals(7, r.getInt(missing, 7));
		assertEquals(8L, r.getLong(missing, 8L));
		assertEquals(1.5, r.getDouble(missing, 1.5), 0);
		assertTrue(r.getBoolean(missing, true));
		assertEquals(640, r.readInt(missing, 640));
		assertEquals(25f, r.readFloat(missing, 25f), 0);
		// No match gives null from selectNode, but getNodes gives an empty list rather than null.
		assertNull(r.selectNode("/bullseye/cameras/camera[@id=\"other\"]"));
		assertTrue(r.getNodes("/bullseye/cameras/camera[@id=\"other\"]/source_grid/gridpoint").isEmpty());
	}

	@Test
	public void filterWithoutItsSettingsIsResetAndDisabled() throws Exception {
		XmlReader r = written();
		UdpClient client = new UdpClient();
		client.setTarget(5000, "127.0.0.1");
		// Port 5000 is set first and 4260 is expected after loading a path with no node, so
		// loadConfig must replace the port and clear enabled even when it finds nothing.
		client.loadConfig(r, "/bullseye/post_processor/nothing/filter");
		assertFalse(client.isEnabled());
		assertEquals(4260, client.getPort());
	}
}

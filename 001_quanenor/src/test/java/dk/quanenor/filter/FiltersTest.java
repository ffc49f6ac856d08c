/*
 * Drives each filter directly with Position2D events for a single object, collecting what it
 * forwards in a Collector sink and checking positions, angles and ChangeType states. Timing tests
 * sleep against the configured delays and max ages, so they depend on wall-clock time. Settings
 * files are written into the working directory with XmlWriter and read back with XmlReader.
 */
package dk.quanenor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.OSCMessage;

import dk.quanenor.event.json.JsonEvent;
import dk.quanenor.event.osc.OscEvent;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.impl.tracking.HighpassFilter;
import dk.quanenor.filter.impl.tracking.PredictiveTracker;
import dk.quanenor.filter.osc.tojson.OscToJsonFilter;
import dk.quanenor.filter.passthrough.PassThroughFilter;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.filter.positioning.tracker.PositionStateTracker;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.io.File;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The post-processor's filters: what-happened, stabilization, highpass and their pass-through
 * bypasses, with their settings saved and loaded as PostProcessor.save/load do.
 */
public class FiltersTest {

	/**
	 * Events land in a blocking queue, so next can wait for events a filter forwards later on its
	 * own, such as the disappearance the first test waits up to 2000 ms for.
	 */
	static final class Collector implements FilterSink {
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

		@Override
		public void process(Event event, FilterSink source) {
			events.add(event);
		}

		Position2D next(long millis) throws InterruptedException {
			// poll returns null on timeout, so next(0) checks only what is already queued; a
			// non-Position2D event would throw ClassCastException here.
			return (Position2D) events.poll(millis, TimeUnit.MILLISECONDS);
		}
	}

	static Position2D object(double x, double y, double angle, ChangeType state) {
		// Every event carries the same name, so filters keeping state per name treat them all as
		// one object.
		return new Position2D("object5", x, y, angle, state);
	}

	@Test
	public void whatHappenedDelaysAppearanceAndDisappearance() throws Exception {
		PositionStateTracker what = new PositionStateTracker();
		what.setDelayedAppearance(150L);
		what.setDelayedDisappearance(150L);
		Collector out = new Collector();
		what.attachDefault(out);

		// a lone detection is forgotten after the appearance delay
		what.process(object(0.5, 0.5, 0, ChangeType.APPEARED), null);
		// 400 ms is well past the 150 ms appearance delay, so the first lone detection is expected
		// to be forgotten and the next one to start over without being forwarded.
		Thread.sleep(400);
		what.process(object(0.5, 0.5, 0, ChangeType.APPEARED), null);
		assertNull(out.next(0));
		// A third detection right after the second is expected to be forwarded as APPEARED at
		// once.
		what.process(object(0.5, 0.5, 0, ChangeType.APPEARED), null);
		assertEquals(ChangeType.APPEARED, out.next(0).getState());
		what.process(object(0.6, 0.5, 0, ChangeType.CHANGED), null);
		assertEquals(ChangeType.CHANGED, out.next(0).getState());
		// No input follows, so the test waits for the tracker to report DISAPPEARED by itself,
		// carrying the last position 0.6.
		Position2D gone = out.next(2000);
		assertEquals(ChangeType.DISAPPEARED, gone.getState());
		assertEquals(0.6, gone.getValue(), 0);
		// seen again soon after: it appears at once
		what.process(object(0.6, 0.5, 0, ChangeType.APPEARED), null);
		assertEquals(ChangeType.APPEARED, out.next(0).getState());
	}

	/** A stabilization filter with its settings loaded from a file. */
	static PredictiveTracker stabilization(String settings) throws Exception {
		// The same file is overwritten on every call.
		File file = new File("stabilization-test.xml");
		XmlWriter w = new XmlWriter(file);
		// The settings element sits under the filter element whose path, "/filter", is passed to
		// loadConfig.
		w.write("<filter enabled=\"true\"><settings " + settings + " /></filter>");
		w.close();
		PredictiveTracker stab = new PredictiveTracker();
		stab.loadConfig(new XmlReader(file), "/filter");
		return stab;
	}

	@Test
	public void stabilizationSmoothsWithinItsMaxAge() throws Exception {
		PredictiveTracker stab = stabilization("maxAge=\"200\" maxDistance=\"0.02\"");
		Collector out = new Collector();
		stab.attachDefault(out);

		stab.process(object(0.5, 0.5, 90, ChangeType.CHANGED), null);
		// With no history the first sample is expected to pass unchanged.
		assertEquals(0.5, out.next(0).getValue(), 1e-9);
		// a move of a quarter of the limit goes a quarter of the way; the angle likewise
		Position2D smoothed = object(0.505, 0.5, 92, ChangeType.CHANGED);
		stab.process(smoothed, null);
		// 0.505 is 0.005 from 0.5, a quarter of maxDistance 0.02, so the output moves a quarter of
		// 0.005: 0.5 + 0.00125 = 0.50125.
		assertEquals(0.50125, out.next(0).getValue(), 1e-9);
		// The angle is read from the input event itself, so the test expects the tracker to adjust
		// the altitude on that same object.
		assertEquals(90.8, smoothed.getAltitude(), 0.01);
		// past the limit it jumps
		stab.process(object(0.6, 0.5, 90, ChangeType.CHANGED), null);
		// 0.1 is five times the 0.02 limit, so the raw value is expected.
		assertEquals(0.6, out.next(0).getValue(), 1e-9);
		// idle past the max age, the history is dropped
		Thread.sleep(800);
		stab.process(object(0.61, 0.5, 90, ChangeType.CHANGED), null);
		assertEquals(0.61, out.next(0).getValue(), 1e-9);
	}

	@Test
	public void stabilizationPredictsAhead() throws Exception {
		PredictiveTracker stab = stabilization("forwardPrediction=\"200\" maxAge=\"5000\" maxDistance=\"0\" maxAngle=\"0\"");
		Collector out = new Collector();
		stab.attachDefault(out);

		double last = 0;
		for (int i = 1; i <= 4; i++) {
			stab.process(object(0.1 * i, 0.5, 0, ChangeType.CHANGED), null);
			// A straight line through four samples 0.1 apart at about 30 ms, run 200 ms ahead of
			// 0.4, would reach about 1.07; the bound 0.6 leaves room for slower sleeps.
			last = out.next(0).getValue();
			Thread.sleep(30);
		}
		// moving right by 0.1 every ~30 ms: 200 ms ahead is well past the last input, 0.4
		assertTrue("predicted " + last, last > 0.6);
	}

	@Test
	public void stabilizationPredictsTheAngleAcrossNorth() throws Exception {
		PredictiveTracker stab = stabilization("forwardPrediction=\"200\" maxAge=\"5000\" maxDistance=\"0\" maxAngle=\"0\"");
		Collector out = new Collector();
		stab.attachDefault(out);

		stab.process(object(0.5, 0.5, 359, ChangeType.CHANGED), null);
		out.next(0);
		Thread.sleep(30);
		// From 359 to 1 is a 2 degree turn across north; treated as raw numbers it would be a 358
		// degree swing the other way, landing far from north.
		stab.process(object(0.5, 0.5, 1, ChangeType.CHANGED), null);
		// turning slowly past north, the smoothed angle stays near north
		double angle = out.next(0).getAltitude();
		assertTrue("angle " + angle, angle < 30 || angle > 330);
	}

	@Test
	public void highpassPassesOnlyMovesAboveItsThresholds() {
		HighpassFilter hp = new HighpassFilter();
		hp.setPosition(0.02);
		hp.setRotation(0.15);
		Collector out = new Collector();
		hp.attachDefault(out);

		// Stored references are the last forwarded values, not the last received: 0.51 differs
		// from 0.5 by 0.01, at most 0.02, and is dropped, while 0.53 differs from the stored 0.5
		// by 0.03 and passes.
		hp.process(object(0.5, 0.5, 10, ChangeType.APPEARED), null);
		hp.process(object(0.51, 0.5, 10, ChangeType.CHANGED), null);
		hp.process(object(0.53, 0.5, 10, ChangeType.CHANGED), null);
		// 10.1 is within 0.15 of the stored 10 and is dropped; 10.3 differs by 0.3 and passes.
		hp.process(object(0.53, 0.5, 10.1, ChangeType.CHANGED), null);
		hp.process(object(0.53, 0.5, 10.3, ChangeType.CHANGED), null);
		// 10.3 minus 359.95 is -349.65, wrapped to 10.35, above 0.15, so it passes.
		hp.process(object(0.53, 0.5, 359.95, ChangeType.CHANGED), null);
		// 0.1 degrees across 0
		hp.process(object(0.53, 0.5, 0.05, ChangeType.CHANGED), null);
		// The 0.05 change wraps to a 0.1 degree turn and is dropped; this DISAPPEARED is not a
		// plain change, so it passes and supplies the fifth expected entry.
		hp.process(object(0.53, 0.5, 0.05, ChangeType.DISAPPEARED), null);

		double[][] passed = {{0.5, 10}, {0.53, 10}, {0.53, 10.3}, {0.53, 359.95}, {0.53, 0.05}};
		assertEquals(passed.length, out.events.size());
		for (double[] p : passed) {
			Position2D e = (Position2D) out.events.remove();
			assertEquals(p[0], e.getValue(), 0);
			assertEquals(p[1], e.getAltitude(), 0);
		}
	}

	@Test
	public void oscToJsonWritesEveryArgument() {
		OscToJsonFilter json = new OscToJsonFilter();
		Collector out = new Collector();
		json.attachDefault(out);
		OSCMessage message = new OSCMessage("/a", new Object[] {1, true, 5L, new byte[] {1}, "x"});
		json.process(new OscEvent(message, new Date(), null, 0), null);
		// The expected JSON is a list holding one message as an array of its address and
		// arguments: int, boolean and long as plain values, the byte array as null, the string
		// quoted.
		assertEquals("[[\"/a\",1,true,5,null,\"x\"]]", new String(((JsonEvent) out.events.poll()).getBytes()));
	}

	@Test
	public void passThroughForwardsOnlyWhileEnabled() {
		PassThroughFilter bypass = new PassThroughFilter();
		Collector out = new Collector();
		bypass.attachDefault(out);
		Position2D event = object(0.5, 0.5, 0, ChangeType.CHANGED);
		bypass.process(event, null);
		// With one sink the very same instance is expected to arrive.
		assertSame(event, out.events.poll());
		bypass.setEnabled(false);
		bypass.process(event, null);
		assertTrue(out.events.isEmpty());
	}

	@Test
	public void fanOutCopiesAndSurvivesAFailingSink() {
		PassThroughFilter node = new PassThroughFilter();
		Collector first = new Collector();
		Collector last = new Collector();
		node.attachDefault(first);
		// A sink that throws sits between two collectors, so the test checks that delivery goes on
		// past it.
		node.attachDefault((event, source) -> {
			throw new IllegalStateException("failing sink");
		});
		node.attachDefault(last);
		Position2D event = object(0.5, 0.5, 45, ChangeType.CHANGED);
		node.process(event, null);

		Event copy = first.events.poll();
		assertNotSame(event, copy);
		// The earlier sink is expected to get an equal copy, the last one the original instance.
		assertEquals(event, copy);
		assertSame(event, last.events.poll());
		// This node never added a "tuio" pin, so sending to that label is expected to throw.
		assertThrows(UnsupportedOperationException.class, () -> node.sendTo("tuio", event));
	}

	@Test
	public void settingsAreSavedAndLoaded() throws Exception {
		PositionStateTracker what = new PositionStateTracker();
		what.setDelayedAppearance(200L);
		what.setDelayedDisappearance(70L);
		HighpassFilter hp = new HighpassFilter();
		hp.setPosition(0.03);
		hp.setRotation(2);
		// The enabled flag is expected to round-trip as well, read back as false.
		hp.setEnabled(false);
		PredictiveTracker stab = new PredictiveTracker();
		stab.setMaxDistance(0.05);
		stab.setMaxAngle(3);

		File file = new File("filters-test.xml");
		XmlWriter w = new XmlWriter(file);
		// The wrapper element names written here reappear in the paths given to loadConfig below,
		// so both must match letter for letter.
		w.write("<post_processor>");
		w.write("<whathappened>");
		what.writeXml(w);
		w.write("</whathappened>");
		w.write("<highpass>");
		hp.writeXml(w);
		w.write("</highpass>");
		w.write("<stabalization>");
		stab.writeXml(w);
		w.write("</stabalization>");
		w.write("</post_processor>");
		w.close();

		// One reader serves all three filters, since each is given an absolute path into the same
		// document.
		XmlReader r = new XmlReader(file);
		PositionStateTracker what2 = new PositionStateTracker();
		what2.loadConfig(r, "/post_processor/whathappened/filter");
		HighpassFilter hp2 = new HighpassFilter();
		hp2.loadConfig(r, "/post_processor/highpass/filter");
		PredictiveTracker stab2 = new PredictiveTracker();
		stab2.loadConfig(r, "/post_processor/stabalization/filter");

		assertEquals(200L, what2.getDelayedAppearance());
		assertEquals(70L, what2.getDelayedDisappearance());
		assertTrue(what2.isEnabled());
		assertEquals(0.03, hp2.getPosition(), 0);
		assertEquals(2, hp2.getRotation(), 0);
		assertFalse(hp2.isEnabled());
		assertEquals(0.05, stab2.getMaxDistance(), 0);
		assertEquals(3, stab2.getMaxAngle(), 0);
	}
}

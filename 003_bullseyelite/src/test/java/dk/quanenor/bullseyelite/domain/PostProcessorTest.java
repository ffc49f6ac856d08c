package dk.quanenor.bullseyelite.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.TrackerListener;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.StateHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Tracking state: frames of result entries go through a post-processor, and the tracker's listeners
 * get one Bundle a frame, while the events that leave the post-processor tell what appeared,
 * changed and disappeared.
 */
public class PostProcessorTest {

	private final BlockingQueue<Bundle> bundles = new LinkedBlockingQueue<Bundle>();
	private final List<String> events = new ArrayList<String>();

	/** One result entry as the last shader writes it: tag id (negative: finger), x, y up, angle. */
	private static float[] at(float id, float x, float y) {
		return new float[] {id, x, y, 0.5f};
	}

	private Bundle send(PostProcessor processor, float[]... entries) throws InterruptedException {
		ByteBuffer frame = BufferManager.allocate(entries.length * 16 + 16).order(ByteOrder.LITTLE_ENDIAN);
		for (float[] e : entries) {
			// read back as id, y, x, angle, with y counted from the first row of the frame
			frame.putFloat(e[0]).putFloat(1 - e[2]).putFloat(e[1]).putFloat(e[3]);
		}
		frame.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
		frame.flip();
		// the processor lets go of its last frame just after handing out its bundle
		Thread.sleep(200);
		synchronized (events) {
			events.clear();
		}
		processor.submitFrame(frame);
		// the core may be running too; its frames hold nothing here
		for (;;) {
			Bundle b = bundles.poll(20, TimeUnit.SECONDS);
			assertNotNull("no bundle for the frame", b);
			if (!b.getEntries().isEmpty() || !b.getValues().isEmpty())
				return b;
		}
	}

	private static Map<Double, Integer> cursorIds(Bundle b) {
		Map<Double, Integer> ids = new HashMap<Double, Integer>();
		for (Cursor c : b.getValues())
			ids.put(Math.rint(c.getPosition().getX() * 10), c.getId());
		return ids;
	}

	private boolean sent(String name, ChangeType type) {
		synchronized (events) {
			return events.contains(name + " " + type);
		}
	}

	@Test
	public void idsAreKeptDuplicatesRemovedAndLeaversReported() throws Exception {
		if (TrackingCore.configPath == null)
			TrackingCore.configPath = "missing-config.xml";
		TrackingCore.getInstance().getTracker().addListener(new TrackerListener() {
			public boolean isActive() {
				return true;
			}

			public void onTrackingEvent(Bundle bundle) {
				bundles.add(bundle);
			}
		});
		PostProcessor processor = new PostProcessor();
		processor.attachDefault(new FilterSink() {
			public void process(Event event, FilterSink source) {
				synchronized (events) {
					events.add(event.getName() + " " + ((StateHolder) event).getState());
				}
			}
		});

		// tags 7 and 9 lie one pixel apart and a finger touches tag 5: each pair counts once
		Bundle first = send(processor, at(5, 0.2f, 0.2f), at(7, 0.6f, 0.8f), at(9, 0.6005f, 0.8f),
				at(-1, 0.5f, 0.5f), at(-1, 0.8f, 0.2f), at(-1, 0.3f, 0.8f), at(-1, 0.3005f, 0.8f), at(-1, 0.21f, 0.2f));
		assertEquals(new HashSet<Integer>(Arrays.asList(5, 9)), first.getEntries().keySet());
		assertEquals(3, first.getValues().size());
		Map<Double, Integer> ids = cursorIds(first);
		assertEquals("each cursor gets its own id", 3, new HashSet<Integer>(ids.values()).size());
		assertTrue(sent("object5", ChangeType.APPEARED));
		int a = ids.get(5.0), b = ids.get(8.0), c = ids.get(3.0);
		assertTrue(sent("cursor" + b, ChangeType.APPEARED));

		// tag 9 and cursor b leave, the others move a little
		Bundle second = send(processor, at(5, 0.21f, 0.2f), at(-1, 0.51f, 0.5f), at(-1, 0.3f, 0.81f));
		assertEquals(Integer.valueOf(a), cursorIds(second).get(5.0));
		assertEquals(Integer.valueOf(c), cursorIds(second).get(3.0));
		assertTrue(sent("object5", ChangeType.CHANGED));
		assertTrue(sent("object9", ChangeType.DISAPPEARED));
		assertTrue(sent("cursor" + b, ChangeType.DISAPPEARED));
		assertTrue(sent("cursor" + a, ChangeType.CHANGED));

		// cursor b comes back where it was lost, with its old id
		Bundle third = send(processor, at(5, 0.21f, 0.2f), at(-1, 0.51f, 0.5f), at(-1, 0.3f, 0.81f), at(-1, 0.8f, 0.21f));
		assertEquals(Integer.valueOf(b), cursorIds(third).get(8.0));
		assertTrue(sent("cursor" + b, ChangeType.APPEARED));
	}
}

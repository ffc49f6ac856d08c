/*
 * Checks the static byte-buffer pool through its public calls: reuse of a released buffer, the
 * choice of the smallest one that fits, release of a float buffer through its bytes, and copy.
 * Each test starts by emptying the pool, because the pool is static state that an earlier test
 * would leave buffers in.
 */
package dk.quanenor.buffermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;

public class BufferManagerTest {

	@Before
	public void emptyPool() {
		BufferManager.releaseAll();
	}

	@Test
	public void releasedBufferIsReusedForSmallerRequests() {
		ByteBuffer first = BufferManager.allocate(64);
		assertTrue(first.isDirect());
		assertEquals(ByteOrder.nativeOrder(), first.order());
		// Order and position are changed before release, so the checks below show that allocate
		// resets both when it hands the buffer out again.
		first.order(ByteOrder.BIG_ENDIAN).position(10);
		BufferManager.release(first);
		BufferManager.release(first);

		ByteBuffer again = BufferManager.allocate(32);
		assertSame(first, again);
		assertEquals(0, again.position());
		assertEquals(32, again.limit());
		assertEquals(ByteOrder.nativeOrder(), again.order());
		// Released twice, pooled once.
		assertNotSame(first, BufferManager.allocate(32));
		assertNotSame(first, BufferManager.allocate(16));
	}

	@Test
	public void smallestFittingBufferIsChosenAndLargerRequestsAllocate() {
		ByteBuffer small = BufferManager.allocate(16);
		ByteBuffer large = BufferManager.allocate(128);
		BufferManager.release(large);
		BufferManager.release(small);

		assertSame(small, BufferManager.allocate(8));
		// No free buffer holds 256 bytes, so a new one is made and the 128-byte buffer stays
		// pooled for the next request.
		assertNotSame(large, BufferManager.allocate(256));
		assertSame(large, BufferManager.allocate(100));
	}

	@Test
	public void floatBufferIsReleasedThroughItsBytes() {
		FloatBuffer floats = BufferManager.createFloatBuffer(4);
		assertEquals(4, floats.remaining());
		BufferManager.release(floats);

		// createFloatBuffer(4) took 4 << 2 = 16 bytes, so the released bytes fit a 16-byte request
		// exactly.
		assertEquals(16, BufferManager.allocate(16).capacity());
	}

	@Test
	public void copyLeavesSourceAndHoldsItsRemainingBytes() {
		ByteBuffer source = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
		source.position(1);

		ByteBuffer copy = BufferManager.copy(source);

		assertEquals(1, source.position());
		assertEquals(3, copy.remaining());
		// The copy starts at the source's position 1, so its index 0 holds the source's second
		// byte, 2.
		assertEquals(2, copy.get(0));
		assertEquals(4, copy.get(2));
	}
}

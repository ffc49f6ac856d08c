package dk.quanenor.buffermanager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A static pool of direct, native-order byte buffers. Released buffers are handed out again by
 * allocate when they are large enough; a float buffer from createFloatBuffer is released through
 * the byte buffer behind it.
 */
public final class BufferManager {

	private static final List free = new ArrayList();

	private static final Map floatViews = new IdentityHashMap();

	private BufferManager() {
	}

	/**
	 * The smallest free buffer of at least size bytes, else a new one; position 0, limit size.
	 */
	public static synchronized ByteBuffer allocate(int size) {
		ByteBuffer best = null;

		for (Iterator it = free.iterator(); it.hasNext();) {
			ByteBuffer candidate = (ByteBuffer) it.next();

			if (candidate.capacity() >= size && (best == null || candidate.capacity() < best.capacity())) {
				best = candidate;
			}
		}

		if (best == null) {
			best = ByteBuffer.allocateDirect(size);
		}
		else {
			// By identity: a buffer's equals compares contents, and may match another free buffer.
			final ByteBuffer chosen = best;
			free.removeIf(candidate -> candidate == chosen);
			best.clear();
		}

		best.order(ByteOrder.nativeOrder());
		best.limit(size);

		return best;
	}

	/**
	 * A pooled copy of the source's remaining bytes; the source's position is left as it was.
	 */
	public static ByteBuffer copy(ByteBuffer source) {
		ByteBuffer copy = allocate(source.remaining());

		copy.put(source.duplicate());
		copy.flip();

		return copy;
	}

	public static synchronized FloatBuffer createFloatBuffer(int floats) {
		ByteBuffer bytes = allocate(floats << 2);
		FloatBuffer view = bytes.asFloatBuffer();

		floatViews.put(view, bytes);

		return view;
	}

	/**
	 * Returns a buffer to the pool. Buffers that are not direct bytes or a pooled float view are
	 * left to the garbage collector, and a buffer already in the pool is not added twice.
	 */
	public static synchronized void release(Buffer buffer) {
		Object bytes = floatViews.remove(buffer);

		if (bytes == null) {
			bytes = buffer;
		}

		if (bytes instanceof ByteBuffer && ((ByteBuffer) bytes).isDirect()) {
			for (Iterator it = free.iterator(); it.hasNext();) {
				if (it.next() == bytes) {
					return;
				}
			}

			free.add(bytes);
		}
	}

	/**
	 * Empties the pool, so its buffers can be collected.
	 */
	public static synchronized void releaseAll() {
		free.clear();
		floatViews.clear();
	}
}

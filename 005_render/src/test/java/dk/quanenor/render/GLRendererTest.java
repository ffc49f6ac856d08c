/*
 * Drives one GLRenderer, made once for the class and destroyed after it, through small scenes:
 * each test builds textures and passes, hands them to setScene with Extractors as post effects,
 * and reads the result back as bytes or as an image. Expected values are traced from the uploaded
 * bytes through the passes, so they depend on each read-back mode's channel order and on the
 * ordinal-plus-one numbering of blend modes and pass types.
 */
package dk.quanenor.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.quanenor.gl.Extractor;
import dk.quanenor.gl.shader.PassthroughShader;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.jogamp.opengl.GL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs under Xvfb with Mesa: an offscreen renderer, passes, read-back and deletion.
 */
public class GLRendererTest {

	/**
	 * One renderer for the whole class, so every test sets its own scene on it.
	 */
	private static GLRenderer renderer;

	@BeforeClass
	public static void createRenderer() {
		renderer = new GLRenderer();
	}

	@AfterClass
	public static void destroyRenderer() {
		renderer.destroy();
	}

	/** A w x h RGBA texture holding the given bytes (repeated when shorter). */
	private static RedirectTexture rgba(int w, int h, UploadMode mode, int... rgba) {
		RenderTexture texture = new RenderTexture(w, h);
		texture.setPixelFormat(GL.GL_RGBA);
		texture.setUploadMode(mode);
		ByteBuffer data = ByteBuffer.allocateDirect(w * h * 4);
		// Byte i takes rgba[i % length], so four values fill every pixel alike and eight alternate
		// two colours: a 2 x 2 texture gets first, second, first, second.
		for (int i = 0; i < w * h * 4; i++) {
			data.put((byte) rgba[i % rgba.length]);
		}
		data.flip();
		RedirectTexture redirect = new RedirectTexture(texture);
		redirect.uploadBuffer(data);
		return redirect;
	}

	private static byte[] read(Extractor extractor) throws RenderException {
		// readBuffer gives a copy of the last read-back's remaining bytes, so the array is exactly
		// as long as the read-back.
		ByteBuffer buffer = extractor.readBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}

	private static void render(List passes, Object... effects) {
		// The third argument is the deletion queue that the PBO test fills; null here, since only
		// rendering is wanted.
		renderer.setScene(passes, Arrays.asList(effects), null);
	}

	@Test
	public void passthroughPassCopiesUploadedImage() throws RenderException {
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR);
		for (int i = 0; i < 8; i++) {
			// Pixel i gets 0x102030 times i + 1, e.g. pixel 2 is 0x306090, so every pixel differs
			// and a swapped or shifted one fails.
			image.setRGB(i % 4, i / 4, 0x102030 * (i + 1));
		}
		RedirectTexture input = new RedirectTexture(new RenderTexture(image, false));
		// As the cameras do: a later frame of the same size replaces the pixels.
		input.uploadImage(image, false);
		RedirectTexture output = new RedirectTexture(new RenderTexture(4, 2));
		// Mode 4 reads BGRA bytes, so getImage gives an ARGB image to compare with the source's
		// getRGB.
		Extractor extractor = new Extractor(output, 4);

		render(Collections.singletonList(new ShaderPass(new PassthroughShader(), output, input)), extractor);

		BufferedImage result = extractor.getImage();
		for (int i = 0; i < 8; i++) {
			assertEquals("pixel " + i, image.getRGB(i % 4, i / 4), result.getRGB(i % 4, i / 4));
		}
	}

	@Test
	public void bufferUploadedThroughPixelBufferIsRendered() throws RenderException {
		RedirectTexture input = rgba(2, 2, UploadMode.PBO, 10, 20, 30, 40, 50, 60, 70, 80);
		RedirectTexture output = new RedirectTexture(new RenderTexture(2, 2));
		Extractor extractor = new Extractor(output, 4);

		render(Collections.singletonList(new ShaderPass(new PassthroughShader(), output, input)), extractor);

		// Each pixel comes back in BGRA order, red and blue swapped: 10, 20, 30, 40 becomes 30,
		// 20, 10, 40, and the two colours alternate as uploaded.
		assertArrayEquals(new byte[] {30, 20, 10, 40, 70, 60, 50, 80, 30, 20, 10, 40, 70, 60, 50, 80}, read(extractor));
	}

	@Test
	public void readBackModesGiveTheirChannelOrder() throws RenderException {
		// One 1 x 1 texture is read by four extractors in the same frame, one per mode, so each
		// layout is compared against the same bytes.
		RedirectTexture texture = rgba(1, 1, UploadMode.DIRECT, 51, 102, 153, 204);
		Extractor rgb = new Extractor(texture, 2);
		Extractor bgr = new Extractor(texture, 3);
		Extractor bgra = new Extractor(texture, 4);
		Extractor floats = new Extractor(texture, 5);

		render(new ArrayList(), rgb, bgr, bgra, floats);

		assertArrayEquals(new byte[] {51, 102, (byte) 153}, read(rgb));
		assertArrayEquals(new byte[] {(byte) 153, 102, 51}, read(bgr));
		assertArrayEquals(new byte[] {(byte) 153, 102, 51, (byte) 204}, read(bgra));
		// Mode 5 gives B, G, R, A as floats in 0..1: 153 / 255 = 0.6, 102 / 255 = 0.4, 51 / 255 =
		// 0.2, 204 / 255 = 0.8.
		ByteBuffer values = floats.readBuffer().order(ByteOrder.LITTLE_ENDIAN);
		float[] expected = {0.6f, 0.4f, 0.2f, 0.8f};
		for (float value : expected) {
			assertEquals(value, values.getFloat(), 1e-6);
		}
		// Alpha 204 is 0xCC on top, then red 51 = 0x33, green 0x66 and blue 0x99, giving
		// 0xCC336699.
		assertEquals(0xCC336699, bgra.getImage().getRGB(0, 0));
	}

	@Test
	public void imageIsScaledToSizeOrCutAtOffset() throws RenderException {
		// Along each row of four the texels alternate opaque red and blue; mode 2 reads RGB bytes.
		Extractor extractor = new Extractor(rgba(4, 4, UploadMode.DIRECT, 255, 0, 0, 255, 0, 0, 255, 255), 2);
		// GL_RGB as read format gives a TYPE_INT_RGB image, checked below.
		extractor.setReadFormat(GL.GL_RGB);
		extractor.setSize(2, 1);
		render(new ArrayList(), extractor);

		BufferedImage scaled = extractor.getImage();
		assertEquals(BufferedImage.TYPE_INT_RGB, scaled.getType());
		assertEquals(2, scaled.getWidth());
		assertEquals(1, scaled.getHeight());

		// With the offset set, the 2 x 1 image is cut 1:1 from source x 1 to 3 of the first row,
		// so its first pixel is source (1, 0), a blue texel.
		extractor.setOffset(1, 0);
		assertEquals(0x0000FF, extractor.getImage().getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	public void extractorIsIdleWhenDisabledOrWithoutTarget() throws RenderException {
		// A texture with a null target and a disabled extractor are both skipped by render, so
		// neither gets a frame number or pixels.
		Extractor noTarget = new Extractor(new RedirectTexture(null), 4);
		Extractor disabled = new Extractor(rgba(1, 1, UploadMode.DIRECT, 1, 2, 3, 4), 4);
		disabled.setEnabled(false);

		render(new ArrayList(), noTarget, disabled);

		assertEquals(-1, noTarget.getPendingIndex());
		assertEquals(-1, disabled.getPendingIndex());
		try {
			disabled.getImage();
			fail("nothing was read back");
		} catch (RenderException expected) {
		}
		try {
			noTarget.readBuffer();
			fail("nothing was read back");
		} catch (RenderException expected) {
		}

		disabled.setEnabled(true);
		// Enabled again, the same extractor reads back in the next frame and gets a frame number;
		// invalidate sets it back to -1.
		render(new ArrayList(), disabled);
		assertTrue(disabled.getPendingIndex() != -1);
		disabled.invalidate();
		assertEquals(-1, disabled.getPendingIndex());
	}

	@Test
	public void pixelBufferTextureIsReadAndQueuedDeletionRunsOnTheGlThread() throws RenderException {
		RedirectTexture texture = rgba(1, 1, UploadMode.PBO, 1, 2, 3, 4);
		Extractor extractor = new Extractor(texture, 4);
		Extractor luminance = new Extractor(texture, 1);
		render(new ArrayList(), extractor, luminance);
		assertArrayEquals(new byte[] {3, 2, 1, 4}, read(extractor));
		// Mode 1 gives one byte per pixel; for RGB 1, 2, 3 the test expects 6, the sum of the
		// three channels.
		assertArrayEquals(new byte[] {6}, read(luminance));

		List queue = new ArrayList(Collections.singletonList(texture));
		// After setScene with the texture in its queue, the texture id is -1 and the queue is
		// empty, so the deletion ran within that call.
		renderer.setScene(new ArrayList(), null, queue);

		assertEquals(-1, texture.getTextureId());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void nearestFilterAndByteDataTypeAreKept() throws RenderException {
		RedirectTexture input = rgba(2, 1, UploadMode.DIRECT, 0, 0, 0, 255, 200, 200, 200, 255);
		((RenderTexture) input.getTarget()).setFilter(GL.GL_NEAREST);
		((RenderTexture) input.getTarget()).setDataType(GL.GL_UNSIGNED_BYTE);
		RedirectTexture output = new RedirectTexture(new RenderTexture(4, 1));
		Extractor extractor = new Extractor(output, 1);

		render(Collections.singletonList(new ShaderPass(new PassthroughShader(), output, input)), extractor);

		// GL_NEAREST stretches the two input texels over four output texels by copying, so only
		// the values 0 and 200 appear and none between.
		assertArrayEquals(new byte[] {0, 0, (byte) 200, (byte) 200}, read(extractor));
	}

	/** Draws src over a texture that a REPLACE pass filled with dst, with the given blend mode. */
	private static byte[] blend(BlendMode mode, int[] dst, int[] src) throws RenderException {
		RedirectTexture output = new RedirectTexture(new RenderTexture(1, 1));
		ShaderPass fill = new ShaderPass(new PassthroughShader(), output, rgba(1, 1, UploadMode.DIRECT, dst));
		// setBlendMode takes the ordinal plus one; REPLACE writes dst into the output unchanged
		// before the pass under test draws.
		fill.setBlendMode(BlendMode.REPLACE.ordinal() + 1);
		ShaderPass draw = new ShaderPass(new PassthroughShader(), output, rgba(1, 1, UploadMode.DIRECT, src));
		draw.setBlendMode(mode.ordinal() + 1);
		Extractor extractor = new Extractor(output, 2);
		render(Arrays.asList(fill, draw), extractor);
		return read(extractor);
	}

	private static void assertBytes(int[] expected, byte[] actual) {
		for (int i = 0; i < expected.length; i++) {
			// Channels are compared unsigned and within 1, as alpha 128 is only about a half and
			// rounding can shift a value by one.
			assertEquals("channel " + i, expected[i], actual[i] & 0xFF, 1);
		}
	}

	@Test
	public void blendModesCombineAsRenderMapsMapsThem() throws RenderException {
		int[] dst = {100, 50, 0, 128};
		int[] src = {50, 100, 150, 128};
		// With both alphas at 128, ALPHA mixes about half of each: red 100 * 0.5 + 50 * 0.5 = 75,
		// and green and blue also come to 75; ADD sums 100 + 50, 50 + 100 and 0 + 150 to 150 each.
		assertBytes(new int[] {75, 75, 75}, blend(BlendMode.ALPHA, dst, src));
		assertBytes(new int[] {75, 75, 75}, blend(BlendMode.BEHIND, dst, src));
		assertBytes(new int[] {50, 100, 150}, blend(BlendMode.REPLACE, dst, src));
		assertBytes(new int[] {150, 150, 150}, blend(BlendMode.ADD, dst, src));
		assertBytes(new int[] {50, 100, 150}, blend(BlendMode.CLEAR, dst, src));
		// BEHIND keeps an opaque destination, ALPHA keeps it under a transparent source.
		assertBytes(new int[] {100, 50, 0}, blend(BlendMode.BEHIND, new int[] {100, 50, 0, 255}, src));
		assertBytes(new int[] {100, 50, 0}, blend(BlendMode.ALPHA, dst, new int[] {50, 100, 150, 0}));
	}

	@Test
	public void pointPassDrawsOnlyTheCentre() throws RenderException {
		RedirectTexture output = new RedirectTexture(new RenderTexture(3, 3));
		// The first pass fills all nine texels black; the second overrides getPassType with POINT
		// plus one and writes 9 at the centre only, index 4 of the luminance bytes.
		ShaderPass black = new ShaderPass(new PassthroughShader(), output, rgba(3, 3, UploadMode.DIRECT, 0, 0, 0, 255));
		black.setBlendMode(BlendMode.REPLACE.ordinal() + 1);
		ShaderPass point = new ShaderPass(new PassthroughShader() {
			@Override
			public int getPassType() {
				return PassType.POINT.ordinal() + 1;
			}
		}, output, rgba(3, 3, UploadMode.DIRECT, 9, 9, 9, 255));
		point.setBlendMode(BlendMode.REPLACE.ordinal() + 1);
		Extractor extractor = new Extractor(output, 1);

		render(Arrays.asList(black, point), extractor);

		assertArrayEquals(new byte[] {0, 0, 0, 0, 9, 0, 0, 0, 0}, read(extractor));
	}
}

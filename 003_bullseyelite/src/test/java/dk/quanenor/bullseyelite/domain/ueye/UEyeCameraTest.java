/*
 * Starts the tracking core once for the class, keeps the last UEyeCamera it lists in a shared
 * static field, and stops that camera after all tests. One test checks that frames from process
 * are width times height bytes and change from one call to the next. The other test moves the
 * settings dialog's sliders through reflection and checks the camera's mode, exposure and gain. It
 * then writes those settings to an XML file, overwrites them with other values and reads the file
 * back to get the same values again. Both tests set the camera running themselves, so neither
 * depends on the other having run first.
 */
package dk.quanenor.bullseyelite.domain.ueye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.CameraSettingsDialog;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.swing.JSlider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The uEye camera on the stand-in library (stubs/native/ueye4j.c, built into ./libcache by
 * stubs/build.sh).
 */
public class UEyeCameraTest {

	/**
	 * Shared by both tests; stays null if the core lists no UEyeCamera, and then listed fails the
	 * whole class.
	 */
	private static UEyeCamera camera;

	@BeforeClass
	public static void listed() {
		// Only a null path is replaced, so a path set earlier in the same JVM is kept.
		if (TrackingCore.configPath == null) {
			TrackingCore.configPath = "bullseye.xml";
		}
		TrackingCore.getInstance().start();
		for (Object listed : TrackingCore.getInstance().getCameras()) {
			if (listed instanceof UEyeCamera) {
				camera = (UEyeCamera) listed;
			}
		}
		if (camera == null) {
			fail("no uEye camera listed (stubs/build.sh builds ./libcache)");
		}
	}

	@AfterClass
	public static void stop() {
		if (camera != null) {
			camera.setRunning(false);
		}
	}

	@Test(timeout = 30000)
	public void runsAndDeliversMovingFrames() {
		camera.setRunning(true);
		// The first frame may have been taken before an earlier size change.
		camera.process();
		// After the second call the buffer holds a frame of the current mode, so its remaining
		// bytes equal the mode's width times height.
		camera.process();
		ByteBuffer first = camera.getCameraBuffer().getBuffer();
		camera.process();
		ByteBuffer second = camera.getCameraBuffer().getBuffer();
		VideoMode mode = camera.getVideoMode();
		assertEquals(mode.getWidth() * mode.getHeight(), first.remaining());
		// ByteBuffer.equals compares the remaining contents, so this fails if two successive
		// frames are byte for byte the same.
		assertFalse(first.equals(second));
	}

	@Test(timeout = 60000)
	public void dialogSetsTheCameraAndSettingsAreReadBack() throws Exception {
		camera.setRunning(true);
		CameraSettingsDialog dialog = new CameraSettingsDialog(camera, null);
		// Slider positions on the stand-in's ranges: width 32 + 4p, height 32 + 2p, fps 1 + 0.1p,
		// exposure 0.05 ms + 0.1 ms p.
		slide(dialog, "widthSlider", 152);
		slide(dialog, "heightSlider", 184);
		slide(dialog, "frameRateSlider", 190);
		slide(dialog, "exposureSlider", 50);
		// Traced: width 32 + 4·152 = 640, height 32 + 2·184 = 400, fps 1 + 0.1·190 = 20, exposure
		// 0.05 + 0.1·50 = 5.05 ms, read back as 0.00505; the gain is the position itself.
		slide(dialog, "gainSlider", 30);
		dialog.dispose();
		assertSettings();

		File file = new File("ueye-camera.xml");
		XmlWriter writer = new XmlWriter(file);
		// The camera's settings are written inside the same bullseye and cameras elements as the
		// configuration file that readSettings is given.
		writer.writeLine("<bullseye><cameras>");
		camera.writeSettings(writer);
		writer.writeLine("</cameras></bullseye>");
		writer.close();
		// Every setting gets a value different from the asserted one, so the next assertSettings
		// passes only if readSettings restores all five from the file.
		camera.setVideoMode(new VideoMode(320, 240, 8, -1f, PixelFormat.GREY));
		camera.setFps(10);
		camera.setExposure(0.001);
		camera.setGain(0);
		camera.readSettings(new XmlReader(file));
		assertSettings();
	}

	/**
	 * The expected values are those traced from the slider positions.
	 */
	private static void assertSettings() {
		VideoMode mode = camera.getVideoMode();
		assertEquals(640, mode.getWidth());
		assertEquals(400, mode.getHeight());
		assertEquals(20.0, mode.getFps(), 0.01);
		assertEquals(0.00505, camera.getExposure(), 1e-9);
		assertEquals(30, camera.getGain());
	}

	private static void slide(CameraSettingsDialog dialog, String name, int position) throws Exception {
		Field field = CameraSettingsDialog.class.getDeclaredField(name);
		field.setAccessible(true);
		((JSlider) field.get(dialog)).setValue(position);
	}
}

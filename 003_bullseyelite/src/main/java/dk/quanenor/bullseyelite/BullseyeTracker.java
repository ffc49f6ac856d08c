package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.CameraBase;
import dk.quanenor.bullseyelite.domain.Listener;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.render.GLRenderer;
import dk.quanenor.gl.Extractor;
import dk.quanenor.render.RenderException;
import dk.quanenor.render.UploadMode;
import dk.quanenor.render.ShaderPass;
import dk.quanenor.render.RedirectTexture;
import dk.quanenor.render.RenderTexture;
import dk.quanenor.render.Texture;
import dk.quanenor.gl.shader.CenterShader;
import dk.quanenor.gl.shader.CircleFinder;
import dk.quanenor.gl.filters.ClearColorSpec;
import dk.quanenor.gl.filters.ColorFormat;
import dk.quanenor.gl.shader.EnabledState;
import dk.quanenor.gl.shader.FingerShader;
import dk.quanenor.gl.shader.MarkerOverlay;
import dk.quanenor.gl.shader.PassthroughShader;
import dk.quanenor.gl.shader.RadiusShader;
import dk.quanenor.gl.shader.RingFinder;
import dk.quanenor.gl.shader.RotationShader;
import dk.quanenor.gl.shader.TagShader;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.jogamp.opengl.GL;

/**
 * Wrapper handling the tracking part of BullsEye.
 *
 */
public class BullseyeTracker implements Listener
{
	private GLRenderer glContext;
	private BullseyeTag tagSet;
	private List<Camera> trackables;
	private List<TrackerListener> listeners;
	private final List deleteQueue;

	/**
	 * Daemon threads from DaemonThreadFactory, one per available processor, so runTrackers can
	 * update every running camera at once without keeping the JVM alive.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());
	/**
	 * Reused by every runTrackers call and cleared at its start; the synchronized method keeps two
	 * calls from sharing it.
	 */
	private final ArrayList tasks = new ArrayList();

	private float tagRadius;
	private float fingerRadius;
	private float tagSize;
	private float sensitivity;
	private float brightness;
	private float filter;
	private float fingerSensitivity;
	private float fingerBrightness;
	private float fingerFilter;

	private int rings;
	private int segmentSize;
	private int tagsetRadius;
	/**
	 * Texture sizes and the tile count are derived from this grid; replacing it only marks the
	 * pipeline dirty, and the textures are recreated on the next getTagBuffer.
	 */
	private TargetGrid targetGrid = new TargetGrid(100, 100, 1024);

	/**
	 * When true, the next getTagBuffer calls uploadBuffers before rendering.
	 */
	private boolean pipelineDirty;

	private RedirectTexture frameTexture;
	private RedirectTexture resultTexture;
	private RedirectTexture centerTexture;
	private RedirectTexture circleTexture;
	private RedirectTexture ringTexture;
	private RedirectTexture idTexture;
	private RedirectTexture rotationTexture;
	private RedirectTexture fingerTexture;

	private FingerShader fingerShader;
	private TagShader tagShader;
	private RadiusShader tagRadiusShader;
	private CenterShader centerShader;
	private RingFinder fingerFinder;
	private CircleFinder circleFinder;
	private Extractor fingerTrackingPass;

	private Extractor centerPass;
	private Extractor rotationPass;
	private Extractor idPass;
	private Extractor resultPass;
	private Extractor combinedPass;
	private Extractor calculateCenterPass;
	private Extractor circleTrackingPass;

	private List steps;
	/**
	 * Set by addTrackable and onChange; rebuildRenderList clears it after rebuilding.
	 */
	private boolean renderListDirty;
	private List passes;
	private Map<Camera, List> trackableSteps;
	private ArrayList renderList;

	private ShaderPass idStep;
	private ShaderPass centerStep;
	private ShaderPass combinedStep;
	private ShaderPass fingerCenterStep;

	private ShaderPass fingerStep;

	private ShaderPass tagStep;

	private ShaderPass tagRingStep;

	private RadiusShader fingerRadiusShader;

	/**
	 * Side in pixels of the square tiles used to count center, rotation, id and result rows.
	 */
	private int gridCell = 32;
	/**
	 * Width of the per-tile textures: each tile gets one row of this many texels.
	 */
	private int tileDepth = 8;
	private boolean fingerEnabled = true;
	private boolean tagEnabled = true;

	/**
	 * Creates a new instance of BullseyeTracker.
	 */
	public BullseyeTracker()
	{
		super();
		this.tagsetRadius = 82;
		this.fingerRadius = 20;
		this.fingerSensitivity = 5;
		this.fingerFilter = 1;
		this.fingerBrightness = 0.33f;

		this.rings = 1;
		this.segmentSize = 39;
		this.sensitivity = 0.5f;
		this.filter = 0.1f;
		this.brightness = 0.33f;
		this.tagRadius = 56;
		// The shaders are still null here, so this call only derives tagSize, which the tag,
		// radius and finder shaders below need at construction.
		recomputeDerived();

		this.renderListDirty = true;
		this.pipelineDirty = true;
		trackables = new ArrayList();
		listeners = new ArrayList();
		deleteQueue = new ArrayList();
		try {
			if (glContext != null) {
				glContext.destroy();
			}
			this.glContext = new GLRenderer();
			this.trackableSteps = new HashMap();
			this.steps = new ArrayList();
			this.renderList = new ArrayList();
			this.passes = new ArrayList();
			// One tile per gridCell square, rounding partial tiles up: a 640 by 480 frame gives
			// ceil(20) * ceil(15) = 300 tiles, and 650 by 480 gives 21 * 15 = 315.
			final int tileCount = (int)(Math.ceil(this.targetGrid.getTargetSpaceWidth() / (double)this.gridCell) * Math.ceil(this.targetGrid.getPixelHeight() / (double)this.gridCell));
			this.tagSet = new BullseyeTag(this.tagsetRadius, this.rings, this.segmentSize);
			final RenderTexture frameImage = new RenderTexture(this.targetGrid.getTargetSpaceWidth(), this.targetGrid.getPixelHeight());
			frameImage.setInternalFormat(GL.GL_LUMINANCE_ALPHA);
			this.frameTexture = new RedirectTexture(frameImage);
			// All extractors except resultPass are disabled, so each frame reads back only the
			// result texture unless a caller enables another.
			this.combinedPass = new Extractor(this.frameTexture, 2, "Combined extractor");
			this.combinedPass.setClearColor(new ClearColorSpec(ColorFormat.DEFAULT, 1.0f, 1.0f, 1.0f, 1.0f));
			this.combinedPass.setReadFormat(GL.GL_RGB);
			this.combinedPass.setEnabled(false);
			// Starts each cycle from a black frame, in which nothing is found, so where no camera's
			// marker step draws, nothing from an earlier cycle is tracked.
			this.combinedStep = new ShaderPass(new PassthroughShader(), this.frameTexture, new Texture[] { new RenderTexture(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), false) });
			final RenderTexture circleImage = new RenderTexture(this.targetGrid.getTargetSpaceWidth(), this.targetGrid.getPixelHeight());
			circleImage.setInternalFormat(GL.GL_RGB32F);
			this.circleTexture = new RedirectTexture(circleImage);
			this.tagShader = new TagShader(this.tagRadius, this.tagSize, this.brightness, this.sensitivity, this.filter);
			this.tagStep = new ShaderPass(this.tagShader, this.circleTexture, new Texture[] { this.frameTexture });
			final RenderTexture ringImage = new RenderTexture(this.targetGrid.getTargetSpaceWidth(), this.targetGrid.getPixelHeight());
			ringImage.setInternalFormat(GL.GL_RGBA32F);
			this.ringTexture = new RedirectTexture(ringImage);
			this.tagRadiusShader = new RadiusShader(this.tagSize);
			// Reads the circle texture written by tagStep, so it must come after tagStep in the
			// step list.
			this.tagRingStep = new ShaderPass(this.tagRadiusShader, this.ringTexture, new Texture[] { this.circleTexture });
			final RenderTexture centerImage = new RenderTexture(this.tileDepth, tileCount);
			centerImage.setWrapMode(GL.GL_CLAMP_TO_EDGE);
			centerImage.setInternalFormat(GL.GL_RGBA32F);
			this.centerTexture = new RedirectTexture(centerImage);
			this.centerShader = new CenterShader(this.gridCell, this.gridCell, this.tileDepth, tileCount);
			// Reads ringTexture, which both tagRingStep and fingerCenterStep write, so it must
			// follow both in the step list.
			this.centerStep = new ShaderPass(this.centerShader, this.centerTexture, new Texture[] { this.ringTexture });
			this.centerStep.setSpacing(this.gridCell);
			final RenderTexture rotationImage = new RenderTexture(this.tileDepth, tileCount);
			rotationImage.setInternalFormat(GL.GL_RGBA32F);
			this.rotationTexture = new RedirectTexture(rotationImage);
			this.fingerFinder = new RingFinder(this.tagRadius, this.tagSize, this.fingerRadius);
			final ShaderPass rotationStep = new ShaderPass(this.fingerFinder, this.rotationTexture, new Texture[] { this.centerTexture, this.frameTexture });
			final RenderTexture idImage = new RenderTexture(this.tileDepth, tileCount);
			idImage.setInternalFormat(GL.GL_RGBA32F);
			this.idTexture = new RedirectTexture(idImage);
			this.circleFinder = new CircleFinder(this.tagRadius, this.tagSize, this.tagSet.getSamplePoints());
			this.idStep = new ShaderPass(this.circleFinder, this.idTexture, new Texture[] { this.centerTexture, this.rotationTexture, this.frameTexture });
			final RenderTexture resultImage = new RenderTexture(this.tileDepth, tileCount);
			resultImage.setInternalFormat(GL.GL_RGBA32F);
			resultImage.setUploadMode(UploadMode.DIRECT);
			this.resultTexture = new RedirectTexture(resultImage);
			final ShaderPass resultStep = new ShaderPass(new RotationShader(), this.resultTexture, new Texture[] { this.centerTexture, this.idTexture, this.rotationTexture });
			final RenderTexture fingerImage = new RenderTexture(this.targetGrid.getTargetSpaceWidth(), this.targetGrid.getPixelHeight());
			fingerImage.setInternalFormat(GL.GL_RGBA32F);
			this.fingerTexture = new RedirectTexture(fingerImage);
			this.fingerShader = new FingerShader(this.fingerRadius, this.brightness, this.fingerSensitivity, this.fingerFilter);
			this.fingerStep = new ShaderPass(this.fingerShader, this.fingerTexture, new Texture[] { this.frameTexture });
			this.fingerTrackingPass = new Extractor(this.fingerTexture, 2, "Finger Tracking");
			this.fingerTrackingPass.setEnabled(false);
			this.fingerRadiusShader = new RadiusShader(this.fingerRadius);
			// Writes the same ringTexture as tagRingStep, running after it in the step list.
			this.fingerCenterStep = new ShaderPass(this.fingerRadiusShader, this.ringTexture, new Texture[] { this.fingerTexture });
			this.tagRingStep.setBlendMode(3);
			this.fingerCenterStep.setBlendMode(2);
			// Order matters: every step reads textures written by the steps before it, ending in
			// resultStep, whose texture resultPass reads back.
			this.steps.add(this.tagStep);
			this.steps.add(this.fingerStep);
			this.steps.add(this.tagRingStep);
			this.steps.add(this.fingerCenterStep);
			this.steps.add(this.centerStep);
			this.steps.add(rotationStep);
			this.steps.add(this.idStep);
			this.steps.add(resultStep);
			this.centerPass = new Extractor(this.centerTexture, 5, "Extract center");
			this.centerPass.setEnabled(false);
			this.rotationPass = new Extractor(this.rotationTexture, 5, "Rotation finder");
			this.rotationPass.setEnabled(false);
			this.idPass = new Extractor(this.idTexture, 5, "Id finder");
			this.idPass.setEnabled(false);
			this.resultPass = new Extractor(this.resultTexture, 5, "Result combiner");
			this.passes.add(this.centerPass);
			this.passes.add(this.rotationPass);
			this.passes.add(this.idPass);
			this.passes.add(this.resultPass);
			this.passes.add(this.fingerTrackingPass);
			this.calculateCenterPass = new Extractor(this.ringTexture, 2, "Calculate Center");
			this.calculateCenterPass.setEnabled(false);
			this.circleTrackingPass = new Extractor(this.circleTexture, 2, "Circle Tracking");
			this.circleTrackingPass.setEnabled(false);
			this.passes.add(this.calculateCenterPass);
			this.passes.add(this.circleTrackingPass);
			this.passes.add(this.combinedPass);
			// Second call, now that the shaders exist, pushes the tag settings into them.
			recomputeDerived();
			// Must follow creation of fingerShader, fingerFinder and fingerRadiusShader; it
			// dereferences all three.
			updateFingerPass();
			System.out.println("Tracking ready.");
		}
		catch (RuntimeException ex) {
			// Logged and thrown on, so no tracker is left with the fields after the failing call null.
			Logger.getLogger(BullseyeTracker.class.getName()).log(Level.SEVERE, "Error starting BullsEye", ex);
			throw ex;
		}
	}

	/**
	 * Queue a texture for deletion on the next frame. Null is ignored.
	 * @param input			the texture to delete.
	 */
	public final void release(final Texture input)
	{
		// Shares the deleteQueue lock with any other holder of the list; uploadBuffers adds every
		// detached texture through here.
		if (input != null) {
			synchronized (deleteQueue) {
				deleteQueue.add(input);
			}
		}
	}

	/**
	 * Rebuild the internal RenderList
	 */
	public final synchronized void rebuildRenderList()
	{
		// Does nothing unless addTrackable or onChange has marked the list dirty since the last
		// rebuild.
		if (renderListDirty) {
			renderList.clear();
			// Order: the combined step, then the steps of each running camera, then the shared
			// tracking steps. Cameras are taken in HashMap order, which is unspecified.
			renderList.add(combinedStep);
			for (final Camera camera : trackableSteps.keySet()) {
				if (camera.getRunning()) {
					final List stepList = trackableSteps.get(camera);
					// Cameras without a step list are skipped.
					if (stepList != null) {
						renderList.addAll(stepList);
					}
				}
			}
			renderList.addAll(steps);
			renderListDirty = false;
		}
	}

	/**
	 * Function submitting a tag buffer to OpenGL for tracking. If the
	 * configuration has changed, upload necessary buffers before starting,
	 * then initiate the steps, render to buffer and grab the framebuffer.
	 * <p>
	 * @return	the pixels contain the tracking data and can be used for further
	 *			processing.
	 */
	public final synchronized ByteBuffer getTagBuffer()
	{
		// Textures are recreated here, under this object's lock, before the frame that first needs
		// the new target grid.
		if (pipelineDirty) {
			uploadBuffers();
		}
		// Renders the list as last built by rebuildRenderList; it is not rebuilt here.
		glContext.setScene(renderList, passes, deleteQueue);
		synchronized (listeners) {
			final Iterator<TrackerListener> iterator = listeners.iterator();
			// Inactive listeners are dropped here, once per frame; if isActive throws, the trace
			// is printed and the listener stays.
			while (iterator.hasNext()) {
				try {
					final TrackerListener l = iterator.next();
					if (!l.isActive()) {
						iterator.remove();
					}
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

		try {
			final ByteBuffer buffer = resultPass.readBuffer();
			// The result buffer is handed out in little-endian order.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			return buffer;
		}
		catch (RenderException ex) {
			System.out.println("Error tracking tags: " + ex);
		}
		// Null means the read-back failed; callers must check before reading the buffer.
		return null;
	}


	/**
	 * Update calculated values, based on the primary settings, and propagate to shaders
	 * and other objects.
	 */
	private void recomputeDerived()
	{
		// Tag size is the radius divided by rings plus 2.5: the defaults give 56 / 3.5 = 16, and
		// two rings give 56 / 4.5 ≈ 12.44.
		this.tagSize = this.tagRadius / (this.rings + 2.5f);

		// Shaders may still be null when called from the constructor, so each update is guarded.
		if (this.tagShader != null) {
			this.tagShader.setRadius(this.tagRadius);
			this.tagShader.setSize(this.tagSize);
			this.tagShader.setBrightness(this.brightness);
			this.tagShader.setFilter(this.filter);
			this.tagShader.setSensitivity(this.sensitivity);
		}
		if (tagRadiusShader != null) {
			tagRadiusShader.setRadius(tagSize);
		}

		if (fingerFinder != null) {
			fingerFinder.setTagRadius(tagRadius);
			fingerFinder.setTagSize(tagSize);
		}
		if (circleFinder != null) {
			this.circleFinder.setTagRadius(this.tagRadius);
			this.circleFinder.setTagSize(this.tagSize);
		}
	}

	/**
	 * Run the update task of every running camera in parallel on the
	 * fixed thread pool, waiting at most two seconds.
	 */
	public final synchronized void runTrackers()
	{
		// Only running cameras are submitted, and every one is cast to CameraBase to get its
		// update task.
		tasks.clear();
		for (Camera camera : trackables) {
			if (camera.getRunning()) {
				tasks.add(((CameraBase) camera).getUpdateTask());
			}
		}
		try {
			// Blocks the caller, holding this object's lock, until all tasks finish or two seconds
			// pass; unfinished tasks are cancelled.
			executor.invokeAll(tasks, 2, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Logger.getLogger(BullseyeTracker.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Setter for TagRadius property.
	 * @param tagRadius the new TagRadius value
	 */
	public final void setTagRadius(float tagRadius)
	{
		this.tagRadius = tagRadius;
		recomputeDerived();
	}


	/**
	 * Get Combinedpass
	 * @return the Combinedpass
	 */
	public final Extractor getCombinedPass()
	{
		return combinedPass;
	}

	public final void addListener(final TrackerListener listener)
	{
		synchronized (listeners) {
			// Equal listeners are added once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Setter for Sensitivity property.
	 * @param sensitivity the new Sensitivity value
	 */
	public final void setSensitivity(float sensitivity)
	{
		this.sensitivity = sensitivity;
		recomputeDerived();
	}

	/**
	 * Setter for Filter property.
	 * @param filter the new Filter value
	 */
	public final void setFilter(float filter)
	{
		this.filter = filter;
		recomputeDerived();
	}

	/**
	 * Getter for Sensitivity property.
	 * @return the Sensitivity value
	 */
	public final float getSensitivity()
	{
		return sensitivity;
	}

	/**
	 * Getter for Filter property.
	 * @return the Filter value
	 */
	public final float getFilter()
	{
		return filter;
	}

	/**
	 * Setter for Brightness property.
	 * @param brightness the new Brightness value
	 */
	public final void setBrightness(float brightness)
	{
		this.brightness = brightness;
		recomputeDerived();
	}

	/**
	 * Getter for Brightness property.
	 * @return the Brightness value
	 */
	public final float getBrightness()
	{
		return brightness;
	}

	public final TargetGrid getTargetGrid()
	{
		return targetGrid;
	}

	/**
	 * The frame size: the target grid's width by its height in pixels.
	 */
	public final Dimension getResolution()
	{
		return new Dimension(targetGrid.getTargetSpaceWidth(), targetGrid.getPixelHeight());
	}

	public final void setTargetGrid(TargetGrid targetGrid)
	{
		this.targetGrid = targetGrid;
		this.pipelineDirty = true;
	}

	/**
	 * Registers this tracker as the camera's listener so its changes mark the render list dirty.
	 * Its four stages are appended to passes, and its marker step draws into frameTexture.
	 */
	public final void addTrackable(final Camera trackable)
	{
		trackables.add(trackable);
		trackable.setListener(this);
		final List stepList = new ArrayList();
		stepList.add(trackable.getUndistortPipeline());
		stepList.add(trackable.getResultPipeline());
		stepList.add(trackable.getPreviewPipeline());
		final ShaderPass markerStep = new ShaderPass(new MarkerOverlay(), this.frameTexture, new Texture[] { trackable.getSourceTexture(), trackable.getResultTexture() });
		markerStep.setBlendMode(1);
		stepList.add(markerStep);
		trackableSteps.put(trackable, stepList);
		passes.add(trackable.getRawStage());
		passes.add(trackable.getTextureStage());
		passes.add(trackable.getOutputStage());
		passes.add(trackable.getDebugStage());
		// The new camera's steps appear only after the next rebuildRenderList.
		renderListDirty = true;
	}


	/**
	 * Getter for Passes property.
	 * @return the Passes value
	 */
	public final List<Extractor> getPasses()
	{
		return passes;
	}

	/**
	 * Getter for TagRadius property.
	 * @return the TagRadius value
	 */
	public final float getTagRadius()
	{
		return tagRadius;
	}

	/**
	 * Getter for TagsetRadius property.
	 * @return the TagsetRadius value
	 */
	public final int getTagsetRadius()
	{
		return tagsetRadius;
	}

	/**
	 * Getter for TagSet property.
	 * @return the TagSet value
	 */
	public final BullseyeTag getTagSet()
	{
		return tagSet;
	}

	/**
	 * Getter for Rings property.
	 * @return the value of the rings property
	 */
	public final int getRings()
	{
		return rings;
	}

	/**
	 * Getter for SegmentSize property.
	 * @return the value of the segmentSize property
	 */
	public final int getSegmentSize()
	{
		return segmentSize;
	}

	/**
	 * Returns the tag size derived from the tag radius and rings.
	 * @return the TagSize value
	 */
	public final float getTagSize()
	{
		return this.tagSize;
	}


	/**
	 * Get Fingerradius
	 * @return the Fingerradius
	 */
	public final float getFingerRadius()
	{
		return fingerRadius;
	}

	/**
	 * Set Fingerradius
	 * @param fingerRadius		the fingerRadius to set
	 */
	public final void setFingerRadius(float fingerRadius)
	{
		this.fingerRadius = fingerRadius;
		this.updateFingerPass();
	}

	/**
	 * Setter for TagsetRadius property.
	 * @param tagsetRadius the new TagsetRadius value
	 */
	public final void setTagsetRadius(int tagsetRadius)
	{
		this.tagsetRadius = tagsetRadius;
		rebuildTagSet();
	}

	/**
	 * Setter for Rings property.
	 * @param rings the new Rings value
	 */
	public final void setRings(int rings)
	{
		this.rings = rings;
		rebuildTagSet();
	}

	/**
	 * Setter for SegmentSize property.
	 * @param segmentSize the new SegmentSize value
	 */
	public final void setSegmentSize(int segmentSize)
	{
		this.segmentSize = segmentSize;
		rebuildTagSet();
	}

	/**
	 * Serialize default values to an XML document.
	 *
	 * @param xml the XMLWriter to use
	 */
	public final void writeXml(final XmlWriter xml)
	{
		// readXml looks these values up under /bullseye/tracker, so the caller has to wrap this
		// element in a bullseye root.
		xml.writeLine("<tracker>");
		xml.indent();

		xml.writeLine("<tagset radius=\"" + tagsetRadius + "\" rings=\"" + rings + "\" segmentSize=\"" + segmentSize + "\" />");
		xml.writeLine("<tag enabled=\"" + tagEnabled + "\" radius=\"" + tagRadius + "\"  brightness=\"" + brightness + "\" sensitivity=\"" + sensitivity + "\" filter=\"" + filter + "\" />");
		xml.writeLine("<finger enabled=\"" + fingerEnabled + "\" radius=\"" + fingerRadius + "\"  brightness=\"" + this.fingerBrightness + "\" sensitivity=\"" + fingerSensitivity + "\" filter=\"" + fingerFilter + "\" />");
		targetGrid.writeXml(xml);
		xml.unindent();
		xml.writeLine("</tracker>");
	}

	/**
	 * Deserialize values from an XML document.
	 *
	 * @param xml the XMLReader to use
	 */
	public final void readXml(final XmlReader xml)
	{
		// Each missing attribute keeps the field's current value as its default.
		tagsetRadius = (int) xml.getDouble("/bullseye/tracker/tagset/@radius", tagsetRadius);
		segmentSize = (int) xml.getDouble("/bullseye/tracker/tagset/@segmentSize", segmentSize);
		rings = (int) xml.getDouble("/bullseye/tracker/tagset/@rings", rings);
		tagRadius = (float) xml.getDouble("bullseye/tracker/tag/@radius", tagRadius);
		brightness = (float) xml.getDouble("/bullseye/tracker/tag/@brightness", brightness);
		sensitivity = (float) xml.getDouble("/bullseye/tracker/tag/@sensitivity", sensitivity);
		filter = (float) xml.getDouble("/bullseye/tracker/tag/@filter", filter);
		targetGrid.loadXml(xml);
		// Textures are recreated on the next getTagBuffer, not here.
		this.pipelineDirty = true;
		this.fingerRadius = (float) xml.getDouble("bullseye/tracker/finger/@radius", fingerRadius);
		this.setFingerBrightness((float) xml.getDouble("/bullseye/tracker/finger/@brightness", fingerBrightness));
		this.fingerSensitivity = (float) xml.getDouble("bullseye/tracker/finger/@sensitivity", fingerSensitivity);
		this.fingerFilter = (float) xml.getDouble("bullseye/tracker/finger/@filter", fingerFilter);
		this.fingerEnabled = xml.getBoolean("bullseye/tracker/finger/@enabled", this.fingerEnabled);
		this.tagEnabled = xml.getBoolean("bullseye/tracker/tag/@enabled", this.tagEnabled);
		// The fields above were assigned directly, so the tag set, derived values and finger
		// shaders are refreshed here in one go, then the enabled state is applied.
		rebuildTagSet();
		recomputeDerived();
		updateFingerPass();
		this.setFingerEnabled(fingerEnabled);
		this.setTagEnabled(tagEnabled);
	}

	/**
	 * Recreate the textures for the current target grid. Each replaced
	 * texture is handed to the delete queue before its image is swapped.
	 */
	public final void uploadBuffers()
	{
		RenderTexture img = new RenderTexture(targetGrid.getTargetSpaceWidth(), targetGrid.getPixelHeight());
		img.setWrapMode(GL.GL_CLAMP_TO_EDGE);
		// Each old texture is detached and added to deleteQueue before its image is swapped; every
		// call adds more entries to that list.
		release(this.frameTexture.getTarget());
		this.frameTexture.setTarget(img);
		// Same tile formula as the constructor; centerShader must get the new count to match the
		// resized tile textures.
		int tiles = (int) (Math.ceil(targetGrid.getTargetSpaceWidth() / (double) gridCell) * Math.ceil(targetGrid.getPixelHeight() / (double) gridCell));
		final RenderTexture centerImage = new RenderTexture(tileDepth, tiles);
		centerImage.setInternalFormat(GL.GL_RGBA32F);
		release(this.centerTexture.getTarget());
		this.centerTexture.setTarget(centerImage);
		final RenderTexture rotationImage = new RenderTexture(tileDepth, tiles);
		rotationImage.setInternalFormat(GL.GL_RGBA32F);
		release(this.rotationTexture.getTarget());
		this.rotationTexture.setTarget(rotationImage);
		final RenderTexture idImage = new RenderTexture(tileDepth, tiles);
		idImage.setInternalFormat(GL.GL_RGBA32F);
		release(this.idTexture.getTarget());
		this.idTexture.setTarget(idImage);
		final RenderTexture resultImage = new RenderTexture(tileDepth, tiles);
		resultImage.setInternalFormat(GL.GL_RGBA32F);
		resultImage.setUploadMode(UploadMode.DIRECT);
		release(this.resultTexture.getTarget());
		this.resultTexture.setTarget(resultImage);
		this.centerShader.setTileCount(tiles);
		this.centerStep.setSpacing(this.gridCell);
		final RenderTexture circleImage = new RenderTexture(targetGrid.getTargetSpaceWidth(), targetGrid.getPixelHeight());
		circleImage.setInternalFormat(GL.GL_RGB32F);
		release(this.circleTexture.getTarget());
		this.circleTexture.setTarget(circleImage);
		final RenderTexture ringImage = new RenderTexture(targetGrid.getTargetSpaceWidth(), targetGrid.getPixelHeight());
		ringImage.setInternalFormat(GL.GL_RGBA32F);
		release(this.ringTexture.getTarget());
		this.ringTexture.setTarget(ringImage);
		final RenderTexture fingerImage = new RenderTexture(targetGrid.getTargetSpaceWidth(), targetGrid.getPixelHeight());
		fingerImage.setInternalFormat(GL.GL_RGBA32F);
		release(this.fingerTexture.getTarget());
		this.fingerTexture.setTarget(fingerImage);

		// Each camera rebuilds its lookup texture for the new target grid after every texture has
		// been replaced.
		for (Camera trackable : trackables) {
			trackable.setupPipeline();
		}
		// Cleared only after every texture is rebuilt, so a failure part-way leaves the pipeline
		// marked dirty.
		this.pipelineDirty = false;
	}


	@Override
	public final void onChange()
	{
		renderListDirty = true;
	}

	public final void shutdown()
	{
		// The GL context is disposed first; the camera shutdowns then run in parallel on a fresh
		// pool, with ten seconds allowed in total.
		glContext.destroy();
		final ForkJoinPool pool = new ForkJoinPool();
		final List shutdownTasks = new ArrayList();
		for (final Camera trackable : trackables) {
			shutdownTasks.add(new ShutdownTask(trackable));
		}
		try {
			pool.invokeAll(shutdownTasks, 10, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Logger.getLogger(BullseyeTracker.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Needs fingerShader, fingerFinder and fingerRadiusShader to exist.
	 */
	private void updateFingerPass()
	{
		fingerShader.setBrightness(fingerBrightness);
		fingerShader.setRadius(fingerRadius);
		fingerFinder.setFingerRadius(fingerRadius);
		fingerShader.setSensitivity(fingerSensitivity);
		fingerShader.setFilter(fingerFilter);
		fingerRadiusShader.setRadius(fingerRadius);
	}


	/**
	 * Get Fingersensitivity
	 * @return the Fingersensitivity
	 */
	public final float getFingerSensitivity()
	{
		return fingerSensitivity;
	}

	/**
	 * Set Fingersensitivity
	 * @param fingerSensitivity the fingerSensitivity to set
	 */
	public final void setFingerSensitivity(float fingerSensitivity)
	{
		this.fingerSensitivity = fingerSensitivity;
		updateFingerPass();
	}

	/**
	 * Get Fingerfilter
	 * @return the Fingerfilter
	 */
	public final float getFingerFilter()
	{
		return fingerFilter;
	}

	/**
	 * Set Fingerfilter
	 * @param fingerFilter the fingerFilter to set
	 */
	public final void setFingerFilter(float fingerFilter)
	{
		this.fingerFilter = fingerFilter;
		updateFingerPass();
	}

	/**
	 * The new bit sample points are pushed to circleFinder right away, and the tag size, which
	 * follows the rings, to every shader; circleFinder must already exist.
	 */
	private void rebuildTagSet()
	{
		tagSet = new BullseyeTag(tagsetRadius, rings, segmentSize);
		circleFinder.setSamplePoints(tagSet.getSamplePoints());
		recomputeDerived();
	}


	/**
	 * Get Fingerbrightness
	 * @return the Fingerbrightness
	 */
	public final float getFingerBrightness()
	{
		return fingerBrightness;
	}

	/**
	 * Set Fingerbrightness
	 * @param fingerBrightness the fingerBrightness to set
	 */
	public final void setFingerBrightness(float fingerBrightness)
	{
		this.fingerBrightness = fingerBrightness;
		updateFingerPass();
	}

	/**
	 * Set Fingerenabled
	 */
	public final void setFingerEnabled(boolean fingerEnabled)
	{
		this.fingerEnabled = fingerEnabled;
		applyEnabledState();
	}

	/**
	 * Set Tagenabled
	 */
	public final void setTagEnabled(boolean tagEnabled)
	{
		this.tagEnabled = tagEnabled;
		applyEnabledState();
	}

	public final boolean isFingerEnabled()
	{
		return fingerEnabled;
	}

	public final boolean isTagEnabled()
	{
		return tagEnabled;
	}

	/**
	 * Only the finger steps are switched on and off; the tag steps always run. When both flags are
	 * false the else branch selects ALL.
	 */
	private void applyEnabledState()
	{
		fingerStep.setEnabled(this.fingerEnabled);
		fingerCenterStep.setEnabled(this.fingerEnabled);
		if (tagEnabled && !this.fingerEnabled) {
			this.fingerFinder.setMode(EnabledState.TAG_ONLY);
			this.centerShader.setMode(EnabledState.TAG_ONLY);
		}
		else if (fingerEnabled && !tagEnabled) {
			this.fingerFinder.setMode(EnabledState.FINGER_ONLY);
			this.centerShader.setMode(EnabledState.FINGER_ONLY);
		}
		else {
			this.fingerFinder.setMode(EnabledState.ALL);
			this.centerShader.setMode(EnabledState.ALL);
		}
	}

	public final void onTrackingEvent(Bundle bundle)
	{
		// Delivered under the listeners lock; a listener that throws has its trace printed, and
		// the others still get the event.
		synchronized (listeners) {
			for (TrackerListener l : listeners) {
				try {
					l.onTrackingEvent(bundle);
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}

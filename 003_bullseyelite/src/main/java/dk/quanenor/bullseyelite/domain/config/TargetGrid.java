/*
 * Describes the target layout: a matrix of matrixWidth by matrixHeight points spread across a
 * target space of given width, with spacing and pixel height derived by computeSpacing whenever
 * the sizes change. toFloatBuffer samples a source Grid at each matrix cell into a flat float
 * buffer, and Grid.rebuildIndex sizes its own matrix from these dimensions so the cells line up.
 */
package dk.quanenor.bullseyelite.domain.config;

import java.awt.geom.Point2D;
import java.nio.FloatBuffer;

import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

public final class TargetGrid {
	private int matrixWidth;
	private int matrixHeight;
	private int targetSpaceWidth;
	private int pixelHeight;
	private double spacing;

	public TargetGrid(int matrixWidth, int matrixHeight, int targetSpaceWidth) {
		this.matrixWidth = matrixWidth;
		this.matrixHeight = matrixHeight;
		this.targetSpaceWidth = targetSpaceWidth;
		this.computeSpacing();
	}

	/**
	 * Scales the indices by spacing; with spacing 100, (2, 3) maps to (200, 300).
	 */
	public final Point2D.Double pointAt(int x, int y) {
		return new Point2D.Double(this.spacing * x, this.spacing * y);
	}

	public final int getPixelHeight() {
		return pixelHeight;
	}

	public final int getTargetSpaceWidth() {
		return this.targetSpaceWidth;
	}

	public final int getMatrixWidth() {
		return matrixWidth;
	}

	public final int getMatrixHeight() {
		return matrixHeight;
	}

	public final double getAspectRatio() {
		return ((double) this.targetSpaceWidth) / ((double) this.pixelHeight);
	}

	/**
	 * Writes three floats per cell, row by row with x varying fastest: normalized x, normalized y
	 * and 1.0 when the cell has a point, or three zeros when empty. flip readies the buffer for
	 * reading from the start.
	 */
	public final synchronized FloatBuffer toFloatBuffer(Grid sourceGrid) {
		FloatBuffer buff = BufferManager.createFloatBuffer(matrixWidth * matrixHeight * 3);

		for (int y = 0; y < matrixHeight; y++) {
			for (int x = 0; x < matrixWidth; x++) {
				GridPoint p = sourceGrid.getPointAt(x, y);

				if (p != null) {
					buff.put((float) p.getNormalizedX());
					buff.put((float) p.getNormalizedY());
					buff.put(1.0f);
				} else {
					buff.put(0.0f);
					buff.put(0.0f);
					buff.put(0.0f);
				}
			}
		}

		buff.flip();

		return buff;
	}

	public final void writeXml(XmlWriter w) {
		w.writeLine("<target_grid matrixWidth=\"" + matrixWidth + "\" matrixHeight=\"" + matrixHeight + "\" targetSpaceWidth=\""
				+ targetSpaceWidth + "\" />");
	}

	public final void loadXml(XmlReader r) {
		// Values are read as doubles and truncated, keeping the current value when the attribute
		// is absent.
		matrixWidth = (int) r.getDouble("/bullseye/tracker/target_grid/@matrixWidth", matrixWidth);
		matrixHeight = (int) r.getDouble("/bullseye/tracker/target_grid/@matrixHeight", matrixHeight);
		targetSpaceWidth = (int) r.getDouble("/bullseye/tracker/target_grid/@targetSpaceWidth", targetSpaceWidth);

		// Recompute spacing
		this.computeSpacing();
	}

	/**
	 * Divides the width into matrixWidth - 1 gaps: width 1000 with an 11 by 9 matrix gives spacing
	 * 100 and pixelHeight ceil(100 * 8) = 800. The division is in double, so a matrixWidth of 1
	 * raises no exception.
	 */
	private void computeSpacing() {
		this.pixelHeight = (int) Math.ceil((((double) this.targetSpaceWidth) / ((double) (matrixWidth - 1.0d)))
				* (matrixHeight - 1));
		this.spacing = (((double) this.targetSpaceWidth) / ((double) (matrixWidth - 1.0d)));
	}
}

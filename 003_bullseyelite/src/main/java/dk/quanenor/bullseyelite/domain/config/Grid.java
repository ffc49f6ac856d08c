/*
 * Keeps the source grid: a list of points joined by up, down, left and right links, one start
 * point with its grid coordinates, and a matrix that indexes points by those coordinates. List
 * order is the identity used in XML, where the start and every neighbour are stored as list
 * indices. Each change to links or start coordinates ends with rebuildIndex, which walks the links
 * from the start to give points their coordinates and then files them in a matrix sized by the
 * tracker's target grid. loadXml, initialize and reset each replace the whole point set.
 */
package dk.quanenor.bullseyelite.domain.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

public final class Grid {
	/**
	 * Raw list of GridPoint; its order gives the ids written to and read from XML.
	 */
	private List points;
	private GridPoint start;
	private int startX;
	private int startY;
	/**
	 * Indexed as [gridX][gridY]; rebuildIndex refills it after every change.
	 */
	private GridPoint[][] matrix;

	public Grid() {
		reset();
	}

	public final List<GridPoint> getPoints() {
		return this.points;
	}

	/**
	 * Locks on the list object itself; the point is not in the matrix until rebuildIndex runs.
	 */
	public final void addPoint(GridPoint point) {
		synchronized (this.points) {
			this.points.add(point);
		}
	}

	/**
	 * Each turn moves every link a quarter clockwise: the old up neighbour becomes right, right
	 * becomes down, down becomes left and left becomes up, with the three temporaries keeping old
	 * values as the setters overwrite them. Coordinates are then recomputed from the start, so
	 * with times 1 a point once directly above the start lands to its right.
	 */
	public final void rotateRelations(int times) {
		// note: one rotation clockwise

		for (int i = 0; i < times; i++) {

			for (Iterator iter = this.points.iterator(); iter.hasNext();) {
				GridPoint current = (GridPoint) iter.next();
				GridPoint tmpLeft = current.getLeft();
				GridPoint tmpUp = current.getUp();
				GridPoint tmpRight = current.getRight();

				current.setLeft(current.getDown());
				current.setUp(tmpLeft);
				current.setRight(tmpUp);
				current.setDown(tmpRight);
			}
		}

		rebuildIndex();
	}

	public final void loadXml(XmlReader r, String xpathBase) {
		this.points.clear();

		List gridpoints = r.getNodes(xpathBase + "/source_grid/gridpoint");

		if (gridpoints.size() > 0) {
			for (Iterator iter = gridpoints.iterator(); iter.hasNext();) {
				Node n = (Node) iter.next();

				if (n instanceof Element) {
					GridPoint p = new GridPoint(0, 0, 0, 0);
					p.loadXml((Element) n);
					this.points.add(p);
				}
			}

			// The start id defaults to 0, and the start coordinates keep their current values when
			// the attributes are absent.
			this.start = getPoint(r.getInt(xpathBase + "/source_grid/start_point/@id", 0));
			this.startX = r.getInt(xpathBase + "/source_grid/start_point/@x", this.startX);
			this.startY = r.getInt(xpathBase + "/source_grid/start_point/@y", this.startY);
			
			// Populate relations
			for (Iterator iter = this.points.iterator(); iter.hasNext();) {
				GridPoint p = (GridPoint) iter.next();
				// Runs only after every point is in the list, since neighbour ids may refer to
				// points later in the document.
				p.loadRelations(this);
			}
		} else {
			// An empty or missing grid falls back to the default 2x2 grid.
			reset();
		}

		rebuildIndex();
	}

	public final void writeXml(XmlWriter w) {
		w.writeLine("<source_grid>");
		w.indent();

		// A start that indexOf cannot find is written as id 0.
		int sGridP = indexOf(this.start);

		w.writeLine("<start_point id=\"" + (sGridP == -1 ? 0 : sGridP) + "\" x=\"" + this.startX + "\" y=\"" + this.startY + "\" />");

		for (Iterator iter = this.points.iterator(); iter.hasNext();) {
			GridPoint point = (GridPoint) iter.next();
			point.writeXml(w, this);
		}

		w.unindent();
		w.writeLine("</source_grid>");
	}

	public final void setStart(GridPoint start) {
		this.start = start;
	}

	/**
	 * Picks the point with the smallest squared distance to the normalized centre (0.5, 0.5); the
	 * strict comparison keeps the first of equal candidates, and an empty list yields null.
	 */
	public final GridPoint findCenterPoint() {
		GridPoint c = null;
		double dist = Double.MAX_VALUE;

		for (Iterator iter = this.points.iterator(); iter.hasNext();) {
			GridPoint current = (GridPoint) iter.next();

			double currentDist = Math.pow(current.getNormalizedX() - 0.5d, 2) + Math.pow(current.getNormalizedY() - 0.5d, 2);

			if (currentDist < dist) {
				dist = currentDist;
				c = current;
			}
		}

		return c;
	}

	/**
	 * Needs a non-null start. Coordinates are zeroed and visited flags cleared so the walk from
	 * the start expands each linked point once; points the walk cannot reach keep (0, 0) and are
	 * filed in that cell.
	 */
	public final void rebuildIndex() {
		for (Iterator iter = this.points.iterator(); iter.hasNext();) {
			GridPoint current = (GridPoint) iter.next();
			current.clearVisited();
			current.setGridPosition(0, 0);
		}

		this.start.setGridPosition(this.startX, this.startY);
		this.start.propagatePositions();

		// The matrix takes the size of the target grid, not of the source grid.
		this.matrix = new GridPoint[TrackingCore.getInstance().getTracker().getTargetGrid().getMatrixWidth()][TrackingCore.getInstance().getTracker().getTargetGrid().getMatrixHeight()];

		for (Iterator iter = this.points.iterator(); iter.hasNext();) {
			GridPoint p = (GridPoint) iter.next();

			try {
				// A later point with the same coordinates replaces an earlier one in the cell.
				this.matrix[p.getGridX()][p.getGridY()] = p;
			} catch (ArrayIndexOutOfBoundsException aexc) {
				// points outside the target matrix are left out of the index
			}
		}
	}

	/**
	 * Moves every point by the same offset, since positions are relative to the start:
	 * shiftStart(1, 0) with the start at (0, 0) moves its right neighbour from (1, 0) to (2, 0).
	 * Points pushed past the matrix edge drop out of the index.
	 */
	public final void shiftStart(int x, int y) {
		this.startX += x;
		this.startY += y;

		rebuildIndex();
	}

	public final int indexOf(GridPoint point) {
		return this.points.indexOf(point);
	}

	public final GridPoint getPoint(int index) {
		return (GridPoint) this.points.get(index);
	}

	/**
	 * Null for cells that are empty or outside the matrix.
	 */
	public final GridPoint getPointAt(int x, int y) {
		try {
			return this.matrix[x][y];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * Spaces points by the greatest common divisor of the video size so both edges are hit
	 * exactly: 640x480 gives 160, so 5 columns by 4 rows at pixels 0 to 640 and 0 to 480. The top
	 * row is built first, then the left column, so each inner point can link to already built
	 * points left of and above it.
	 */
	public final void initialize(Camera cam) {
		int w = cam.getVideoMode().getWidth();
		int h = cam.getVideoMode().getHeight();

		int mCommon = gcd(w, h);
		int ySize = (h / mCommon);
		int xSize = (w / mCommon);

		this.points = new ArrayList();
		this.start = null;
		this.startX = 0;
		this.startY = 0;
		// Used only to find neighbours while building; rebuildIndex replaces it.
		this.matrix = new GridPoint[xSize + 1][ySize + 1];

		for (int x = 0; x <= xSize; x++) {
			GridPoint p = new GridPoint(mCommon * x, 0, w, h);
			p.setGridPosition(x, 0);
			this.matrix[x][0] = p;
			this.points.add(p);

			if (x == 0) {
				this.start = p;
			} else {
				this.matrix[x - 1][0].setRight(p);
				p.setLeft(this.matrix[x - 1][0]);
			}
		}

		for (int y = 1; y <= ySize; y++) {
			GridPoint p = new GridPoint(0, mCommon * y, w, h);
			p.setGridPosition(0, y);
			this.matrix[0][y] = p;
			this.points.add(p);
			this.matrix[0][y - 1].setDown(p);
			p.setUp(this.matrix[0][y - 1]);
		}

		for (int x = 1; x <= xSize; x++) {
			for (int y = 1; y <= ySize; y++) {
				GridPoint p = new GridPoint(mCommon * x, mCommon * y, w, h);
				p.setGridPosition(x, y);
				this.matrix[x][y] = p;
				this.points.add(p);

				p.setLeft(this.matrix[x - 1][y]);
				this.matrix[x - 1][y].setRight(p);

				p.setUp(this.matrix[x][y - 1]);
				this.matrix[x][y - 1].setDown(p);
			}
		}

		rebuildIndex();
	}

	/**
	 * Euclid's algorithm: gcd(640, 480) calls gcd(480, 160), then gcd(160, 0), returning 160.
	 */
	private int gcd(int p, int q) {
		if (q == 0) {
			return p;
		}

		return gcd(q, p % q);
	}

	/**
	 * Builds a 2x2 grid with frame size 1, so pixel values are already normalized and sit 0.1 in
	 * from each edge; the top left point is the start at (0, 0).
	 */
	public final void reset() {
		this.points = new ArrayList();
		this.start = null;
		this.startX = 0;
		this.startY = 0;
		this.matrix = new GridPoint[1][1];

		float padding = 0.1f;

		GridPoint tl = new GridPoint(padding, padding, 1, 1);
		GridPoint tr = new GridPoint(1 - padding, padding, 1, 1);
		GridPoint bl = new GridPoint(padding, 1 - padding, 1, 1);
		GridPoint br = new GridPoint(1 - padding, 1 - padding, 1, 1);

		tl.setGridPosition(0, 0);
		tr.setGridPosition(1, 0);
		bl.setGridPosition(0, 1);
		br.setGridPosition(1, 1);

		tl.setRight(tr);
		tr.setLeft(tl);
		bl.setRight(br);
		br.setLeft(bl);

		tl.setDown(bl);
		tr.setDown(br);

		bl.setUp(tl);
		br.setUp(tr);

		this.points.add(tl);
		this.points.add(tr);
		this.points.add(bl);
		this.points.add(br);

		this.start = tl;
		
		rebuildIndex();
	}
}

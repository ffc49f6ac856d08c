/*
 * Models one grid point: a pixel position with the frame size used to normalize it, links to up to
 * four neighbours, and grid coordinates given to it by a walk over those links. Loading from XML
 * takes two steps: loadXml stores neighbour ids, then loadRelations turns them into links once the
 * owning Grid holds every point. propagatePositions uses the visited flag, which Grid.rebuildIndex
 * clears before each walk. Equality looks only at the pixel position, and that also governs list
 * lookups such as Grid.indexOf.
 */
package dk.quanenor.bullseyelite.domain.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import dk.quanenor.xml.XmlWriter;

/**
 * A point of the source grid, linked to its four neighbours.
 */
public final class GridPoint {
	/**
	 * Pixel coordinates within a frame of width by height.
	 */
	private double pixelX;
	private double pixelY;

	private int width;
	private int height;

	private GridPoint up;
	private GridPoint down;
	private GridPoint left;
	private GridPoint right;

	/**
	 * Neighbour list indices read from XML, -1 meaning no neighbour; only loadRelations uses them.
	 */
	private int upId;
	private int downId;
	private int leftId;
	private int rightId;

	private int gridX;
	private int gridY;
	/**
	 * Read and written only through its accessors; no logic in this class uses it.
	 */
	private boolean marked;
	/**
	 * Set during propagatePositions so each point is expanded once per walk.
	 */
	private boolean visited = false;

	public GridPoint(double pixelX, double pixelY, int width, int height) {
		this.width = width;
		this.height = height;

		this.pixelX = pixelX;
		this.pixelY = pixelY;

		this.gridX = 0;
		this.gridY = 0;

		this.up = null;
		this.down = null;
		this.left = null;
		this.right = null;
	}

	/**
	 * Removes all outgoing relations
	 */
	public final void clearRelations() {
		this.up = null;
		this.down = null;
		this.left = null;
		this.right = null;

		// Grid coordinates are reset too, so the point needs a new walk to be placed again.
		this.gridX = 0;
		this.gridY = 0;
	}

	/**
	 * Double division, so a width of 0 gives infinity or NaN rather than an exception; pixel 160
	 * in a 640 wide frame gives 0.25.
	 */
	public final double getNormalizedX() {
		return pixelX / width;
	}

	public final double getNormalizedY() {
		return pixelY / height;
	}

	public final void writeXml(XmlWriter w, Grid grid) {
		// Neighbours are written as indices in the grid's list; a null neighbour gives -1 when the
		// list holds no null entry, which loadXml reads back as no link.
		w.writeLine("<gridpoint xPixelPos=\"" + pixelX + "\" yPixelPos=\"" + pixelY + "\" width=\"" + width + "\" height=\"" + height + "\">");
		w.indent();
		w.writeLine("<uppoint id=\"" + grid.indexOf(up) + "\" />");
		w.writeLine("<downpoint id=\"" + grid.indexOf(down) + "\" />");
		w.writeLine("<leftpoint id=\"" + grid.indexOf(left) + "\" />");
		w.writeLine("<rightpoint id=\"" + grid.indexOf(right) + "\" />");
		w.unindent();
		w.writeLine("</gridpoint>");
	}

	/**
	 * Links are cleared and ids set to -1 before parsing, so when an attribute or child is missing
	 * or malformed the exception is caught and printed, the remaining ids stay -1, and fields
	 * parsed before the failure keep their new values.
	 */
	public final void loadXml(Element gridPointNode) {
		try {
			// Remove all existing relations
			up = null;
			down = null;
			left = null;
			right = null;

			upId = -1;
			downId = -1;
			leftId = -1;
			rightId = -1;

			pixelX = Double.parseDouble(gridPointNode.getAttribute("xPixelPos"));
			pixelY = Double.parseDouble(gridPointNode.getAttribute("yPixelPos"));
			width = Integer.parseInt(gridPointNode.getAttribute("width"));
			height = Integer.parseInt(gridPointNode.getAttribute("height"));

			// item(0) is null when the child element is absent, and the resulting exception lands
			// in the catch below.
			upId = Integer.parseInt(((Element) gridPointNode.getElementsByTagName("uppoint").item(0)).getAttribute("id"));
			downId = Integer.parseInt(((Element) gridPointNode.getElementsByTagName("downpoint").item(0)).getAttribute("id"));
			leftId = Integer.parseInt(((Element) gridPointNode.getElementsByTagName("leftpoint").item(0)).getAttribute("id"));
			rightId = Integer.parseInt(((Element) gridPointNode.getElementsByTagName("rightpoint").item(0)).getAttribute("id"));
		} catch (Throwable t) {
			System.out.println("Unable to load GridPoint: " + t);
		}
	}

	/**
	 * Must follow loadXml for every point of the grid, because ids index the grid's list; links
	 * are set in the order up, down, left, right, and an id out of range stops the rest and is
	 * only printed.
	 */
	public final void loadRelations(Grid grid) {
		try {
			if (upId != -1) {
				up = grid.getPoint(upId);
			}

			if (downId != -1) {
				down = grid.getPoint(downId);
			}

			if (leftId != -1) {
				left = grid.getPoint(leftId);
			}

			if (rightId != -1) {
				right = grid.getPoint(rightId);
			}
		} catch (Throwable t) {
			System.out.println("Unable to load GridPoint relations: " + t);
		}
	}

	public final GridPoint getNeighbour(Direction dir) {
		switch (dir) {
		case UP:
			return this.up;
		case DOWN:
			return this.down;
		case LEFT:
			return this.left;
		case RIGHT:
			return this.right;
		}

		return null;
	}

	/**
	 * Returns a new list in the order up, down, left, right, skipping missing links; it may be
	 * empty.
	 */
	public final List<GridPoint> getNeighbours() {
		List l = new ArrayList();

		if (this.up != null) {
			l.add(this.up);
		}

		if (this.down != null) {
			l.add(this.down);
		}

		if (this.left != null) {
			l.add(this.left);
		}

		if (this.right != null) {
			l.add(this.right);
		}

		return l;
	}

	public final GridPoint getUp() {
		return up;
	}

	public final void setUp(GridPoint up) {
		this.up = up;
	}

	public final GridPoint getDown() {
		return down;
	}

	public final void setDown(GridPoint down) {
		this.down = down;
	}

	public final GridPoint getLeft() {
		return left;
	}

	public final void setLeft(GridPoint left) {
		this.left = left;
	}

	public final GridPoint getRight() {
		return right;
	}

	public final void setRight(GridPoint right) {
		this.right = right;
	}

	public final void setNeighbour(GridPoint p, Direction dir) {
		switch (dir) {
		case UP:
			this.up = p;
			break;
		case DOWN:
			this.down = p;
			break;
		case LEFT:
			this.left = p;
			break;
		case RIGHT:
			this.right = p;
			break;
		}
	}

	public final int getGridX() {
		return gridX;
	}

	public final int getGridY() {
		return gridY;
	}

	public final void clearVisited() {
		this.visited = false;
	}

	/**
	 * Walks along the row to the right in a loop and recurses into up, down and left neighbours,
	 * each time giving the neighbour coordinates one step from the current point: from (2, 3) the
	 * up neighbour gets (2, 2) and the right one (3, 3). A visited neighbour still has its
	 * coordinates set but is not expanded again, and the loop ends at a visited point or at a
	 * missing right link.
	 */
	public final void propagatePositions() {
		GridPoint c = this;

		while (!c.visited) {
			c.visited = true;

			if (c.up != null) {
				c.up.setGridPosition(c.gridX, c.gridY - 1);
				c.up.propagatePositions();
			}

			if (c.down != null) {
				c.down.setGridPosition(c.gridX, c.gridY + 1);
				c.down.propagatePositions();
			}

			if (c.left != null) {
				c.left.setGridPosition(c.gridX - 1, c.gridY);
				c.left.propagatePositions();
			}

			if (c.right == null) {
				break;
			} else {
				c.right.setGridPosition(c.gridX + 1, c.gridY);
				c = c.right;
			}
		}
	}

	public final void setGridPosition(int x, int y) {
		this.gridX = x;
		this.gridY = y;
	}

	@Override
	public final String toString() {
		return getNormalizedX() + "; " + getNormalizedY();
	}

	/**
	 * Euclidean distance in pixels, ignoring each point's frame size.
	 */
	public final double distanceTo(GridPoint other) {
		return Math.sqrt(Math.pow(this.pixelX - other.pixelX, 2) + Math.pow(this.pixelY - other.pixelY, 2));
	}

	/**
	 * Compares only pixel positions by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ;
	 * links, frame size and grid coordinates do not count.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final GridPoint other = (GridPoint) obj;
		if (Double.doubleToLongBits(this.pixelX) != Double.doubleToLongBits(other.pixelX)) {
			return false;
		}
		if (Double.doubleToLongBits(this.pixelY) != Double.doubleToLongBits(other.pixelY)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = 7;
		hash = 71 * hash + (int) (Double.doubleToLongBits(this.pixelX) ^ (Double.doubleToLongBits(this.pixelX) >>> 32));
		hash = 71 * hash + (int) (Double.doubleToLongBits(this.pixelY) ^ (Double.doubleToLongBits(this.pixelY) >>> 32));
		return hash;
	}

	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean marked) {
		this.marked = marked;
	}

	public final double getPixelX() {
		return pixelX;
	}

	public final double getPixelY() {
		return pixelY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * The factor is a fraction of the frame: factor 0.25 with width 640 sets pixelX to 160.
	 */
	public final void setScaledX(double factor) {
		this.pixelX = factor * width;
	}

	public final void setScaledY(double factor) {
		this.pixelY = factor * height;
	}
}

/*
 * Gathers points under an index, keeping a count and a bounding rectangle that grows as points are
 * added. The rectangle's centre serves as the cluster position. Clusters can be merged, and
 * equality and hashing depend on the index alone.
 */
package dk.quanenor.bullseyelite.domain.config;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public final class PointCluster
{

    private int index;
    private Rectangle2D bounds;
    private int count;

    public PointCluster(int index)
    {
        this.index = index;
        count = 0;
        bounds = null;
    }

    private void addPoint(Point2D p)
    {
        addPoint(p.getX(), p.getY());
    }

    public void addPoint(double x, double y)
    {
        // The first point creates a zero-size rectangle at that point, so one point gives bounds
        // of width and height 0.
        if (bounds == null)
        {
            this.bounds = new Rectangle2D.Double(x, y, 0, 0);
        }
        this.bounds.add(x, y);
        count++;
    }

    public void merge(PointCluster other)
    {
        this.count += other.count;
        // Both clusters must already hold a point, since null bounds would throw. The other
        // cluster is left unchanged.
        this.bounds = bounds.createUnion(other.bounds);
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof PointCluster)
        {
            PointCluster pc = (PointCluster) obj;
            return pc.index == this.index;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // For example, index 3 gives 118.
        return 115 + this.index;
    }

    public int getIndex()
    {
        return index;
    }

    public double getCenterX()
    {
        // Needs at least one added point, because bounds is null until then.
        return bounds.getCenterX();
    }

    public double getCenterY()
    {
        return bounds.getCenterY();
    }

    @Override
    public String toString()
    {
        return bounds.toString() + " - " + bounds.getCenterX() + "," + bounds.getCenterY();
    }


    /**
     * Adds two points just outside the current bounds: one below the
     * centre and one to the right of it.
     */
    public void addBorderPoints()
    {    
        // Both points are computed before either is added. For example, bounds (0,0,10,4) give
        // (5,5) and (11,2), which grow the bounds to 11 by 5 and add 2 to count.
        Point2D.Double down = new Point2D.Double(this.getCenterX(), this.bounds.getMaxY() + 1);
        Point2D.Double right = new Point2D.Double(this.bounds.getMaxX() + 1, this.getCenterY());
        addPoint(down);
        addPoint(right);
    }
}

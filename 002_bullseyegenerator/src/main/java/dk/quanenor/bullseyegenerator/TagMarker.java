/*
 * Holds one tag's center, angle, ID and radius, with the center and radius in units relative to
 * image size. draw scales these to pixels and overlays a center cross, a circle on the tag's
 * rings, and an angle line labelled in degrees and with the ID. Equality and hashing use only the
 * ID, so markers at different positions with the same ID count as one.
 */
package dk.quanenor.bullseyegenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public final class TagMarker {
	
	private final Point2D.Double center;
	private final double angle,radius;
	private final int id;
	private final BullseyeTag generator;
	
	public TagMarker(Point2D.Double center, double angle, int id,double radius, BullseyeTag generator)
	{
		this.center = center;
		this.angle = angle;
		this.id = id;
		this.radius = radius;
		this.generator = generator;
		}
	
	public final void draw(Graphics2D g, int imageWidth,int imageHeight)
	{
		// The y axis is flipped, so a center of (0.25, 0.25) on a 400x300 image lands at pixel
		// (100, 225).
		double cx = center.x*imageWidth;
		double cy = (1-center.y)*imageHeight;
		
		// draw center cross
		g.setColor(Color.RED);
		g.draw(new Line2D.Double(cx-1,cy-1,cx+1,cy+1));
		g.draw(new Line2D.Double(cx+1,cy-1,cx-1,cy+1));
		
		//draw ring with used tags
		double ringSpacing = radius*((double) generator.getRingSpacing()/generator.getRadius());
		
		g.setColor(new Color(0.3f,1.0f,0.6f));
		// This is the last ring's index minus half a spacing, scaled to pixels by image width.
		double tagRadius = ringSpacing*(generator.getLastRing()-0.5)*imageWidth;
		g.draw(new Ellipse2D.Double(cx-tagRadius,cy-tagRadius,tagRadius*2,tagRadius*2));
		
		// calculate angle tangent
		Point2D.Double angleTanPoint = new Point2D.Double(cx+tagRadius*Math.cos(-angle), cy+tagRadius*Math.sin(-angle));
		
		// draw angle tangent
		g.setColor(Color.BLUE);
			// The angle point uses a negated angle because image y grows downward, so positive
			// angles turn counterclockwise on screen.
			g.draw(new Line2D.Double(angleTanPoint.x-1, angleTanPoint.y-1,angleTanPoint.x+1,angleTanPoint.y+1));
			g.draw(new Line2D.Double(angleTanPoint.x+1, angleTanPoint.y-1,angleTanPoint.x-1,angleTanPoint.y+1));
	
		g.draw(new Line2D.Double(cx,cy,angleTanPoint.x,angleTanPoint.y));
	
		g.setColor(Color.ORANGE);
		g.drawString(""+String.format("%.2f", Math.toDegrees(angle)), (float)angleTanPoint.x+10,(float)angleTanPoint.y+10);
	
		// draw id
		g.setColor(Color.PINK);
		g.drawString(""+id, (float)cx+10,(float)cy+10);
	
		g.setColor(Color.MAGENTA);
		
	}
	
	public final double getAngleDegrees()
	{
		return Math.toDegrees(this.angle);
	}
	
	public final Point2D.Double getCenter()
	{
		return this.center;
	}
	
	public final int getId()
	{
		return this.id;
	}
	
	public final String toString()
	{
		return ""+id;
	}

	@Override
	public final boolean equals(Object o) {
		if(o instanceof TagMarker)
		{
			TagMarker other = (TagMarker) o;
			
			if(other.id == id) return true;
		}
		return false;
	}
	
	@Override
	public final int hashCode()
	{
		// Only the ID feeds the hash, matching equals. ID 5 gives 29*3+5 = 92.
		int hash = 3;
		hash = 29 * hash + id;
		return hash;
	}

}

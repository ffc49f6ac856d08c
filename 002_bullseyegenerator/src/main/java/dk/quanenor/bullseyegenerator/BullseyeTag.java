package dk.quanenor.bullseyegenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Rings 0 and 1 are single-segment centre rings. Rings 2 to ringCount-3 carry the code bits,
 * ringCount-2 is one reference segment, and ringCount-1 is an outer ring of 36 segments.
 */
public final class BullseyeTag {
    private final String tagId;    // "BullsEye-" + radius + "-" + ringDepth
    // + "-" + chunkLength
    
    private final int radius; // in pixels
    
    private final float ringSpacing; // in pixels, distance between rings
    
    private final int ringCount; // number of circles including outer boundary
    
    private final int[] segmentCounts; // number of segments along each circle
    
    private int bitLength; // number of code segments in total
    
    
    /**
     * Constructs a bullseye tag type.
     * 
     * @param radius    in pixels
     * @param ringDepth number of code rings
     * @param chunkLength  in pixels, meausre of desired length of segments
     */
    public BullseyeTag(int radius, int ringDepth, int chunkLength) {
        this.tagId = "BullsEye"
                + "-"
                + radius
                + "-"
                + ringDepth
                + "-"
                + chunkLength;
        
        // store radius
        this.radius = radius;
        
        // determine appropriate circle count and ring spacing
        ringCount = 4 + 1*ringDepth;
        segmentCounts = new int[ringCount];
        // radius lands on the outer edge of the reference ring, (ringCount-1.5)*ringSpacing, and
        // the outer ring extends to radius + ringSpacing. For example, radius 90 and ringDepth 2
        // give ringCount 6 and spacing 20.
        ringSpacing = radius / (ringCount - 1.5f);
        
        // determine segment counts
        bitLength = 0;
        // With spacing 20 and chunkLength 30, ring 2 (251 px around) gets 8 segments and ring 3
        // (377 px) gets 12, so bitLength is 20.
        for (int i=2; i<ringCount-2; i++) {
            // compute arc length on i'th ring
            double length = 2f * ringSpacing * i * Math.PI;
            // number of segments is the arc length divided by the desired chunkLength
            segmentCounts[i] = (int) Math.floor(length / chunkLength);
            bitLength += segmentCounts[i];
        }
        
        // set footprint segment counts
        segmentCounts[0] = 1;
        segmentCounts[1] = 1;
        
        segmentCounts[ringCount - 2] = 1; // single reference segment
        segmentCounts[ringCount - 1] = 36; // outer ring segment count
    }
    
    /**
     * Returns the total capacity (number of unique codes) of the tag type.
     * @return 
     */
    public final int capacity() {
        // For bitLength 31 or more, the cast to int clamps to Integer.MAX_VALUE.
        return (int) Math.pow(2, bitLength);
    }
    
    /**
     * In pixels.
     * @return 
     */
    public final int getRadius() { return radius; }
    
    /**
     * Index of the outermost ring.
     * @return 
     */
    public final int getLastRing() { return ringCount - 1; }
    
    /**
     * 
     * 
     * @param id
     * @param angleRadians  rotation of image
     * @return 
     */
    public final BufferedImage renderTag(int id, double angleRadians) {
        
        // Sized to the outer ring's outer edge, radius + ringSpacing. Radius 90 and spacing 20
        // give 220 px.
        BufferedImage tag = new BufferedImage((radius+(int) Math.ceil(ringSpacing)) * 2, (radius+(int) Math.ceil(ringSpacing)) * 2, BufferedImage.TYPE_3BYTE_BGR);
        
        int origo = radius + (int) Math.ceil(ringSpacing);
        
        AffineTransform rot = AffineTransform.getRotateInstance(angleRadians, origo, origo);
        
        // Graphics
        Graphics2D g2d = tag.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        
        g2d.transform(rot);
        
        // leading zeros start_code bit pattern
        String paddedId = String.format("%" + this.bitLength
                + "s", Integer.toBinaryString(id)).replaceAll(" ", "0");
        
        // The id is zero-padded to bitLength digits (id 5, bitLength 8: "00000101"). Characters
        // are used one per segment from the outer ring inward, so the length must equal 36 + 1 +
        // bitLength + 2. An id needing more digits shifts every later segment.
        String starter = "0000100000000000000001010000000000001" + paddedId + "01";
        
        int starterIndex = 0;
        
        // Rings are painted outer first as full pie sectors. Each inner ring overpaints the
        // middle, so every ring shows only as an annulus.
        for (int i=ringCount-1; i>=0; i--) {
            for (int j=0; j<segmentCounts[i]; j++) {
                int angle = (int) (j*(360f/segmentCounts[i]));
                // Both ends are truncated by the same formula, so neighbouring arcs meet exactly
                // and sum to 360. For example, 7 segments start at 0, 51, 102.
                int angle1 = (int) ((j+1)*(360f/segmentCounts[i]));
                int arc = angle1 - angle;
                
                if (starter.charAt(starterIndex) == '0')
                    g2d.setColor(Color.BLACK);
                else if (starter.charAt(starterIndex) == '1')
                    g2d.setColor(Color.WHITE);
                else
                    g2d.setColor(Color.RED);
                
                // Outer edge of ring i. The ring stays visible between (i-0.5) and (i+0.5)
                // spacings.
                int r = (int) ((i+0.5)*ringSpacing); // radius
                
                g2d.fillArc(origo-r, origo-r, r<<1, r<<1, angle, arc);
                
                starterIndex++;
            }
        }
        
        return tag;
    }
    
    public final float getRingSpacing() {
        return ringSpacing;
    }

    /**
     * 
     * @return list of points describing the center of each bit in the code,
     * relative to the size of the radius, from outer most ring to inner rings
     * making up the code. Angles are in radians, first axis is only cardinal 
     * direction.
     */
    public final List getSamplePoints() {
        List samplePoints = new ArrayList();
        
        // Uses the same code rings in the same outer-to-inner order as renderTag, so the k-th
        // point matches the k-th character of the padded id.
        for (int i=ringCount-3; i>=2; i--) {
            for (int j=0; j<segmentCounts[i]; j++) {
                double angle = j*(360f/segmentCounts[i]);
                double angle1 = (j+1)*(360f/segmentCounts[i]);
                double arc = angle1 - angle;
                
                double ringRadius  = i*ringSpacing; // radius
                
                double sampleAngle = Math.toRadians(angle+(arc/2d));
                
                // y is the ring centre over radius. Ring 3 with spacing 20 and radius 90 gives
                // 0.667.
                samplePoints.add(new Point2D.Double(sampleAngle, ringRadius / (float)radius));
            }
        }
        
        return samplePoints;
    }
    
    
    public final String getTagId() { return tagId; }
}

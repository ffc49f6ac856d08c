package dk.quanenor.bullseyelite.domain.config;

import dk.quanenor.bullseyelite.domain.Sink;
import dk.quanenor.bullseyelite.domain.Updatable;

import dk.quanenor.math.Vector2D;

import edu.wlu.cs.levy.CG.KDTree;
import edu.wlu.cs.levy.CG.KeyDuplicateException;
import edu.wlu.cs.levy.CG.KeySizeException;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds dark blobs in an image as grid points, links them into a four-way grid and fills in points
 * that are missing. A running detection can be stopped through update().
 */
public class GridDetector implements Updatable {
    
	private volatile boolean cancelled;

    // Requests that any running detection stops
    @Override
    public final boolean update() {
		// Sets the flag that the row loop in findGridPoints and the layer loop in linkNeighbours
		// check. Always returns true.
		return this.cancelled = true;
    }
    
    /**
     * startingPoint is normalized, because it is scaled by the image size. The dark/light
     * threshold comes only from the pixels around it. Returns an empty list if cancelled during
     * the row scan.
     */
    public final List findGridPoints( BufferedImage image, Sink progress, float progressFrom, float progressTo, Point2D startingPoint ) {
    	this.cancelled = false;
    	
    	int max = 0,min=Integer.MAX_VALUE;
    	
    	double startingX = startingPoint.getX() * image.getWidth();
    	double startingY = startingPoint.getY() * image.getHeight();
    	
    	System.out.println( image.getWidth() + "x" + image.getHeight() );
    	System.out.println( startingX + ", " + startingY );
    	
    	// Window of up to 50x50 pixels, clipped to the image. A start of (0.5, 0.5) on a 640x480
    	// image gives x 295..344 and y 215..264.
    	for( int y=(int)Math.max( 0, startingY-25 ); y < Math.min( image.getHeight(), startingY+25 ); y++ ) {
    		for( int x=(int)Math.max( 0, startingX-25 ); x < Math.min( image.getWidth(), startingX+25 ); x++ ) {
    			int color = image.getRGB( x, y );
    			
    			int r = (color >> 16) & 0xFF;
    			int g = (color >> 8) & 0xFF;
    			int b = (color) & 0xFF;
    			
    	    	if( (r < min) || (g < min) || (b < min) ) 
    	    		min = Math.min( r, Math.min( g, b ) );
    	    	
    			if( (r > max) || (g > max) || (b > max) )
    				max = Math.max( r, Math.max( g, b ) );
    		}
    	}
    	
    	
    	System.out.println( min+"" );
    	System.out.println( max+"" );
    	
    	// Midpoint of the extremes, e.g. min 20 and max 220 give 120. A pixel counts as dark only
    	// if all three channels are below it.
    	int treshold = (int)(((float)(min+max))/2f);
    	
    	Map<Integer, PointCluster> clusters = new HashMap<Integer, PointCluster>();
    	
    	// Holds a map of indices of clusters from the last row
    	int[] lastRow = new int[image.getWidth()];
    	// -1 means no dark cluster above this column.
    	for( int i=0; i < lastRow.length; i++ )
    		lastRow[i] = -1;
    	
    	int clusterIndex = 0;
    	// Single-pass connected labelling. The left neighbour is joined through lastCluster and
    	// the upper neighbour through lastRow[x], so diagonal-only contact does not join clusters.
    	for( int y=0; y < image.getHeight(); y++ ) {
    		if( this.cancelled ) return new ArrayList();

    		// Cluster which the last processed pixel belongs to
    		PointCluster lastCluster = null;
    		
    		for( int x=0; x < image.getWidth(); x++ ) {
    			
    			// Get RGB for pixel
    			int color = image.getRGB( x, y );
    			
    			// Extract RBG components
    			int r = (color >> 16) & 0xFF;
    			int g = (color >> 8) & 0xFF;
    			int b = (color) & 0xFF;
    			
    			if( r < treshold && g < treshold && b < treshold ) {
    				// If the current pixel is the continuation of an existing cluster, use the last cluster
    				if( lastCluster != null ) {
    					lastCluster.addPoint( x, y );

    					// If the last cluster isn't the same as the last row's, they connect
    					if( lastRow[x] != -1 && (lastRow[x] != lastCluster.getIndex()) ) {
    						PointCluster upper = clusters.get( lastRow[x] );
    						
    						// If the upper cluster is the older, we let it be and clear the last cluster
    						if( upper.getIndex() < lastCluster.getIndex() ) {
    							upper.merge( lastCluster );
    							
    							// Update the clusters and row maps
    							clusters.remove( lastCluster.getIndex() );
    							// Entries before x already hold this row's labels and are
    							// remapped. Entries from x on still hold the previous row's
    							// labels.
    							for( int i=0; i < x; i++ ) {
    								if( lastRow[i] == lastCluster.getIndex() ) lastRow[i] = upper.getIndex();
    							}
    							lastCluster = upper;
    						}
    						// ..else we clear the upper cluster and switch to the older one
    						else {
    							lastCluster.merge( upper );
    							
    							// Update the clusters and row maps
    							clusters.remove( upper.getIndex() );
    	    					// The older current cluster absorbs upper, which may appear
    	    					// anywhere in lastRow, so the whole row is remapped.
    	    					for( int i=0; i < image.getWidth(); i++ ) {
    								if( lastRow[i] == upper.getIndex() ) lastRow[i] = lastCluster.getIndex();
    	    					}
    						}
    					}
    				}
    				// There is no current cluster. If the last row is -1, we create a new cluster
    				else if( lastRow[x]  == -1 ) {
						lastCluster = new PointCluster( clusterIndex );
						lastCluster.addPoint( x, y );
						clusters.put( clusterIndex, lastCluster );
						clusterIndex++;
    				}
    				// Last row wasn't -1, so there is a cluster from before - use that
    				else {
    					lastCluster = clusters.get( lastRow[x] );
    					lastCluster.addPoint( x, y );
    				}
    			}
    			else lastCluster = null;

    			// Update the last row map
				if( lastCluster != null ) lastRow[x] = lastCluster.getIndex();
				else lastRow[x] = -1;
    		}
    		
    		// Maps the scan onto roughly 0.02..0.092. Halfway down, 0.5 * 0.072 + 0.02 = 0.056.
    		if( progress != null )
        		progress.onValue( ((float)y / (float)image.getHeight()) * 0.9f * 0.08f + 0.02f );
    	}

    	// Tell each cluster that we are done
    	for( PointCluster p : clusters.values() )
    		p.addBorderPoints();
    	
    	System.out.println( "Found " + clusters.size() + " blobs!");
    	
    	int removedSize = 0, 
			removedOutside = 0;
    	
    	List<GridPoint> points = new ArrayList<GridPoint>();

    	P: for( PointCluster p : clusters.values() ) {
    		// Keeps only clusters of 6 to 149 pixels.
    		if( p.getCount() <= 5 || p.getCount() >= 150 ) {
    			removedSize++;
    			continue;
    		}
    		
    		// Sample the color around this point - if all samples fall outside the image, ignore it
    		int aroundColor = 0;
    		
    		// Radius of a disc with the blob's area. 100 pixels give r ≈ 5.64.
    		double radius = Math.sqrt( (double)p.getCount() / Math.PI );
    		
    		try { 
    			// Samples the background at 2r diagonally from the centre, trying the four corners
    			// in turn. BufferedImage.getRGB throws ArrayIndexOutOfBoundsException off the
    			// image, so a blob with all four corners outside is dropped.
    			aroundColor = image.getRGB( (int)Math.round(p.getCenterX() - radius * 2.0), (int)Math.round(p.getCenterY() - radius * 2.0) ); 
    		}
    		catch( ArrayIndexOutOfBoundsException e ) {
    			try { aroundColor = image.getRGB( (int)Math.round(p.getCenterX() + radius * 2.0), (int)Math.round(p.getCenterY() - radius * 2.0) ); }
    			catch( ArrayIndexOutOfBoundsException e2 ) {
    				try { aroundColor = image.getRGB( (int)Math.round(p.getCenterX() - radius * 2.0), (int)Math.round(p.getCenterY() + radius * 2.0) ); }
    				catch( ArrayIndexOutOfBoundsException e3 ) {
    					try { aroundColor = image.getRGB( (int)Math.round(p.getCenterX() + radius * 2.0), (int)Math.round(p.getCenterY() + radius * 2.0) ); }
    					catch( ArrayIndexOutOfBoundsException e4 ) { removedOutside++; continue P; }
    				}
    			}
    		}

			// Inverted background. 255 - c - (255 - bg) = bg - c, so each channel's weight is how
			// much darker the pixel is than the background. With bg 200 and pixel 50 that is 150.
			int avgRed = 255 - ((aroundColor >> 16) & 0xFF);
			int avgGreen = 255 - ((aroundColor >> 8) & 0xFF);
			int avgBlue = 255 - ((aroundColor) & 0xFF);
			
	    	double accX = 0,accY = 0, accSum = 0;
    		
    		// Blob weighted calculation
    		for( int y = (int)Math.round(p.getCenterY() - radius * 1.5); y < (int)Math.round(p.getCenterY() + radius * 1.5); y++ ) {
    			for( int x = (int)Math.round(p.getCenterX() - radius * 1.5); x < (int)Math.round(p.getCenterX() + radius * 1.5); x++ ) {
    				if( x >= 0 && x < image.getWidth() && y >= 0 && y < image.getHeight() ) { 
    					int col = image.getRGB( x, y );
    					double dist = Math.max( 255 - ((col >> 16) & 0xFF) - avgRed, 0 ) +
    								  Math.max( 255 - ((col >> 8) & 0xFF) - avgGreen, 0 ) +
    								  Math.max( 255 - ((col) & 0xFF) - avgBlue, 0 );
    					
    					accX += dist * x;
    					accY += dist * y;
    					accSum += dist;
    				}
    				else {
    					removedOutside++; continue P;
    				}
    			}
    		}
    		
    		// Skip points without any weight
    		if( accSum == 0 ) {
    			continue;
    		}
    		
    		// Darkness-weighted centroid in pixels, passed on together with the image size.
    		points.add( new GridPoint( accX / (double)(accSum), accY / (double)accSum, image.getWidth(), image.getHeight() ) );
    	}
    	
		if( progress != null )
    		progress.onValue( 0.1f );

		System.out.println( "Removed blobs because of size: " + removedSize );
    	System.out.println( "Removed blobs because outside: " + removedOutside );
    	System.out.println( "Removed blobs because error: " + 0 );
    	System.out.println( "Gridpoints: " + points.size() );
    	return points;
    }

    
    /**
     * Takes a list of gridpoints and attempts to link them up, based on their positions relative to each other   
     * @param grid
     * @param progress
     * @param progressFrom
     * @param progressTo
     */
    private void linkNeighbours( Grid grid, Sink progress, float progressFrom, float progressTo, double minDistance, double distanceTolerance ) {
    	
    	// Walks breadth-first from the centre point. Only points reached through links survive,
    	// and "marked" means linkPoint has processed the point.
    	GridPoint start = grid.findCenterPoint();
    	
    	// If we couldn't find a starting point, exit
    	if( start == null )
    		return;

    	// Clear marking on all points
    	for( GridPoint p : (List<GridPoint>)grid.getPoints() )
    		p.setMarked( false );
    	
    	grid.setStart( start );
    	
    	KDTree tree = new KDTree( 2 );
    	
    	for( GridPoint p : (List<GridPoint>)grid.getPoints() ) {
    		try {
    			// If the key is a duplicate, the exception is logged and that point is left out of
    			// the tree, so it is never found as a neighbour.
    			tree.insert( new double[] { p.getPixelX(), p.getPixelY() }, p );
    		} catch (KeySizeException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		} catch (KeyDuplicateException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		}
    	}
    	
    	// Typical spacing. It bounds every accepted link length in linkPoint.
    	double average = averageNearestDistance( tree, grid.getPoints() );
    	    	
    	List toDoAll = new LinkedList();
    	toDoAll.addAll( grid.getPoints() );
    	
    	List frontLine = new ArrayList();
    	// A set, so a point reached from several front points is processed once per layer.
    	Set frontLine2 = new HashSet();
    	
    	// Link the center neighbours first so we have some lines to compare with
    	try {
    		linkPoint( start, tree, minDistance, distanceTolerance, average );
    	} catch (IllegalArgumentException ex) {
    		Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    	} catch (KeySizeException ex) {
    		Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    	}

    	frontLine.addAll( start.getNeighbours() );
    	

    	// Add new neighbours on the back of the existing ones, a layer at a time, until no new are found
    	while( !frontLine.isEmpty() ) {
    		if( this.cancelled ) return;
    		
    		frontLine2.clear();

    		for( GridPoint p : (List<GridPoint>)frontLine ) {
    			try {
    				linkPoint( p, tree, minDistance, distanceTolerance, average );
    			} catch (IllegalArgumentException ex) {
    				Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    			} catch (KeySizeException ex) {
    				Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    			}

    			for( GridPoint p2 : (List<GridPoint>)p.getNeighbours() ) {
    				// Marked points are never re-queued. Every linkPoint call marks its point, so
    				// the loop ends.
    				if( !p2.isMarked() )
    					frontLine2.add( p2 );
    			}
    		}

    		frontLine.clear();
    		frontLine.addAll(frontLine2);
    	}

    	// Drop all points that were never reached
    	synchronized( grid.getPoints() ) {
    		Iterator toDo = grid.getPoints().iterator();
    		while( toDo.hasNext() ) {
    			GridPoint p = (GridPoint)toDo.next();

    			if( !p.isMarked() )
    				toDo.remove();
    		}
    	}

    	grid.rebuildIndex();
    }

    /**
     * Links a single point.
     * 
     * @param p The point to link
     * @param tree A KDTree containing all the known points to link from
     */
    private static void linkPoint( GridPoint p, KDTree tree, double minDistance, double distanceTolerance, double averageDistance ) throws KeySizeException {
		// Check if already marked, in which case we don't need to process it
		if( p.isMarked() )
			return;

		// For each free direction, takes the first of the 10 nearest points that passes every
		// check. With tolerance 0.2 and average 40, only lengths of 32..48 are accepted.
		for( Direction d : Direction.values() ) {

			if( p.getNeighbour( d ) != null )
				continue;
			
			GridPoint opposite = p.getNeighbour( d.opposite() );

			List nearest = tree.nearest( new double[]{ p.getPixelX(), p.getPixelY() }, 10 );
			
			P: for( Object o : nearest ) {
				GridPoint p2 = (GridPoint) o;
				
				if( p2 == p )
					continue P;

				// p2's slot facing back at p must be free, so links stay one-to-one in each
				// direction.
				if( p2.getNeighbour( d.opposite() ) != null )
					continue P;

				// minDistance is passed in as the alignment tolerance.
				if( d.isAligned( p, p2, opposite, minDistance ) ) {
					double distance = p.distanceTo( p2 );
					 
					// Check if distance matches the distance of the previous point
					if( opposite != null ) {
						double oppositeDistance = p.distanceTo( opposite );
						
						 // If distance is smaller or bigger than previous +/- distance tolerances, we reject it
						if( distance > oppositeDistance * (1f+distanceTolerance) || distance < oppositeDistance * (1f-distanceTolerance) ) {
							continue P;
						}
					}
					
					// Double check against average, first p2 should be within the allowed spread
					 if( distance > averageDistance * (1f+distanceTolerance) || distance < averageDistance * (1f-distanceTolerance) ) {
						 continue P;
					 }
					

					 // Links are set on both ends so the relation stays symmetric.
					 p2.setNeighbour( p, d.opposite() );
					 p.setNeighbour( p2, d );
			
					 break;
				}
			}
		}
		// The point is marked even if nothing was linked, so it is never processed again.
		p.setMarked( true );
	}
    
    /**
     * Builds a grid from the given gridpoints. This includes joining the points using 
     * relationships, culling obvious false positives and extrapolating to empty
     * spaces in the grid.
     * 
     * @param grid
     * @param progress
     * @param progressFrom
     * @param progressTo
     */
    public final void buildGrid( Grid grid, Sink progress, float progressFrom, float progressTo ) {
    	
    	// A working copy. The grid itself is only changed after grid.reset().
    	List toDo = new ArrayList( grid.getPoints() );   	
 
    	KDTree tree = new KDTree( 2 );
    	
    	// Index the points so the distances between them can be calculated
    	for( Object o : toDo ) {
    		GridPoint p = (GridPoint)o;

    		try {
    			tree.insert( new double[] { p.getPixelX(), p.getPixelY() }, p );
    		} catch (KeySizeException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		} catch (KeyDuplicateException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		}
    	}

		// Calculate the average distance
		double average = averageNearestDistance( tree, toDo );

    	// Find all points that are too close and remove it (subtract 20%)
    	// Check for points that are too close to other points and throw them away
    	List tooClose = new ArrayList();
    	// Compares all pairs, O(n²). Both points of any pair closer than 80% of the average are
    	// dropped. With an average of 40, that means closer than 32.
    	P: for( Object o : toDo ) {
    		GridPoint p = (GridPoint)o;

    		for( Object o2 : toDo ) {
    			GridPoint p2 = (GridPoint)o2;
    			if( p == p2 )
    				continue;

    			double dist;
    			if( (dist = p.distanceTo( p2 )) < average * 0.8 ) {
    				tooClose.add( p ); tooClose.add( p2 );
    			}
    		}
    	}
    	
		if( progress != null )
    		progress.onValue( 0.288f );

    	// A point may appear in tooClose more than once. Extra removals of an already removed
    	// point do nothing.
    	for( Object o : tooClose )
    		toDo.remove( (GridPoint)o );

    	grid.reset();
    	// Link all the points together
    	for( Object o : toDo ) {
    		GridPoint p = (GridPoint)o;

    		// Clears old links before relinking, so none survive from an earlier pass.
    		p.clearRelations();
    		grid.addPoint( p );
    	}
    	// First linking uses a tight length tolerance of 20%. Later passes use 50%.
    	linkNeighbours( grid, null, 0.00f, 0.00f, 15.0, 0.2 );


		if( progress != null )
    		progress.onValue( 0.46600002f );
		
		synchronized( grid.getPoints() ) {
			Iterator it = grid.getPoints().iterator();
			while( it.hasNext() ) {
				GridPoint p = (GridPoint)it.next();
				// Points with fewer than two links are treated as false positives.
				if( p.getNeighbours().size() < 2 )
					it.remove();
			}
		}
		
		// Check for points that miss neighbours and attempt to estimate where
		// they would be using the surrounding points as helpers
		List tempGrid = new ArrayList( grid.getPoints() );
		// Only the new points are appended. Every point is then re-added and relinked.
		tempGrid.addAll( extrapolateInDirection( Direction.DOWN, tempGrid ) );

    	grid.reset();
    	// Link all the extrapolated points together
		for( Object o : tempGrid ) {
			GridPoint p = (GridPoint)o;
			
			p.clearRelations();
			grid.addPoint( p );
		}
		// Hammer more relationships together
		linkNeighbours( grid, null, 0.00f, 0.00f, 25f, 0.50f );


		if( progress != null )
    		progress.onValue( 0.733f );
		
		// Again check for missing points, this time to the right of existing ones
		tempGrid.clear();
		tempGrid.addAll( grid.getPoints() );
		tempGrid.addAll( extrapolateInDirection( Direction.RIGHT, tempGrid ) );

		grid.reset();
		// Find missing neighbours and fill them
		for( Object o : tempGrid ) {
			GridPoint p = (GridPoint)o;
			
			p.clearRelations();
			grid.addPoint( p );
		}
		// Hammer more relationships together
		linkNeighbours( grid, null, 0.00f, 0.00f, 25f, 0.5f );
		
		if( progress != null )
    		progress.onValue( 1.0f );
    }


	/**
	 * Mean distance from each point to the others among its 5 nearest; the point itself is among
	 * them and skipped. An empty list gives 0/0, which is NaN.
	 */
	private static double averageNearestDistance( KDTree tree, List points ) {
		double totalDistances = 0;
		int totalDistancesCount = 0;

		// Calculate the average distance between points
		for( Object o : points ) {
			GridPoint p = (GridPoint)o;

			try {
				List nearest = tree.nearest( new double[]{ p.getPixelX(), p.getPixelY() }, 5 );
				for( Object o2 : nearest ) {
					GridPoint p2 = (GridPoint)o2;

					if( p2 == p )
						continue;

					totalDistances += p.distanceTo( p2 );
					totalDistancesCount++;
				}

			} catch (KeySizeException ex) {
				Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
			} catch (IllegalArgumentException ex) {
				Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
			}
		}

		return totalDistances / (double)(totalDistancesCount);
	}

    private static GridPoint findAdjacent( KDTree tree, GridPoint source, int dx, int dy, double distanceHint ) throws KeySizeException {
    	GridPoint found = null;
    	// Candidates within 8 × distanceHint pixels. Returns the first point with the grid
    	// coordinates reached by stepping (dx, dy) up to 8 times, or null.
    	List scope = tree.nearestEuclidean( new double[] { source.getPixelX(), source.getPixelY() }, distanceHint * 8 );
    	int targetX = source.getGridX();
    	int targetY = source.getGridY();
    	
    	P: for( int i=0; i < 8; i++ ) {
    		targetX += dx; targetY += dy;

    		for( Object o : scope ) {
    			GridPoint p2 = (GridPoint)o;

    			if( p2.getGridX() != targetX || p2.getGridY() != targetY )
    				continue;
    			
    			found = p2;
    			break P;
    		}
    	}

    	return found;
    }
    
    /**
     * The step length comes from the mean link length of a and b together. New points are added
     * from a towards b until the next one falls within half a step of b.
     */
    private static void fillBetween( GridPoint a, GridPoint b, List fill ) {
    	double distance = 0;
    	int count = 0;
    	for( Object o : a.getNeighbours() ) {
    		GridPoint p2 = (GridPoint)o;
    		distance += p2.distanceTo( a );
    		count++;
    	}

    	for( Object o : b.getNeighbours() ) {
    		GridPoint p2 = (GridPoint)o;
    		distance += p2.distanceTo( b );
    		count++;
    	}

    	distance /= (double)count;

    	Vector2D pa = new Vector2D( a.getPixelX(), a.getPixelY() );
    	Vector2D pb = new Vector2D( b.getPixelX(), b.getPixelY() );
    	
    	Vector2D delta = pb.subtract( pa );
    	Vector2D unit = delta.normalize();
    	Vector2D step = unit.scale( distance );
    	
    	Vector2D cur = pa;
    	do {
    		cur = cur.add( step );
    		GridPoint point = new GridPoint( cur.getX(), cur.getY(), a.getWidth(), a.getHeight() );
    		
    		// Written as !(>) so that a NaN distance also ends the loop.
    		if( !(point.distanceTo( b ) > distance*0.5) )
    			break;
    		
    		fill.add( point );
    	} while( true );
    }
    
    /**
     * Returns only the new points. Directions other than DOWN and RIGHT produce none, and points
     * already linked in dir are skipped.
     */
    private List extrapolateInDirection( Direction dir, List points ) {
    	
        KDTree tree = new KDTree( 2 );
    	// Index the points so the distances between them can be calculated
    	for( Object o : points ) {
    		GridPoint p = (GridPoint)o;

    		try {
				tree.insert( new double[] { p.getPixelX(), p.getPixelY() }, p );
			} catch (KeySizeException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
			} catch (KeyDuplicateException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
			}
    	}

		// Calculate the average distance
		double minDistance = averageNearestDistance( tree, points );
    	
    	ArrayList buildPoints = new ArrayList();
    	
    	for( Object o : points ) {
    		GridPoint p = (GridPoint)o;
    		
    		if( p.getNeighbour( dir ) != null )
    			continue;
    		
			try {
				GridPoint oppositeNeighbour = null;
				
				switch( dir ) {
				case DOWN: oppositeNeighbour = findAdjacent( tree, p, 0, 1, minDistance ); break;
				case RIGHT: oppositeNeighbour = findAdjacent( tree, p, 1, 0, minDistance ); break;
				default:
					System.out.println( "Only DOWN and RIGHT are supported" );
					break;
				}
				
				if( oppositeNeighbour != null )
					fillBetween( p, oppositeNeighbour, buildPoints );
				
			} catch (KeySizeException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
			}
    	}
    	return buildPoints;
    }
    
    /**
     * Up to 10 rounds. Each round predicts a point on the side opposite an existing link, prunes,
     * relinks, and stops early once a round leaves the point count unchanged.
     */
    public final void growGrid( Grid grid, BufferedImage image, Sink progress ) {
    	int maxRetries = 10;
    	int currentRetry = 0;
    	boolean changes;
    	do {
    		float progressTo = (currentRetry + 1) * 0.1f;
    		float progressFrom = currentRetry * 0.1f;
    		List toDo = new ArrayList( grid.getPoints() );
    		changes = false;

    		int initialSize = toDo.size();
			int done = 0;
    		
    		for( Object o : toDo ) {
    			GridPoint p = (GridPoint)o;
    			
    			for( Direction d : Direction.values() ) {
    				if( p.getNeighbour( d ) != null )
    					continue;

    				GridPoint oppositeNeighbour = p.getNeighbour( d.opposite() );

    				if( oppositeNeighbour == null )
    					continue;

    				double averageDistance = 0;
    				int averageCount = 0;
    				
    				for( Object o2 : p.getNeighbours() ) {
    					GridPoint neighbour = (GridPoint)o2;
    					
    					averageDistance += neighbour.distanceTo( p );
    					averageCount++;
    				}

    				for( Object o2 : oppositeNeighbour.getNeighbours() ) {
    					GridPoint neighbour = (GridPoint)o2;
    					
    					averageDistance += neighbour.distanceTo( oppositeNeighbour );
    					averageCount++;
    				}
    				
    				// averageCount is at least 1 here, since oppositeNeighbour is itself a
    				// neighbour of p.
    				averageDistance /= averageCount;
    				
    				GridPoint p1 = oppositeNeighbour;
    				GridPoint p2 = p;
    				
    				Vector2D posA = new Vector2D( p2.getPixelX(), p2.getPixelY() );
    				Vector2D posB = new Vector2D( p1.getPixelX(), p1.getPixelY() );
    				Vector2D delta = posA.subtract( posB );
    				delta = delta.normalize();
    				Vector2D delta2 = delta.scale( averageDistance );
    				posA = posA.add( delta2 );
    				
    				GridPoint p3 = new GridPoint( posA.getX(), posA.getY(), p2.getWidth(), p2.getHeight() );
    				
        			// Predictions outside the normalized 0..1 image area are dropped.
        			if( p3.getNormalizedX() > 1 || p3.getNormalizedX() < 0 || p3.getNormalizedY() > 1 || p3.getNormalizedY() < 0 ) {
        				continue;
        			}
    				
        			boolean foundPoint = false;

        			for( Object o2 : grid.getPoints() ) {
        				GridPoint p4 = (GridPoint)o2;
        				
        				double distance;
        				if( (distance =  p4.distanceTo( p3 )) < averageDistance * 0.8 ) {
        					foundPoint = true;
        					break;
        				}
        			}
        			
        			if( !foundPoint )
        				grid.addPoint( p3 );
    			}
    			done++;
				if( progress != null )
		    		progress.onValue( 0.8f * ((float)done / (float)toDo.size()) * (progressTo - progressFrom) + progressFrom );
    		}
    		
    		toDo = new ArrayList( grid.getPoints() );
    		// A threshold of 0.0 removes only points whose surrounding square is entirely pure
    		// black.
    		pruneDarkPoints( toDo, image, 0.0 );
    		
        	grid.reset();
    		// Link all the extrapolated points together
    		for( Object o : toDo ) {
    			GridPoint p = (GridPoint)o;
    			
    			p.clearRelations();
    			grid.addPoint( p );
    		}
    		// Hammer more relationships together
    		linkNeighbours( grid, null, 0.00f, 0.00f, 25f, 0.50f );
    		
    		if( progress != null )
	    		progress.onValue( progressTo );
    		
    		// Compared with the count at the start of the round, after pruning and relinking.
    		changes = grid.getPoints().size() != initialSize;
    		currentRetry++;
    	} while( changes && currentRetry < maxRetries );
    	
    	List toDo = new ArrayList( grid.getPoints() );
    	// The final pass is stricter: points with at most 20% non-black pixels around them are
    	// removed.
    	pruneDarkPoints( toDo, image, 0.2 );
    	grid.reset();
		// Link all the extrapolated points together
		for( Object o : toDo ) {
			GridPoint p = (GridPoint)o;
			
			p.clearRelations();
			grid.addPoint( p );
		}
		// Hammer more relationships together
		linkNeighbours( grid, null, 0.00f, 0.00f, 25f, 0.5f );
    }
    
    /**
     * Removes points whose square of side 2 × average spacing holds too few pixels that are not
     * pure black. With radius 10, about 400 pixels are counted, and 60 non-black gives 0.15, which
     * is removed at 0.2.
     */
    private static void pruneDarkPoints( List points, BufferedImage image, double threshold ) {
        KDTree tree = new KDTree( 2 );
    	
    	// Index the points so the distances between them can be calculated
    	for( Object o : points ) {
    		GridPoint p = (GridPoint)o;

    		try {
    			tree.insert( new double[] { p.getPixelX(), p.getPixelY() }, p );
    		} catch (KeySizeException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		} catch (KeyDuplicateException ex) {
    			Logger.getLogger( GridDetector.class.getName() ).log( Level.SEVERE, null, ex );
    		}
    	}

    	double radius = averageNearestDistance( tree, points );

    	Iterator it = points.iterator();
		while( it.hasNext() ) {
			GridPoint p = (GridPoint)it.next();
			int total = 0;
			int found = 0;
			
			for( int y=(int)Math.max( 0, p.getPixelY() - radius ); y < Math.min( image.getHeight(), p.getPixelY() + radius ); y++ ) {
    			if( y < 0 || y > image.getHeight() )
    				continue;
    			
				for( int x=(int)Math.max( 0, p.getPixelX() - radius ); x < Math.min( image.getWidth(), p.getPixelX() + radius ); x++ ) {
	    			if( x < 0 || x > image.getWidth() )
	    				continue;
	    			
	    			int color = image.getRGB( x, y );
	    			if( ((color >> 16) & 0xFF) != 0 ||
	    				((color >> 8) & 0xFF) != 0 ||
	    				((color) & 0xFF) != 0 ) {
	    				found++;
	    			}

	    			total++;
	    		}
			}
			
			// If no pixel was counted, coverage is NaN and the comparison is false, so the point
			// is kept.
			double coverage = (double)found / (double)total;
			if( coverage <= threshold )
				it.remove();
		}
    }
}

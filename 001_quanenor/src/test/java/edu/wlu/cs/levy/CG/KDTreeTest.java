package edu.wlu.cs.levy.CG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class KDTreeTest {

	private static KDTree line() throws Exception {
		KDTree tree = new KDTree(2);
		tree.insert(new double[] {0, 0}, "a");
		tree.insert(new double[] {1, 0}, "b");
		tree.insert(new double[] {5, 0}, "c");
		tree.insert(new double[] {2, 0}, "d");
		return tree;
	}

	@Test
	public void listsNearestFirst() throws Exception {
		KDTree tree = line();
		assertEquals(Arrays.asList("a", "b", "d"), tree.nearest(new double[] {0, 0}, 3));
		assertEquals(Arrays.asList("b"), tree.nearest(new double[] {0.9, 0}, 1, null));
		// more asked for than the tree holds: all of them
		assertEquals(Arrays.asList("d", "b", "a", "c"), tree.nearest(new double[] {2.1, 0}, 10));
		assertEquals(Arrays.asList("a", "b", "d"), tree.nearestEuclidean(new double[] {0, 0}, 4.5));
	}

	@Test
	public void keyErrors() throws Exception {
		KDTree tree = line();
		assertThrows(KeySizeException.class, () -> tree.nearest(new double[] {0, 0, 0}, 1));
		assertThrows(KeySizeException.class, () -> tree.insert(new double[] {3}, "e"));
		assertThrows(KeyDuplicateException.class, () -> tree.insert(new double[] {1, 0}, "e"));
		tree.delete(new double[] {1, 0});
		assertEquals(3, tree.size());
		assertEquals(Arrays.asList("a", "d"), tree.nearest(new double[] {0, 0}, 2));
		assertThrows(KeyMissingException.class, () -> tree.delete(new double[] {1, 0}));
	}
}

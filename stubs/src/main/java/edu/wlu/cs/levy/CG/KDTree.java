/*
 * Stand-in for the k-d tree library's KDTree (the library is not served by a registry): only the
 * members the tracker calls, handing the work on to com.harium:kdtree. Lists come nearest first,
 * and a key of the wrong length throws KeySizeException.
 */
package edu.wlu.cs.levy.CG;

import java.util.Collections;
import java.util.List;

import com.harium.storage.kdtree.Checker;

public class KDTree {
	private final com.harium.storage.kdtree.KDTree tree;

	public KDTree(int k) {
		tree = new com.harium.storage.kdtree.KDTree(k);
	}

	public void insert(double[] key, Object value) throws KeySizeException, KeyDuplicateException {
		try {
			tree.insert(key, value);
		} catch (com.harium.storage.kdtree.KeySizeException e) {
			throw new KeySizeException(e.getMessage());
		} catch (com.harium.storage.kdtree.KeyDuplicateException e) {
			throw new KeyDuplicateException(e.getMessage());
		}
	}

	public void delete(double[] key) throws KeySizeException, KeyMissingException {
		try {
			tree.delete(key);
		} catch (com.harium.storage.kdtree.KeySizeException e) {
			throw new KeySizeException(e.getMessage());
		} catch (com.harium.storage.kdtree.KeyMissingException e) {
			throw new KeyMissingException(e.getMessage());
		}
	}

	public List nearest(double[] key, int n) throws KeySizeException {
		return nearest(key, n, null);
	}

	public List nearest(double[] key, int n, Checker checker) throws KeySizeException {
		try {
			return nearestFirst(tree.nearest(key, n, checker));
		} catch (com.harium.storage.kdtree.KeySizeException e) {
			throw new KeySizeException(e.getMessage());
		}
	}

	public List nearestEuclidean(double[] key, double distance) throws KeySizeException {
		try {
			return nearestFirst(tree.nearestEuclidean(key, distance));
		} catch (com.harium.storage.kdtree.KeySizeException e) {
			throw new KeySizeException(e.getMessage());
		}
	}

	public int size() {
		return tree.size();
	}

	// harium lists the farthest first
	private static List nearestFirst(List list) {
		Collections.reverse(list);
		return list;
	}
}

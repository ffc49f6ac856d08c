/*
 * Stand-in for the k-d tree library's exception of this name (the library is not served by a
 * registry); used by KDTree in this folder. Thrown when a key is already in the tree.
 */
package edu.wlu.cs.levy.CG;

public class KeyDuplicateException extends Exception {
	public KeyDuplicateException(String message) {
		super(message);
	}
}

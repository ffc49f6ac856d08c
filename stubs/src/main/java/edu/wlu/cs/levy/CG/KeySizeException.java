/*
 * Stand-in for the k-d tree library's exception of this name (the library is not served by a
 * registry); used by KDTree in this folder. Thrown when a key has another number of dimensions than the tree.
 */
package edu.wlu.cs.levy.CG;

public class KeySizeException extends Exception {
	public KeySizeException(String message) {
		super(message);
	}
}

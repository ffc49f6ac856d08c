/*
 * Stand-in for the k-d tree library's exception of this name (the library is not served by a
 * registry); used by KDTree in this folder. Thrown when a key is not in the tree.
 */
package edu.wlu.cs.levy.CG;

public class KeyMissingException extends Exception {
	public KeyMissingException(String message) {
		super(message);
	}
}

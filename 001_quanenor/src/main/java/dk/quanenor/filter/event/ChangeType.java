/*
 * Lists the three states that a StateHolder reports or is given.
 */
package dk.quanenor.filter.event;

public enum ChangeType {
	APPEARED, CHANGED, DISAPPEARED;
}

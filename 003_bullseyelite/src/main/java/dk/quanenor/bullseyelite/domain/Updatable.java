/*
 * Single-method contract whose update reports its outcome as a boolean.
 */
package dk.quanenor.bullseyelite.domain;

public interface Updatable {
  public abstract boolean update();
}

/*
 * Callback with a single no-argument change notification.
 */
package dk.quanenor.bullseyelite.domain;

public interface Listener {
  public abstract void onChange();
}

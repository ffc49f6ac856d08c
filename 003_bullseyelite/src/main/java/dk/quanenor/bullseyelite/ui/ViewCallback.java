/*
 * Two hooks with no arguments or results: one for start, one for stop.
 */
package dk.quanenor.bullseyelite.ui;

public interface ViewCallback {

   public abstract void onStart();

   public abstract void onStop();
}

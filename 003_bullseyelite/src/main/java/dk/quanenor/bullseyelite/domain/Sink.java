/*
 * Contract for a sink taking floats, attaching Updatables, and processing.
 */
package dk.quanenor.bullseyelite.domain;

public interface Sink {
    public void onValue(float value);
    
    public void attach(Updatable updateable);
    
    public void process();
    
}

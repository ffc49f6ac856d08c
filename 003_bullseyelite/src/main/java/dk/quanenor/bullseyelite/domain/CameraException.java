/*
 * Checked exception that carries only a reason message.
 */
package dk.quanenor.bullseyelite.domain;

public class CameraException extends Exception {
  public CameraException(String reason) {
    super(reason);
  }
}

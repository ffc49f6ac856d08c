/*
 * Callable adapter that runs process on its owning CameraBase once per call and always returns
 * null.
 */
package dk.quanenor.bullseyelite.domain;

import java.util.concurrent.Callable;

final class UpdateTask implements Callable {
  private CameraBase owner;

  UpdateTask(CameraBase owner) {
    this.owner = owner;
  }

  @Override
  public final Object call() {
    owner.process();
    return null;
  }
}

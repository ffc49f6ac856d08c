/*
 * Runnable passed to the dispatcher that empties the combined preview label's text when the first
 * image arrives.
 */
package dk.quanenor.bullseyelite.ui.preview;

final class CombinedClearTask implements Runnable {
    private CombinedPreview preview;

    CombinedClearTask(CombinedPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        preview.label.setText("");
    }
}

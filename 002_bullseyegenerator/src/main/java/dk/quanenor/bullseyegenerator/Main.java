/*
 * Entry point that constructs the generator window directly on the calling main thread.
 */
package dk.quanenor.bullseyegenerator;

public class Main {
	public static void main(String[] args) {
		new BullsEyeTagUI();
	}
}

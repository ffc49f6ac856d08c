/*
 * Maps a JSlider's integer positions, 0 to steps-1, onto evenly spaced real values starting at
 * min.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.JSlider;

final class SliderScale {
	private final double minValue;
	private final int steps;
	private final double step;
	private boolean dirty;

	/**
	 * Custom scale for a slider
	 * @param min
	 * @param max
	 * @param step
	 */
	public SliderScale(double min, double max, double step) {
		this.minValue=min;
		// Example: min 0, max 10 and step 0.5 give (10+0.5)/0.5 = 21 positions. Position 4 is then
		// 2.0, and setSliderValue(3.2) picks round(6.4) = 6.
		this.steps=(int)((max-min+step*1.0)/step);
		this.step=step;
		this.dirty=false;
	}
	
	public final double toValue(int sliderPos) {
		return sliderPos*step + minValue;
	}
	
	public final void setSliderValue(JSlider slider, final double value) {
		slider.setMinimum(0);
		slider.setMaximum(steps-1);
		slider.setValue((int) Math.round((value-minValue)/step));
	}
}

/*
 * Holds colour stops, each an offset paired with a colour string, in the order they were added;
 * callers add stops one at a time and read them back as one list.
 */
package quararix.chart.export;

import java.util.ArrayList;
import java.util.List;

public class Gradient 
{	
	public final class ColorStop
	{
		private final float stop;
		private final String color;
		private ColorStop(float _stop, String _color) {
			stop = _stop;
			color = _color;
		}
		public float getStop() {
			return stop;
		}
		public String getColor() {
			return color;
		}
	}
	
	private List<ColorStop> colorStops = new ArrayList<ColorStop>();
	
	public void addColorStop(float stop, String color) {
		colorStops.add(new ColorStop(stop, color));
	}
	
	/**
	 * Returns the backing list itself, so changes made through it show in this gradient.
	 */
	public List<ColorStop> getColorStops() {
		return colorStops;
	}
}

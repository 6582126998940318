/*
 * Plain data holder for a segmented bar: its segment count, its name, and public lists of colors,
 * positions, values and result proportions, with no behaviour of its own.
 */
package de.ralteto.proscan;

import com.meldatix.colorcatcher.Color;

import java.util.List;

public class BarConfig {

	public int num_segments;
	public String name;

	public List<Color> regular_colors;
	public List<Color> switches;
	public List<Double> regular_positions;
	public List<Double> regular_values;
	public List<Double> result_values;
	public List<String> result_values_proportions;
}

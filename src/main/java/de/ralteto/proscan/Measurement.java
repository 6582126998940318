/*
 * Serializable scan record stored by LastMeasurementStore; the fixed serialVersionUID lets files
 * written before compatible class changes still deserialize.
 */
package de.ralteto.proscan;

import com.meldatix.colorcatcher.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Measurement implements Serializable {
	private static final long serialVersionUID = 3259568195697027871L;
	public String waterType;
    public ArrayList<Color> measuredColors;
    public boolean isSavedMeasurement = false;
    public Date date;
}

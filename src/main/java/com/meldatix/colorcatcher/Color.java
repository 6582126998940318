/*
 * Holds one color as a name, RGB and Lab triples, a deltaE score and a custom flag. It is either
 * parsed from a ';'-separated record string or built from Lab values alone. Two colors are
 * compared by straight Euclidean distance, in Lab or in RGB.
 */
package com.meldatix.colorcatcher;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;

public class Color implements Serializable {
	private static final long serialVersionUID = 8663391065791283952L;
	public String name = "";
	public double deltaE = 0.0;
	public boolean isCustom = false;
	public double[] rgb = new double[3];
	public double[] lab = new double[3];
	
	public Color() {
	}
	
	/**
	 * Expects at least four ';'-separated fields. Fields 2 and 3 each hold text, ':' and then
	 * space-separated numbers, and the empty token 0 is skipped. For example, "rgb: 10 20 30"
	 * yields rgb = {10, 20, 30}.
	 */
	public Color(String databaseValueString) {
		String[] nameTokens = databaseValueString.split(";");
		
		String[] nameIdTokens = nameTokens[0].split(":");
		// Joins name parts 1 to 3 with no separator, and part 0 is dropped.
		name = nameIdTokens[1] + nameIdTokens[2] + nameIdTokens[3];	
		
		String rgbTokenString = nameTokens[2].split(":")[1];
		String[] rgbTokens = rgbTokenString.split(" ");
		String labTokenString = nameTokens[3].split(":")[1];
		String[] labTokens = labTokenString.split(" ");
		labTokens[3] = labTokens[3].substring(0, labTokens[3].length());
		
		// Components are only read when RGB and Lab have the same number of tokens.
		if (rgbTokens.length == labTokens.length) {
			for (int i = 1; i<rgbTokens.length; i++) {
				Number measurement_rgb = null;
				Number measurement_lab = null;
				try {
					// NumberFormat.getInstance() uses the default locale, so the decimal separator
					// follows the device settings.
					measurement_rgb = NumberFormat.getInstance().parse(rgbTokens[i]);
					measurement_lab = NumberFormat.getInstance().parse(labTokens[i]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				rgb[i-1] = measurement_rgb.doubleValue();
				lab[i-1] = measurement_lab.doubleValue();
			}
		}
	}
	
	/**
	 * Only Lab is set, so rgb stays {0, 0, 0} and the name stays empty.
	 */
	public static Color lab( double L, double a, double b ) {
		Color color = new Color();
		color.lab[0] = L;
		color.lab[1] = a;
		color.lab[2] = b;
		return color;
	}
	
	public double[] getRgb() {
		return rgb;
	}
	
	public double[] getLab() {
		return lab;
	}
	
	public double getDeltaE() {
		return deltaE;
	}
	
	public String getName() {
		return name;
	}
	
    /**
     * Euclidean Lab distance, without updating the deltaE field. For example, (50,0,0) against
     * (53,4,0) gives sqrt(9+16) = 5.
     */
    public double computeDeltaE(Color other) {
        double diffsq = 0;
        for (int i = 0; i<3; i++) {
            diffsq += Math.pow(lab[i] - other.lab[i], 2.0);
        }
        return Math.sqrt(diffsq);
    }
    
	public double computeDeltaE_rgb(Color other) {
		double diffsq = 0;
		for (int i = 0; i<3; i++) {
			diffsq += Math.pow(rgb[i] - other.rgb[i], 2.0);
		}
		return Math.sqrt(diffsq);
	}
	
	@Override
	public String toString() {
		return String.format("[Name: %s; deltaE: %.1f; RGB: %.1f %.1f %.1f; Lab: %.1f %.1f %.1f]", name, deltaE , rgb[0], rgb[1], rgb[2], lab[0], lab[1], lab[2]);
	}
}

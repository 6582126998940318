/*
 * String constants, prefixed with the package name, naming keys for the current measurement,
 * aquarium id, water type and aquarium measurement number.
 */
package de.ralteto.proscan;

public class Extras {
	public final static String CURRENT_MEASUREMENT = "de.ralteto.proscan.CURRENT_MEASUREMENT";
	public final static String AQUARIUM_ID = "de.ralteto.proscan.AQUARIUM_ID";
	public final static String MEASUREMENT_WATERTYPE = "de.ralteto.proscan.MEASUREMENT_WATER_TYPE";
	public final static String AQUARIUM_MEASUREMENT_NUMBER= "de.ralteto.proscan.AQUARIUM_MEASUREMENT_NUMBER";
}

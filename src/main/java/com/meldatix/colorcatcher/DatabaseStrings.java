/*
 * Pairs a names string with a values string for the color database.
 */
package com.meldatix.colorcatcher;

public class DatabaseStrings {
	public String names;
	public String values;
}

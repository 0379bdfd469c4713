/*
 * Names two spread modes, Even and Manual, with no data or behavior attached.
 */
package biz.raldanix.budget;

/**
 * Spread
 * 
 * 
 */
public enum Spread {

	Even, Manual
}

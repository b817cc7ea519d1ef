/*
 * Two spectrum kinds, COARSE and FINE, with no further data or behavior.
 */
package com.norterix.isotope.spectrum;

public enum SpectrumType {
	COARSE,
	FINE
}

package org.branero.model;

/**
 * The scale a potentiometer maps its range with. A logarithmic scale needs a mid value.
 */
public enum Scale {
	Linear,
	Logarithmic
}

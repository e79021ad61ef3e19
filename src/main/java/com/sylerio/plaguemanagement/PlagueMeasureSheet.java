package com.sylerio.plaguemanagement;

/**
 * The measurement form that the plague selector opens (request code 1).
 */
public class PlagueMeasureSheet extends PlagueMeasure {
}

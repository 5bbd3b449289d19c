// Stand-in for the polygon-contains-point library (com.sromku.polygon), which no registry here serves:
// a point of the plane, with float coordinates.
package com.sromku.polygon;

public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The Euclidean distance to another point.
	 */
	public float distanceTo(Point other) {
		return (float) Math.hypot(other.x - x, other.y - y);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}

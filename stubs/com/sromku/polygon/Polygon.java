// Stand-in for the polygon-contains-point library (com.sromku.polygon), which no registry here serves:
// a closed polygon built vertex by vertex, and whether a point lies inside it.
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
	private final Point[] mVertices;

	private Polygon(List<Point> vertices) {
		mVertices = vertices.toArray(new Point[0]);
	}

	/**
	 * Even-odd rule: a ray from the point towards +x crosses the polygon's edges an odd number of
	 * times exactly when the point is inside. Fewer than three vertices enclose nothing.
	 */
	public boolean contains(Point point) {
		boolean inside = false;
		for (int i = 0, j = mVertices.length - 1; i < mVertices.length; j = i++) {
			Point a = mVertices[i];
			Point b = mVertices[j];
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static class Builder {
		private final List<Point> mVertices = new ArrayList<>();

		public Builder addVertex(Point point) {
			mVertices.add(point);
			return this;
		}

		public Polygon build() {
			// Builds with any number of vertices; the library's build() throws when fewer than
			// three were added.
			return new Polygon(mVertices);
		}
	}
}

/*
 * Turns the geolocation of a node into JTS geometries and draws random points inside polygons,
 * through one shared instance holding a geometry factory and a random generator. Each point
 * becomes a coordinate with longitude as x and latitude as y, and an area's point list is closed
 * before it becomes a polygon.
 */
package fr.belmerix.gind.models.generic.modeler.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

/**
 * JTS geometries of node geolocations (x = longitude, y = latitude).
 */
public class GeometryHelper {

	private static final GeometryHelper INSTANCE = new GeometryHelper();

	private final GeometryFactory factory = new GeometryFactory();
	private final Random random = new Random();

	public static GeometryHelper getInstance() {
		return INSTANCE;
	}

	/** One geometry per item view, in order: point, polyline or area (other views are skipped). */
	public List<Geometry> extractGeometryFromGJaxbNode(GJaxbNode node) {
		List<Geometry> res = new ArrayList<>();
		if (node.getGeolocation() == null) {
			return res;
		}
		for (GJaxbNode.Geolocation.ItemView iv : node.getGeolocation().getItemView()) {
			if (iv.isSetPoint()) {
				res.add(factory.createPoint(coordinate(iv.getPoint())));
			} else if (iv.isSetPolyline()) {
				res.add(factory.createLineString(coordinates(iv.getPolyline().getPoint(), false)));
			} else if (iv.isSetArea()) {
				res.add(factory.createPolygon(coordinates(iv.getArea().getPoint(), true)));
			}
		}
		return res;
	}

	public Point generateRandomPointInsidePolygon(Polygon polygon) {
		Envelope env = polygon.getEnvelopeInternal();
		// Rejection sampling: it draws uniform points in the bounding box until one falls inside,
		// so the number of tries grows as the polygon fills less of its box; a triangle covering
		// half its box accepts about half the draws.
		while (true) {
			Point p = factory.createPoint(new Coordinate(env.getMinX() + random.nextDouble() * env.getWidth(), env.getMinY() + random.nextDouble() * env.getHeight()));
			if (polygon.contains(p)) {
				return p;
			}
		}
	}

	private static Coordinate coordinate(GJaxbPointType p) {
		return new Coordinate(p.getLongitude(), p.getLatitude());
	}

	private static Coordinate[] coordinates(List<GJaxbPointType> points, boolean closed) {
		List<Coordinate> coords = new ArrayList<>();
		points.forEach(p -> coords.add(coordinate(p)));
		// JTS needs a closed ring, so points (1,1),(2,2),(1,3) gain a copy of (1,1) and give four
		// coordinates; an already closed list is left as is, and an empty list throws
		// NoSuchElementException from getFirst.
		if (closed && !coords.getFirst().equals2D(coords.getLast())) {
			coords.add(new Coordinate(coords.getFirst()));
		}
		return coords.toArray(new Coordinate[0]);
	}
}

package com.quavaren.wallaby.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Geometry on the sphere of the earth for the map screens. Headings are in degrees clockwise from
 * north, distances in meters.
 */
public class MapUtil {
    /**
     * Radius in meters; every distance scales with it.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * The great-circle distance between the points.
     */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        // Haversine term. It should lie in [0, 1], but rounding can push it above 1.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Capped at 1 so rounding cannot make asin return NaN.
        return 2 * Math.asin(Math.min(1, Math.sqrt(a))) * EARTH_RADIUS;
    }

    /**
     * The heading at the start of the shortest path from one point to the other, in [-180, 180).
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double heading = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        // atan2 returns (-180, 180]. wrap maps 180 to -180.
        return wrap(heading, -180, 180);
    }

    /**
     * The point from which a path of the distance, starting with the heading, ends at the given
     * point; null when there is no such point.
     */
    public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(heading);
        double lat2 = Math.toRadians(to.latitude);
        // sin(lat2) = cos(delta) sin(lat1) + sin(delta) cos(theta) cos(lat1), solved for lat1:
        // a sin(lat1) + b cos(lat1) = r sin(lat1 + alpha).
        double a = Math.cos(delta);
        double b = Math.sin(delta) * Math.cos(theta);
        // r is 0 only when cos(delta) and cos(theta) are both 0.
        double r = Math.sqrt(a * a + b * b);
        double alpha = Math.atan2(b, a);
        double s = Math.sin(lat2) / r;
        // If |s| > 1, no latitude satisfies the equation, so there is no origin.
        if (r == 0 || Math.abs(s) > 1) {
            return null;
        }
        double lat1 = Math.asin(s) - alpha;
        // If the first asin solution is off the sphere, the other solution, PI - asin(s), is
        // tried.
        if (Math.abs(lat1) > Math.PI / 2) {
            lat1 = Math.PI - Math.asin(s) - alpha;
            if (Math.abs(lat1) > Math.PI / 2) {
                return null;
            }
        }
        double dLng = Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(lat1),
                Math.cos(delta) - Math.sin(lat1) * Math.sin(lat2));
        double lng1 = Math.toDegrees(Math.toRadians(to.longitude) - dLng);
        return new LatLng(Math.toDegrees(lat1), wrap(lng1, -180, 180));
    }

    /**
     * The smallest bounds that hold both points.
     */
    public static LatLngBounds createLatLngBounds(LatLng a, LatLng b) {
        // Longitudes are taken by min and max, so the bounds never cross 180. For example, 170 and
        // -170 give bounds spanning 340 degrees.
        return new LatLngBounds(
                new LatLng(Math.min(a.latitude, b.latitude), Math.min(a.longitude, b.longitude)),
                new LatLng(Math.max(a.latitude, b.latitude), Math.max(a.longitude, b.longitude)));
    }

    private static double wrap(double value, double min, double max) {
        double range = max - min;
        // Java's % keeps the sign of the dividend, so range is added before a second %. For
        // example, wrap(190, -180, 180) is -170 and wrap(-190, -180, 180) is 170.
        return ((value - min) % range + range) % range + min;
    }
}

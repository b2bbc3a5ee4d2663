package util;

public class GeoCalc {

    /**
     * Great Circle (shortest) distance in nautical miles between 2 lat-lon pairs
     *
     * @param a Point A
     * @param b Point B
     * @return distance in nm per A to B
     */
    public static double getDistance(LatLong a, LatLong b) {
        // Spherical law of cosines. 3440 is Earth's radius in nautical miles, so one radian of arc
        // is 3440 nm.
        double cos = Math.sin(Math.toRadians(a.lat)) * Math.sin(Math.toRadians(b.lat)) +
                Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat))
                        * Math.cos(Math.toRadians(b.lon) - Math.toRadians(a.lon));
        double dist = Math.acos(cos > 1.0 ? 1.0 : cos); //clamp rounding errors
        // Example: one degree of arc is 0.01745 rad, which gives about 60 nm.
        return dist * 3440;
    }

    /**
     * As above 2xdoubles
     *
     * @param lat1 Lat for point A
     * @param lon1 lon for point A
     * @param lat2 lat for b
     * @param lon2 lon for b
     * @return distance in nm per the Great Circle
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double cos = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                        * Math.cos(Math.toRadians(lon2) - Math.toRadians(lon1));
        double dist = Math.acos(cos > 1.0 ? 1.0 : cos); //clamp rounding errors
        return dist * 3440;
    }

    /**
     * Bearing in degrees from a to b
     *
     * @param a point a
     * @param b point b
     * @return (0->360) where a is the start point
     */
    public static double getHeading(LatLong a, LatLong b) {
        double ay = a.lat, ax = a.lon, by = b.lat, bx = b.lon;
        double y = Math.sin(Math.toRadians(bx) - Math.toRadians(ax)) * Math.cos(Math.toRadians(by));
        double x = Math.cos(Math.toRadians(ay)) * Math.sin(Math.toRadians(by)) -
                Math.sin(Math.toRadians(ay)) * Math.cos(Math.toRadians(by)) *
                        Math.cos(Math.toRadians(bx) - Math.toRadians(ax));
        // atan2 gives -180 to 180. Adding 360 and taking the modulo maps this to 0 to 360, so -90
        // becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * bearing in degrees per a to b as doubles
     *
     * @param ay lat-ay
     * @param ax lon-ax
     * @param by lat-b
     * @param bx lon-b
     * @return bearing from a to b in degrees
     */
    public static double getHeading(double ay, double ax, double by, double bx) {
        double y = Math.sin(Math.toRadians(bx) - Math.toRadians(ax)) * Math.cos(Math.toRadians(by));
        double x = Math.cos(Math.toRadians(ay)) * Math.sin(Math.toRadians(by)) -
                Math.sin(Math.toRadians(ay)) * Math.cos(Math.toRadians(by)) *
                        Math.cos(Math.toRadians(bx) - Math.toRadians(ax));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Intermediate point along the great circle from a to b
     *
     * @param a       Point a
     * @param b       Point b
     * @param percent between 0 and 1
     * @return point a-b bias percent along the line
     */
    public static LatLong getNewPostion(LatLong a, LatLong b, double percent) {
        double lat1 = Math.toRadians(a.lat); //convert to radians
        double lat2 = Math.toRadians(b.lat);
        double lon1 = Math.toRadians(a.lon);
        double lon2 = Math.toRadians(b.lon);

        // distance between a-b
        double d = getDistance(a, b) / 3440;
        // These are spherical interpolation weights: percent 0 returns a and percent 1 returns b.
        double A = Math.sin((1 - percent) * d) / Math.sin(d);
        double B = Math.sin(percent * d) / Math.sin(d);
        double x = A * Math.cos(lat1) * Math.cos(lon1) +
                B * Math.cos(lat2) * Math.cos(lon2);
        double y = A * Math.cos(lat1) * Math.sin(lon1) +
                B * Math.cos(lat2) * Math.sin(lon2);
        double z = A * Math.sin(lat1) + B * Math.sin(lat2);
        double newLat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double newLong = Math.atan2(y, x);
        return new LatLong(Math.toDegrees(newLat), Math.toDegrees(newLong));
    }

    /**
     * Get the location this distance from start point - remember the bearing is quite variable in flt
     *
     * @param a        Start point
     * @param distance in nm
     * @param hdg      in degrees
     * @return LatLon given these parameters
     */
    public static LatLong movePoint(LatLong a, double distance, double hdg) {
        double bearing = Math.toRadians(hdg);
        double lat = Math.toRadians(a.lat);
        double lon = Math.toRadians(a.lon);
        // Dividing by the radius in nm gives the angular distance in radians, e.g. 60 nm is about
        // 0.01744 rad.
        double d = distance / 3440;
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(d) +
                Math.cos(lat) * Math.sin(d) * Math.cos(bearing));
        double lon2 = lon + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat),
                Math.cos(d) - Math.sin(lat) * Math.sin(lat2));
        // Example: a longitude of 190 degrees becomes (190+540)%360-180 = -170.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;  // normalise to -180 - +180
        return new LatLong(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Prints 101 interpolated points at 1% steps from a to b, then the bearing from a to b.
     */
    public static void main(String[] args) {
        LatLong a = new LatLong(44.818633, 20.206744);
        LatLong b = new LatLong(44.6707, 20.1592);
        for (int i = 0; i < 101; i++) {
            System.out.println(i + "=" + getNewPostion(a, b, (i / 100.0)));
        }
        movePoint(a, getDistance(a, b), 90);
        System.out.println(getHeading(a, b));
    }
}

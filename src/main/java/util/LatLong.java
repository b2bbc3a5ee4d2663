/*
 * Mutable latitude and longitude in degrees, the unit GeoCalc converts to radians.
 */
package util;

public class LatLong {
    public double lat, lon;

    public LatLong(double latitude, double longitude) {
        lat = latitude;
        lon = longitude;
    }

    public LatLong(String latitude, String longitude) {
        lat = Double.parseDouble(latitude);
        lon = Double.parseDouble(longitude);
    }

    @Override
    public String toString() {
        return lat + ":" + lon;
    }

    /**
     * Exact == checks; a float argument is widened to double, so it matches only a stored value
     * equal to that float.
     */
    public boolean equals(final float lat, final float lon) {
        return (this.lat == lat && this.lon == lon);
    }

    public boolean equals(final double lat, final double lon) {
        return (this.lat == lat && this.lon == lon);
    }

    /**
     * An overload rather than an override of Object.equals.
     */
    public boolean equals(final LatLong other) {
        return (lat == other.lat && lon == other.lon);
    }
}

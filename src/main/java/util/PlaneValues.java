/*
 * Public, mutable holder for one set of aircraft position, attitude and control values.
 */
package util;

public class PlaneValues {
    public double lat, lon,alt, pitch, heading,roll;
    public boolean gearDown, flaps;
    public float thrust;
}

package util;

// SKELETON (issue 5): replaced by the real class
public class AirportInfo {
    public String id;
    public AirportInfo(String airportsEntry) { }
    public boolean setData(String airportdataEntry) { return false; }
}

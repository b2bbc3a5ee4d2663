package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of R.array.airports, e.g. "Belgrade Nikola Tesla LYBE ", with its position from the
 * matching R.array.airportdata entry "lat,lon,alt".
 */
public class AirportInfo {
    // The ICAO code stands with a space on each side (or ends the entry, as resources trim it); the
    // last such word is taken, after the name.
    private static final Pattern ICAO = Pattern.compile(" ([A-Z0-9]{4})(?= |$)");
    public String id;
    double lat, lon, alt;

    public AirportInfo(String airportsEntry) {
        Matcher m = ICAO.matcher(airportsEntry);
        while (m.find())
            id = m.group(1);
    }

    /**
     * False when the entry is not three comma-separated numbers.
     */
    public boolean setData(String airportdataEntry) {
        String[] v = airportdataEntry.split(",");
        if (v.length != 3)
            return false;
        try {
            lat = Double.parseDouble(v[0].trim());
            lon = Double.parseDouble(v[1].trim());
            alt = Double.parseDouble(v[2].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}

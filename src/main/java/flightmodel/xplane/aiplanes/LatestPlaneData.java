/*
 * One position fix, linked to the fix before it through previousData; set ignores the ground flag.
 */
package flightmodel.xplane.aiplanes;

public class LatestPlaneData {
	LatestPlaneData previousData;
	long timeStamp;
	double lat,lon,alt;
	long timeNow;
	int heading;
	public void set(float lat, float lon, float hb, Boolean ground, long ms){
		this.lat=lat;
		this.lon=lon;
		this.alt=hb;
		this.timeStamp=ms;
	}
	

	
}

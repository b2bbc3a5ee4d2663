/*
 * Ranking record for one plane; compareTo orders by ascending distance, so sorting puts the
 * nearest first.
 */
package flightmodel.xplane.aiplanes;

import util.LatLong;
import util.json.JSONArray;

public class PlaneScan implements Comparable<PlaneScan>{
	int distance;
	AIPlane plane;
	String key;
	boolean live;
	JSONArray scans;
	LatLong src;
	
	@Override
	public int compareTo(PlaneScan p){
		return distance-p.distance;
		
	
	}
}

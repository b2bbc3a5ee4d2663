/*
 * Holds scan arrays keyed by string in an access-ordered map and hands out up to 20 of them on
 * request.
 */
package flightmodel.xplane.aiplanes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.json.JSONArray;

/**
 * plane scans, with get all scans method
 */
public class PlaneScans {

	private Map<String,JSONArray> planeScans=null;

	public PlaneScans(){
		// Access order together with removeEldestEntry keeps at most 200 entries, dropping the one
		// least recently read or written.
		planeScans = new LinkedHashMap<String,JSONArray>(200, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,JSONArray> profileEntry) 
			{
				return size() > 200;
			}
		};
	}

	public synchronized void clear() {
		planeScans = new LinkedHashMap<String,JSONArray>(200, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,JSONArray> profileEntry) 
			{
				return size() > 200;
			}
		};
		this.notifyAll();
	}

	public synchronized ArrayList<JSONArray> getAllScans(){
		
		List<PlaneScan> scans=new ArrayList<PlaneScan>();
		for (Map.Entry<String,JSONArray> entry : planeScans.entrySet()) {
			PlaneScan p=new PlaneScan();
			p.scans=entry.getValue();
			scans.add(p);
		}
		//sorted from low to high
		Collections.sort(scans);
		ArrayList<JSONArray> newScans=new ArrayList<JSONArray>();
		// Copies at most the first 20 arrays into a new list, so later map changes do not alter
		// the result.
		for(int i=0;i<20&&i<scans.size();i++){
			newScans.add(scans.get(i).scans);
		}
		this.notifyAll();
		return newScans;
	}

	public synchronized JSONArray get(String key){
		this.notifyAll();
		return planeScans.get(key);
	}

	public synchronized void update(Map<String,JSONArray> planeScans){
		// Replaces the map outright, so the 200-entry bound holds only for maps built in this
		// class.
		this.planeScans=planeScans;
		this.notifyAll();
	}
}

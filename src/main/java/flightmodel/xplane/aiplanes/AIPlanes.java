/*
 * Keeps the remote AI planes keyed both by string and by a numeric slot id, plus the own aircraft
 * under id -1. updateAll advances each plane and ranks it by an altitude-weighted distance from
 * the own aircraft. Only the nearest live planes are passed to the simulator, and planes with no
 * new fix for 20 seconds are removed. Every public method is synchronized on this object and calls
 * notifyAll.
 */
package flightmodel.xplane.aiplanes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import networking.NetworkAPI;

import util.PlaneData;

public class AIPlanes{

	Hashtable<String,AIPlane> planes = new Hashtable<String,AIPlane>();
	Hashtable<Integer,AIPlane> planeids = new Hashtable<Integer,AIPlane>();

	public AIPlanes(AIController aic){
		ai=aic;
		// Own aircraft, kept out of both tables and updated last in updateAll.
		you=new AIPlane(ai,-1);
	}

	AIController ai;


	AIPlane you;

	
	public synchronized void updateAll() throws Exception{
		List<String> toRemove=new ArrayList<String>();
		Iterator<String> it=planes.keySet().iterator();

		List<PlaneScan> scans=new ArrayList<PlaneScan>();
		double[] llaPlusHeading=NetworkAPI.api.planeData.getLLA();
				
		while(it.hasNext()){
			String key=it.next();
			AIPlane plane=planes.get(key);
			PlaneScan p=new PlaneScan();
			p.plane=plane;
			
			
			p.live=plane.updatePlaneOnly();
			p.key=key;
			
			//scale the distance by the altitude difference
			double altFactor=10000D;
			
			double alt=10000D;
			if(plane.alt!=null){
				alt=plane.alt-llaPlusHeading[2];
			}
			
			// A plane with no pose yet gets one more update attempt and is ranked out of range at
			// 120.
			if(!p.live){
				
				p.live=plane.updatePlaneOnly();
				
				p.distance=120;
			} else {
				//now adjust by altitude
				if(alt>-20000){
					int d=(int)plane.getDistance(llaPlusHeading[0],llaPlusHeading[1],llaPlusHeading[2]);
					
					if(alt<0) alt=-alt;
					
					
					// Within 10000 of the own altitude, the ground distance is used as is. Beyond
					// that it is scaled by altitude/10000 and capped at 118, so 50 at 20000 apart
					// gives 100.
					if(alt<altFactor||(d>120)){
						p.distance=d;
					} else {
						//calculate effective distance
						p.distance=(int)Math.min((d*(alt/altFactor)), 118);
					}
				} else {
					p.distance=120;
				}
			}
			
			scans.add(p);

		}
		
		Collections.sort(scans);

		for(int i=0;i<scans.size();i++){
			
			PlaneScan p=scans.get(i);
			AIPlane plane=p.plane;
			//only the 20 nearest live planes are sent to the sim
			if(p.live&&i<20&&p.distance<120){
				scans.get(i).plane.updateSimData();
			}

			if((System.currentTimeMillis()-plane.lastSimDataUpdate)>20000L){
				toRemove.add(p.key);
			}
		}
		
		try {
			if(you.updatePlaneOnly()){
				
				you.updateSimData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		scans.clear();
		
		
		for(String key:toRemove){
			
				AIPlane plane=planes.get(key);
				planeids.remove(plane.id);
				planes.remove(key);
				try {
					// Sends a zero pose with gear 0 for the slot of each removed plane.
					ai.movePlane(plane.id,0,0,0,0,0,0,0,"default");
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		toRemove.clear();
		
		this.notifyAll();
	}

	
	public synchronized boolean hasUpdate(){
		this.notifyAll();
		
		if(planes.size()>0) return true;
		return false;
	}


	public synchronized boolean containsKey(String k) {

		this.notifyAll();
		return planes.containsKey(k);
	}

	public synchronized void clear(){
		planes = new Hashtable<String,AIPlane>();
		planeids = new Hashtable<Integer,AIPlane>();
		this.notifyAll();

	}
	public synchronized AIPlane get(String k) {
		AIPlane r=planes.get(k);
		this.notifyAll();
		return r;

	}

	public synchronized AIPlane get(Integer id) {
		AIPlane r=planeids.get(id);
		notifyAll();
		if(r==null) return null;
		//if you are live and the squawk matches, remove it
		if(r!=null&&!PlaneData.replayMe&&r.squawk.equals(ai.squawk)){
			return null;
		}
		return r;
	}


	/**
	 * Finds the smallest unused positive id in place. Each id k in 1..size negates list[k-1], and
	 * the first positive index i gives i+1. Ids {1,3} give [-1,3], so 2; ids {1,2} give 3.
	 */
	private int getNewPlaneSlot(){
		//ids in use
		int size=planes.size();
		int list[]=new int[size];
		int i=0;

		for(String key:planes.keySet()){
			list[i]=planes.get(key).id;
			i++;
		}
		for(i=0;i<size;i++){
			//mark the slot of each id in use by negating it
			if(Math.abs(list[i])-1<size){
				if(list[Math.abs(list[i])-1]>0){
					list[Math.abs(list[i])-1]=-list[Math.abs(list[i])-1];
				}
			}
		}
		//find the index of a positive value in this list, that index will be our new number
		for(i=0;i<size;i++){
			if(list[i]>0){
				return i+1;
			}
		}
		return size+1;
	}


	public synchronized AIPlane add(String k) {

		//get new designation
		AIPlane p=new AIPlane(ai, getNewPlaneSlot());

		planes.put(k, p);
		planeids.put(p.id, p);
		
		
		this.notifyAll();

		return p;

	}

}

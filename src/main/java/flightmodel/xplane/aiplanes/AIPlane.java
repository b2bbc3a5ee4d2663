/*
 * Moves one remote aircraft smoothly between the position fixes the controller receives for it,
 * then passes the resulting pose to the simulator. updatePlaneOnly reads the newest fix, and
 * movePlanev2 turns the previous and newest fixes into rates of change for lat, lon, alt, bank and
 * pitch. The pose is then projected from the previous fix by the time elapsed. updateSimData runs
 * that pose through LLASimulation and sends it to the controller, so it should follow
 * updatePlaneOnly: the position stays null until a fix arrives.
 */
package flightmodel.xplane.aiplanes;

import flightmodel.xplane.aiplanes.math.LLASimulation;

import util.GeoCalc;
import util.LatLong;
import util.json.JSONObject;

public class AIPlane {
	Double targetpitch,pitch;
	double gearVal = 1;
	String airframe = "default";
	boolean settingGear = false;
	
	String callsign;

	AIController ai;
	int id;
	Double lat,lon,alt;
	/**
	 * Rates per tick of the fix timestamps, set in movePlanev2: vx for latitude, vz for longitude,
	 * vy for altitude, vb for bank and vp for pitch.
	 */
	Double vx,vy,vz,vb,vp;
	Double vh;
	Double targetHeading;
	Double targetlon;
	Double targetlat;
	Double targetalt;
	Double lasttargetalt;
	Double lasttargetheading;
	Double lasttargetlat;
	Double lasttargetlon;
	Double heading;
	long lastUpdate,currentUpdate,latestUpdate;
	LatLong lastLL;
	/**
	 * Shared by every plane; scales the wrapped heading change before it becomes a target bank.
	 */
	static double headingchangespeed=12D;
	Double targetbank,bank,lastbank,lastPitch;
	public String squawk;
	
	
	LLASimulation simulation;
	/**
	 * Wall-clock time of the last accepted fix; AIPlanes drops the plane once this is more than 20
	 * seconds old.
	 */
	long lastSimDataUpdate;

	public AIPlane(AIController controller,int id){
		ai=controller;
		this.bank=0D;
		this.lastbank=0D;
		this.lastPitch=0D;
		this.pitch=0D;
		this.id=id;
		vh=0D;
		targetHeading=0D;
		
		simulation=new LLASimulation(0.01);
		lastSimDataUpdate=System.currentTimeMillis();
	}


	/**
	 * Returns 120 while no position is known, the same value AIPlanes ranks as out of range, 0 on
	 * an exact match, and 1 if GeoCalc throws.
	 */
	public double getDistance(double lat,double lon,double height){
		if(this.lat==null||this.lon==null){
			return 120;
		}

		if(this.lat==lat&&this.lon==lon){
			return 0;
		}
		double dist=1;
		try{
			dist=GeoCalc.getDistance(this.lat, this.lon,lat,lon);
		}catch(Exception e){
			e.printStackTrace();
		}
			return dist;
	
	}
	
	public void setGear(int v){
		gearVal=v;
	}

	public synchronized boolean updatePlaneOnly() throws Exception{
		
		
		LatestPlaneData last=ai.getLatest(id);
		if(last==null) return false;
		
		movePlanev2(last);
		
		if(lasttargetlat==null||lasttargetheading==null){
			return false;
		}
		long averageGap=0;
		//time since the previous update
		currentUpdate=last.timeNow;
		// Measured from the previous fix's timestamp, so when the gap equals the segment length
		// the pose lands on the newest fix.
		averageGap=currentUpdate-lastUpdate;

		//extrapolate from the last target position using the velocities
		lat=lasttargetlat+vx*averageGap;
		lon=lasttargetlon+vz*averageGap;
		alt=lasttargetalt+vy*averageGap;

		if(averageGap>0){
			try{
				LatLong ll1=new LatLong(lasttargetlat,lasttargetlon);
				LatLong ll2=new LatLong(targetlat,targetlon);
				if(!ll1.equals(ll2)){
					heading=GeoCalc.getHeading(new LatLong(lasttargetlat,lasttargetlon),new LatLong(targetlat,targetlon));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		bank=lastbank+vb*averageGap;

		pitch=lastPitch+vp*averageGap;
		if(pitch>16) pitch=16D;
		if(pitch<-16)pitch=-16D;

		if(bank>40D){
			bank=40D;
		}else if(bank<-40D){
			bank=-40D;
		}

		notifyAll();
		return true;

	}
	
	public synchronized void updateSimData() throws Exception{
		simulation.xPos=lat;
		simulation.yPos=lon;
		simulation.alt=alt;
		simulation.frame();
		
		double[] pos=simulation.get();
		ai.movePlane(id,pos[0],pos[1],pos[2],heading,pitch,bank,gearVal,airframe);
	
		
	}
	
	private void movePlanev2(LatestPlaneData current) throws Exception{
		
		// First fix: snap the pose to it and return; lasttargetlat stays null, so updatePlaneOnly
		// reports no pose on this call.
		if(lasttargetlat==null&&lasttargetlon==null){
			//just set position, ignore heading
			
			lat=targetlat=current.lat;
			lon=targetlon=current.lon;
			alt=targetalt=current.alt;


			lastUpdate=current.previousData.timeStamp;
			latestUpdate=current.timeStamp;
			
			
			lasttargetlon=targetalt;
			
			notifyAll();
			return;

		} 
		
		//only do something if current update is different from the latest update
		
		if(current.timeStamp==latestUpdate || current.previousData.timeStamp==current.timeStamp) return;

		
		lastSimDataUpdate=System.currentTimeMillis();

		//take the previous update as the start of the new segment
		latestUpdate=current.timeStamp;
		
		
		
		lastUpdate=current.previousData.timeStamp;
		lasttargetlat=current.previousData.lat;
		lasttargetlon=current.previousData.lon;
		lasttargetalt=current.previousData.alt;
		lasttargetheading=targetHeading;

		targetlat=current.lat;
		targetlon=current.lon;
		targetalt=current.alt;
		lastLL=new LatLong(current.lat,current.lon);
		
		if(!new LatLong(lasttargetlat,lasttargetlon).equals(lastLL.lat,lastLL.lon)){
			targetHeading=GeoCalc.getHeading(new LatLong(lasttargetlat,lasttargetlon), lastLL);
		} else {
			targetHeading=lasttargetheading;
		}
		if(targetHeading==null){
			targetHeading=0D;
		}
		double heading_change=0;
		
		// Never 0: a fix whose previous fix shares its timestamp is skipped above.
		long averageGap=latestUpdate-lastUpdate;
		if(heading==null){
			heading=(double)current.heading;
		}
		//update velocities
		
		vx=(targetlat-lasttargetlat)/averageGap;
		vz=(targetlon-lasttargetlon)/averageGap;
		vy=(targetalt-lasttargetalt)/averageGap;

		//calculate the angle difference between the last and the new target heading

		heading_change=(targetHeading-lasttargetheading);
		// Wraps into -180..180 so the turn goes the short way, e.g. 350 to 10 gives -340, then
		// +20.
		if(heading_change>180) heading_change=heading_change-360;
		if(heading_change<-180)heading_change=heading_change+360;

		// Example: 20 degrees over a gap of 1000 gives 20*12/1000=0.24 and a targetbank of 720,
		// which updatePlaneOnly clamps to 40.
		heading_change=heading_change*headingchangespeed/averageGap;

		lastbank=bank;
		
		//heading_change per second to roll per second
		targetbank=heading_change*3000D;

		vb=(targetbank-lastbank)/averageGap;
		lastPitch=pitch;

		// Grows with the absolute vertical rate and is never negative; a rate of 0.02 gives 7.75.
		targetpitch=(vy<0?vy*-1D:vy)*387.5;
		//clamp to range
		if(targetpitch>16) targetpitch=16D;
		if(targetpitch<-16)targetpitch=-16D;

		vp=(targetpitch-lastPitch)/averageGap;
		
	}


	/**
	 * Reads the position under the plane's lock; the fields are null until the first fix.
	 */
	public synchronized JSONObject getMapJSON() {

		JSONObject obj=new JSONObject();
		obj.put("lat",lat);
		obj.put("lon",lon);
		obj.put("alt",alt);
		
		return obj;

	}
}

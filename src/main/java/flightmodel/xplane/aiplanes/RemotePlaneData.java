/*
 * Binary form of one remote plane: an id, lat, lon and alt, the values the, phi and psi, gear and
 * throttle, then the airframe name. fromBytes parses nine 8-byte fields followed by a string.
 * toBytes appends the same fields in the same order through the Bytes helper.
 */
package flightmodel.xplane.aiplanes;

import util.Bytes;

public class RemotePlaneData{
	/**
	 * Time of receipt; fromBytes overwrites it with the current clock rather than reading it from
	 * the bytes.
	 */
	public Double t=new Double(System.currentTimeMillis());//latest entry would be here
	public int planeID;
	public double lat;
	public double lon;
	public double alt;
	public double the;
	public double phi;
	public double psi;
	public double gear_deploy;
	public double throttle;
	public String airFrame="default";
	
	
	public static RemotePlaneData fromBytes(byte[] bytes) {
		RemotePlaneData planeData=new RemotePlaneData();
		planeData.planeID=(int)Bytes.toLong(Bytes.split(bytes,0,8));
		planeData.lat=Bytes.toDouble(Bytes.split(bytes,8,16));
		planeData.lon=Bytes.toDouble(Bytes.split(bytes,16,24));
		planeData.alt=Bytes.toDouble(Bytes.split(bytes,24,32));
		planeData.the=Bytes.toDouble(Bytes.split(bytes,32,40));
		planeData.phi=Bytes.toDouble(Bytes.split(bytes,40,48));
		planeData.psi=Bytes.toDouble(Bytes.split(bytes,48,56));
		planeData.gear_deploy=Bytes.toDouble(Bytes.split(bytes,56,64));
		planeData.throttle=Bytes.toDouble(Bytes.split(bytes,64,72));
		try{
			// Everything from byte 72 on is the airframe name; on any decode error it falls back
			// to default.
			planeData.airFrame=Bytes.BytestoString(Bytes.split(bytes, 72,bytes.length));
		}catch(Exception e){
			e.printStackTrace();
			planeData.airFrame="default";
			
		}
		planeData.t=(double)System.currentTimeMillis();
		return planeData;
	}
	
	
	public byte[] toBytes() {
		
		byte[] bytes=Bytes.toBytes(planeID);
		bytes=Bytes.append(bytes,Bytes.toBytes(this.lat));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.lon));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.alt));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.the));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.phi));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.psi));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.gear_deploy));
		bytes=Bytes.append(bytes,Bytes.toBytes(this.throttle));
		// A null or empty airframe is stored as default on the object itself before encoding.
		if(airFrame==null||airFrame.length()==0){
			this.airFrame="default";
		}
		bytes=Bytes.append(bytes,Bytes.stringtoBytes(this.airFrame));
		return bytes;
	}

	
	
}

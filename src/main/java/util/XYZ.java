/*
 * Three-coordinate point whose x and y double as latitude and longitude, linked to a cached
 * LatLong by asLatLong and updatePostion, and moved along a line by interpolate.
 */
package util;

public class XYZ {
	public Double x,y,z;
	LatLong latLong;
	/**
	 * Rejects NaN or infinite coordinates.
	 */
	public XYZ(Double x, Double y, Double z) throws Exception {
		if(x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite() || z.isNaN() || z.isInfinite())
			throw new Exception("NaN");
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public XYZ() {
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}
	public LatLong asLatLong() {
		latLong = new LatLong(x,y);
		return latLong;
	}
	/**
	 * Copies lat into x and lon into y; z is kept.
	 */
	public void updatePostion(LatLong latLong) {
		if(this.latLong == null){
			this.latLong = new LatLong(x, y);
		}
		this.latLong.lat = latLong.lat;
		this.latLong.lon = latLong.lon;
		this.x = latLong.lat;
		this.y = latLong.lon;
	}
	@Override
	public String toString(){
		return x+":"+y+":"+z;
	}
	public XYZ get() throws Exception {
		return new XYZ(x, y, z);
	}
	/**
	 * Sets this point to p0 + t·(p1 − p0); t 0.5 with x from 2 to 6 gives 4, and t outside 0..1
	 * extrapolates.
	 */
	public void interpolate(XYZ p0, XYZ p1,double t) {
		final double dx_01 = p1.x - p0.x;
		final double dy_01 = p1.y - p0.y;
		final double dz_01 = p1.z - p0.z;
	
		x = p0.x + dx_01 * t;
		y = p0.y + dy_01 * t;
		z = p0.z + dz_01 * t;
	}
}

package flightmodel.xplane.aiplanes.math;

/**
 * Smooths a plane's motion: xPos, yPos and alt hold the target latitude, longitude and altitude,
 * and each frame moves the shown position that fraction (step) of the way to it. The first frame
 * takes the target as it is.
 */
public class LLASimulation {
	public double xPos, yPos, alt;
	double step;
	double[] position;

	public LLASimulation(double step) {
		this.step = step;
	}

	public void frame() {
		if (position == null) {
			position = new double[] {xPos, yPos, alt};
			return;
		}
		position[0] += (xPos - position[0]) * step;
		position[1] += (yPos - position[1]) * step;
		position[2] += (alt - position[2]) * step;
	}

	public double[] get() {
		if (position == null)
			return new double[] {xPos, yPos, alt};
		return position.clone();
	}
}

package flightmodel.xplane.aiplanes.math;

// SKELETON (issue 8): replaced by the real class
public class LLASimulation {
    public double xPos, yPos, alt;
    public LLASimulation(double step) { }
    public void frame() { }
    public double[] get() { return new double[]{xPos, yPos, alt}; }
}

package util.audio.processing.util.math;

// SKELETON (issue 5): replaced by the real class
public class ComplexNumber {
    public ComplexNumber(float real, float imag) { }
}

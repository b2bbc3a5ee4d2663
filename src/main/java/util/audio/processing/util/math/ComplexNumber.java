/*
 * A mutable pair of float real and imaginary parts in public fields.
 */
package util.audio.processing.util.math;

public class ComplexNumber {

    public float real;
    public float imag;

    public ComplexNumber(float real, float imag) {
        this.real = real;
        this.imag = imag;
    }
}

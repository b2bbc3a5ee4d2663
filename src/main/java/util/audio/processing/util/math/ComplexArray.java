package util.audio.processing.util.math;

import java.util.Arrays;

public class ComplexArray {

    public double[] real;
    public double[] imag;

    public ComplexArray(int number) {
        init(number);
    }

    public ComplexArray(double[] first, double[] second) {
        // Null, empty or unequal-length inputs return early, leaving real and imag null, as
        // init(0) does, rather than throwing.
        if (first == null || second == null || first.length != second.length || first.length == 0)
            return;

        init(first.length);
        System.arraycopy(first,0, this.real,0, first.length);
        System.arraycopy(second,0, this.imag,0, second.length);
    }

    public ComplexArray(ComplexArray array) {
        // Copies both arrays, so the new instance shares no storage with the source.
        this(array.real, array.imag);
    }

    /*
    Allocates zero-filled arrays of the given length, or clears them when the length is not positive
     */
    public void init(int i) {
        if (i > 0) {
            real = new double[i];
            imag = new double[i];
            Arrays.fill(real, 0.0);
            Arrays.fill(imag, 0.0);
        } else {
            real = null;
            imag = null;
        }
    }

    public ComplexNumber get(int index) {
        // Narrows each double to float, so precision is lost.
        return new ComplexNumber((float)real[index], (float)imag[index]);
    }
}

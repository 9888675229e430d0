package app.galois;

import java.util.Arrays;

/**
 * A polynomial over a GaloisField. The coefficients run from the highest degree down to the
 * constant term; leading zeros are dropped, so the zero polynomial is {0}.
 */
final class GaloisPolynomial {
    private final GaloisField field;
    private final int[] coefficients;

    GaloisPolynomial(GaloisField field, int[] coefficients) {
        this.field = field;
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        this.coefficients = Arrays.copyOfRange(coefficients, first, coefficients.length);
    }
}

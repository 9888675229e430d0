package app.galois;

/**
 * A polynomial over a GaloisField, its coefficients from the highest degree down to the constant
 * term.
 */
final class GaloisPolynomial {
    private final GaloisField field;
    private final int[] coefficients;

    GaloisPolynomial(GaloisField field, int[] coefficients) {
        this.field = field;
        this.coefficients = coefficients;
    }
}

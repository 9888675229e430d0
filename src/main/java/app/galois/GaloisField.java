/*
 * Builds exponent and logarithm tables for a binary extension field of the given size, taking 2 as
 * the generator and reducing by the primitive polynomial. Multiplication, inversion and logarithms
 * are then table lookups, and addition is XOR. The preset fields are shared constants built once.
 */
package app.galois;

public final class GaloisField {
  
  public static final GaloisField gf4096 = new GaloisField(0x1069, 4096, 1);
  
  public static final GaloisField gf1024 = new GaloisField(0x409, 1024, 1);
 
  public static final GaloisField gf64 = new GaloisField(67, 64, 1);
 
  public static final GaloisField gf16 = new GaloisField(0x13,16,1);

  public static final GaloisField gf256Poly285 = new GaloisField(0x11d, 256, 0);

  public static final GaloisField gf256Poly301 = new GaloisField(0x12d, 256, 1);

  private final int[] expTable;
  
  private final int[] logTable;
  
  private final int size;
  
  private final int primitivePolynomial;
  
  private final int generatorBase;
  
  private final GaloisPolynomial zeroPolynomial;


  public GaloisField(int primitive, int size, int b) {
    this.primitivePolynomial = primitive;
    this.size = size;
    this.generatorBase = b;

    this.expTable = new int[size];
    this.logTable = new int[size];
    // Each step doubles x; once it reaches size, the polynomial is XORed in and the result masked
    // with size-1, which needs size to be a power of two.
    int x = 1;
    for (int i = 0; i < size; i++) {
      expTable[i] = x;
      x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
      if (x >= size) {
        x ^= primitive;
        x &= (size-1);
      }
    }
    // Index size-1 is skipped, so logTable[1] stays 0.
    for (int i = 0; i < size-1; i++) {
      logTable[expTable[i]] = i;
    }
    // logTable[0] == 0; but this should never be used
    zeroPolynomial = new GaloisPolynomial(this, new int[]{0});
    new GaloisPolynomial(this, new int[]{1});
  }

  GaloisPolynomial monomial(int degree, int coefficient) {
    if (degree < 0) {
      throw new IllegalArgumentException();
    }
    if (coefficient == 0) {
      return zeroPolynomial;
    }
    int[] coefficients = new int[degree + 1];
    coefficients[0] = coefficient;
    return new GaloisPolynomial(this, coefficients);
  }

  static int add(int a, int b) {
    return a ^ b;
  }

  int exp(int a) {
    return expTable[a];
  }

   public int getGeneratorBase() {
    return generatorBase;
  }

  GaloisPolynomial getZeroPolynomial() {
    return zeroPolynomial;
  }

  int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    // Computes alpha^(size-1-log a); e.g. in the 16-element field an element with log 3 maps to
    // expTable[12].
    return expTable[size - logTable[a] - 1];
  }

  int log(int a) {
    if (a == 0) {
      throw new IllegalArgumentException();
    }
    return logTable[a];
  }

  int multiply(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    // Logs add modulo size-1; e.g. with size 16, logs 10 and 9 give expTable[4].
    return expTable[(logTable[a] + logTable[b]) % (size - 1)];
  }

  @Override
  public String toString(){
    return "GF(0x" + Integer.toHexString(primitivePolynomial) + ',' + size + ')';
  }
  

}

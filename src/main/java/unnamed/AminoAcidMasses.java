package unnamed;

/**
 * A residue's index is its letter minus 'A'. Letters without a residue read 0, so callers must
 * treat 0 as absent rather than as a mass.
 */
public final class AminoAcidMasses {
    /**
     *  Monoisotopic residue masses indexed by one-letter code ('A' to 'Z'), 0 for letters
     *  without a residue, followed by a large sentinel value.
     */
    public static final float[] residueMasses = new float[]{71.03711f, 0f, 103.00919f, 115.02694f, 129.04259f, 147.0684f, 57.02146f,
            137.05891f, 113.08406f, 0f, 128.09496f, 113.08406f, 131.0405f,  114.04293f,
            237.14774f, 97.05276f,  128.05858f, 156.1011f,  87.03203f   ,101.04768f,
            150.95363f, 99.06841f,  186.07932f, 0f,         163.06332f,  0f, 9999999f};
}

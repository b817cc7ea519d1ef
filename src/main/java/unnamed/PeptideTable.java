/*
 * Holds a growable table of peptide entries in fixed-size blocks and offers static helpers for
 * fragment-ion math and spectrum statistics. Callers obtain an index from nextIndex and then read
 * or write that entry's start, length bits, mass, flag and modification sites through the
 * accessors, each of which splits the index into a block number and an offset. The static methods
 * build singly charged N- and C-terminal ion m/z values from a sequence, match them against a
 * scan's peaks to produce a MatchSummary, and compute a median, a scaled median absolute
 * deviation, an evenly resampled spectrum, a five-point smoothed array and a Pearson correlation.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

public final class PeptideTable {

    /**
     * Number of entries handed out so far, which is also the index the next call to nextIndex
     * returns.
     */
    public int count;
    /**
     * Total slots across all allocated blocks; grows by 1048576 each time a block is added.
     */
    private int capacity = 0;
    // Storage is split into blocks of 1048576 entries; peptideData holds two ints per entry.
    public ArrayList<int[]> peptideData;
    /**
     * masses, flags and modSites run parallel to peptideData: block b, offset o in each list
     * belongs to the same entry.
     */
    public ArrayList<float[]> masses;
    public ArrayList<boolean[]> flags;
    /**
     * Each slot holds the array reference passed to setModSites, or null until then.
     */
    public ArrayList<boolean[][]> modSites;

    /**
     * Returns the distinct m/z values of all N-terminal prefix ions and C-terminal suffix ions,
     * once for each terminal value in addNTermMz and addCTermMz. Prefixes and suffixes run from
     * one residue up to length minus one, so a 4-residue peptide with one value in each array
     * yields at most 3 + 3 values. modAmounts needs an entry per residue, and each residue must be
     * an uppercase letter within residueMasses.
     */
    public static double[] collectIonMasses(String peptide, float[] modAmounts, float nTermPeptideMass, float cTermPeptideMass,
                                            double[] addNTermMz, double[] addCTermMz) {
        Set<Double> ionMasses = new HashSet();
        char[] cs = peptide.toCharArray();
        // proton mass
        float total = 1.00727632F;


        int i;
        for (double termMz : addNTermMz) {
            double mass;
            // i only takes the value 1, so the mass is divided by one and the result is a singly
            // charged m/z.
            for (i = 1; i <= 1; ++i) {
                mass = (double) (nTermPeptideMass + termMz);
                for (int pos = 0; pos < cs.length - 1; ++pos) {
                    // Subtracting 65, the code of 'A', maps uppercase letters to residueMasses
                    // slots; each step extends the prefix by one residue plus its modification.
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    ionMasses.add((double) ((mass / (double) i) + total));
                }
            }
        }

        for (double termMz : addCTermMz) {
            double mass;
            for (i = 1; i <= 1; ++i) {
                mass = (double) (cTermPeptideMass + termMz);
                // Walks from the last residue toward the start and stops before position 0, so the
                // whole peptide is never emitted as an ion.
                for (int pos = cs.length - 1; pos > 0; --pos) {
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    ionMasses.add((double) ((mass / (double) i) + total));
                }
            }
        }

        // The set drops equal values, and its iteration order decides the array order, which is
        // therefore unspecified.
        return ionMasses.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Same prefix and suffix ions as collectIonMasses, but kept in separate sets so that ret[0]
     * holds N-terminal and ret[1] C-terminal m/z values, each without duplicates; a value found on
     * both sides appears in both arrays.
     */
    public static double[][] collectIonMassPair(String peptide, float[] modAmounts, float nTermPeptideMass, float cTermPeptideMass,
                                            double[] addNTermMz, double[] addCTermMz) {
        Set<Double> n = new HashSet();
        Set<Double> c = new HashSet();
        char[] cs = peptide.toCharArray();
        // proton mass
        float total = 1.00727632F;


        int i;
        for (double termMz : addNTermMz) {
            double mass;
            for (i = 1; i <= 1; ++i) {
                mass = (double) (nTermPeptideMass + termMz);
                for (int pos = 0; pos < cs.length - 1; ++pos) {
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    n.add((double) ((mass / (double) i) + total));
                }
            }
        }

        for (double termMz : addCTermMz) {
            double mass;
            for (i = 1; i <= 1; ++i) {
                mass = (double) (cTermPeptideMass + termMz);
                for (int pos = cs.length - 1; pos > 0; --pos) {
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    c.add((double) ((mass / (double) i) + total));
                }
            }
        }
        double[][] ret = new double[2][];
        ret[0] = n.stream().mapToDouble(Double::doubleValue).toArray();
        ret[1] = c.stream().mapToDouble(Double::doubleValue).toArray();
        return ret;
    }

    /**
     * Matches each singly charged prefix and suffix ion against the scan and summarizes which
     * cleavage sites were seen, the longest stretch between seen sites and the intensity-weighted
     * mean ppm error. scanMzs and scanIntensities are read as parallel arrays and need not be
     * sorted, since every peak is checked for every ion.
     */
    public static MatchSummary matchPeaks(char[] cs, float[] modAmounts, float nTermPeptideMass, float cTermPeptideMass, double[] addNTermMz, double[] addCTermMz,
                                          float[] scanMzs, float[] scanIntensities, double peakMatchTolerance, int peakMatchToleranceUnit) {
        // Both arrays are indexed by cleavage site: slot k means the cut after residue k.
        boolean[] sharedN = new boolean[cs.length];
        boolean[] sharedC = new boolean[cs.length];
        double sumError = 0.0;
        double sumIntensity = 0.0;


        int i;
        for (double termMz : addNTermMz) {
            double mass;
            for (i = 1; i <= 1; ++i) {
                mass = (double) (nTermPeptideMass + termMz);
                for (int pos = 0; pos < cs.length - 1; ++pos) {
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    double ionMz = (double) ((mass / (double) i) + 1.00727632F);
                    // unit 1 means the tolerance is given in ppm
                    double tol = peakMatchToleranceUnit == 1 ? peakMatchTolerance * 1.0E-6D * ionMz : peakMatchTolerance;
                    float matchedIntensity = 0.0F;
                    double matchedError = 0.0;

                    // Keeps the most intense peak strictly inside the tolerance and records its
                    // error in ppm; peaks with zero or negative intensity never match, because
                    // matchedIntensity starts at 0.
                    for (int peak = 0; peak < scanMzs.length; ++peak) {
                        if (Math.abs(ionMz - (double) scanMzs[peak]) < tol && scanIntensities[peak] > matchedIntensity) {
                            matchedIntensity = scanIntensities[peak];
                            matchedError = Math.abs(ionMz - (double) scanMzs[peak]) * 1000000.0 / ionMz;
                        }
                    }

                    if (matchedIntensity > 0.0F) {
                        // Errors are weighted by peak intensity so the final ratio is an
                        // intensity-weighted mean.
                        sumError += matchedError * (double) matchedIntensity;
                        sumIntensity += (double) matchedIntensity;
                        sharedN[pos] = true;
                    }
                }
            }
        }

        for (double termMz : addCTermMz) {
            double mass;
            for (i = 1; i <= 1; ++i) {
                mass = (double) (cTermPeptideMass + termMz);
                for (int pos = cs.length - 1; pos > 0; --pos) {
                    mass += (double) (AminoAcidMasses.residueMasses[cs[pos] - 65] + modAmounts[pos]);
                    double ionMz = (double) ((mass / (double) i) + 1.00727632F);
                    // With unit 1, 10 ppm at m/z 500 gives a window of 0.005; any other unit uses
                    // peakMatchTolerance as an absolute m/z width.
                    double tol = peakMatchToleranceUnit == 1 ? peakMatchTolerance * 1.0E-6D * ionMz : peakMatchTolerance;
                    float matchedIntensity = 0.0F;
                    double matchedError = 0.0;

                    for (int peak = 0; peak < scanMzs.length; ++peak) {
                        if (Math.abs(ionMz - (double) scanMzs[peak]) < tol && scanIntensities[peak] > matchedIntensity) {
                            matchedIntensity = scanIntensities[peak];
                            matchedError = Math.abs(ionMz - (double) scanMzs[peak]) * 1000000.0 / ionMz;
                        }
                    }

                    if (matchedIntensity > 0.0F) {
                        sumError += matchedError * (double) matchedIntensity;
                        sumIntensity += (double) matchedIntensity;
                        // The suffix starting at pos is the cut after residue pos - 1, so this
                        // lines up with sharedN, whose slot pos is the cut after residue pos.
                        sharedC[pos - 1] = true;
                    }
                }
            }
        }

        int numShared = 0;
        int longestRun = 0;
        // sharedAll[k] marks the cut after residue k - 1; slot 0 and the last slot stand for the
        // two peptide ends.
        boolean[] sharedAll = new boolean[sharedN.length + 1];

        for (int i1 = 0; i1 < sharedN.length; ++i1) {
            sharedAll[i1 + 1] = sharedN[i1] || sharedC[i1];
            // Counts cut sites confirmed by both an N-terminal and a C-terminal ion.
            if (sharedN[i1] && sharedC[i1]) {
                ++numShared;
            }
        }

        // The two ends count as seen so runs can start at the N-terminus and end at the
        // C-terminus; the last slot is false after the loop because slot length - 1 of sharedN and
        // sharedC is never set.
        sharedAll[0] = true;
        sharedAll[sharedAll.length - 1] = true;
        int run = 0;

        // A run of r true slots spans r - 1 residues between seen sites, and the longest span is
        // kept. For a 4-residue peptide with cuts after residues 0 and 1 seen, sharedAll is [T, T,
        // T, F, T]: the run of 3 ends at slot 3 giving 2, the final run of 1 gives 0, so
        // longestRun is 2.
        for (int k = 0; k < sharedAll.length; ++k) {
            if (sharedAll[k]) {
                ++run;
                // The last slot is always true, so the final run is closed here rather than in the
                // else branch.
                if (k == sharedAll.length - 1 && run - 1 > longestRun) {
                    longestRun = run - 1;
                }
            } else {
                if (run - 1 > longestRun) {
                    longestRun = run - 1;
                }

                run = 0;
            }
        }

        // Below 0.001 total matched intensity the ppm average is reported as 0 instead of dividing
        // by a near-zero sum.
        return new MatchSummary(numShared, longestRun, sumIntensity < 0.001D ? 0.0D : sumError / sumIntensity);
    }

    /**
     * Sorts the values as an array and takes the middle one, or the mean of the two middle ones
     * for an even count; 1, 2, 3, 4 gives 2.5.
     */
    public static double median(DoubleArrayList input) {
        if (input.isEmpty()) {
            System.err.println("There is no element in the input list.");
            // An empty list ends the whole process with status 1; the return is never reached.
            System.exit(1);
            return 0.0D;
        } else {
            double[] tInput = input.toArray();
            Arrays.parallelSort(tInput);
            if (tInput.length % 2 == 0) {
                return (tInput[tInput.length / 2] + tInput[tInput.length / 2 - 1]) / 2.0D;
            } else {
                return tInput[input.size() / 2];
            }
        }
    }

    /**
     * Scales the median of absolute deviations from the given median by 1.4826, the usual factor
     * that makes it estimate the standard deviation of normally distributed data; an empty input
     * exits through median.
     */
    public static double medianAbsoluteDeviation(DoubleArrayList input, double median) {
        DoubleArrayList diff = new DoubleArrayList(input.size());
        input.forEach((each) -> {
            diff.add(Math.abs(each - median));
        });
        return 1.4826D * median(diff);
    }

    /**
     * Resamples a spectrum onto len evenly spaced m/z values from the first to the last input m/z,
     * where len is intensities.length, writing into the caller's mzsNew and intensitiesNew, which
     * need at least len slots. mzs must be sorted ascending for the binary search.
     */
    public static void interpolate(double[] mzs, float[] intensities, double[] mzsNew, float[] intensitiesNew) {
        int len = intensities.length;
        double step = (mzs[len - 1] - mzs[0]) / (double) (len - 1);

        for (int i = 0; i < len; ++i) {
            mzsNew[i] = mzs[0] + (double) i * step;
        }

        // Endpoints are copied directly because the new grid starts and ends at the same m/z
        // values as the input.
        intensitiesNew[0] = intensities[0];
        intensitiesNew[len - 1] = intensities[len - 1];

        for (int i = 1; i < len - 1; ++i) {
            int ret = Arrays.binarySearch(mzs, mzsNew[i]);
            if (ret < 0) {
                // A miss returns -(insertion point) - 1, so lower and upper are the input points
                // on either side. For mzs 100, 101, 104 the grid point 102 gives ret -3, lower 1,
                // upper 2, and intensity I1 + (102 - 101) * (I2 - I1) / 3.
                int lower = Math.max(0, -1 * ret - 2);
                int upper = Math.min(len - 1, -1 * ret - 1);
                intensitiesNew[i] = (float) ((double) intensities[lower] + (mzsNew[i] - mzs[lower]) * (double) (intensities[upper] - intensities[lower]) / (mzs[upper] - mzs[lower]));
            } else {
                intensitiesNew[i] = intensities[ret];
            }
        }

    }

    // Five-point smoothing with the weights -3, 12, 17, 12, -3 over 35.
    public static float[] smooth(float[] input) {
        // Arrays shorter than five come back unchanged as the same array object.
        if (input.length < 5) {
            return input;
        } else {
            float[] ret = new float[input.length + 4];
            // Two zeros pad each side, so the first and last two outputs are pulled toward zero.
            System.arraycopy(input, 0, ret, 2, input.length);
            float[] ret2 = new float[input.length];

            for (int i = 2; i < ret.length - 2; ++i) {
                // Weights sum to 35, so a flat interior keeps its value: an all-ones input of
                // length 5 gives 1 in the middle but 26/35 at each end.
                ret2[i - 2] = (float) ((17.0D * (double) ret[i] + 12.0D * (double) (ret[i - 1] + ret[i + 1]) - 3.0D * (double) (ret[i - 2] + ret[i + 2])) / (double) 35.0F);
            }
            return ret2;
        }
    }

    /**
     * Normalizes the scores in scoreBoard[start, end) to sum to one, treating null entries as 0,
     * and returns their Pearson correlation with yerr, which must have end - start entries or a
     * RuntimeException is thrown.
     */
    public static double correlation(FrequencyIndex.Estimate[] scoreBoard, int start, int end, double[] yerr) {
        double[] Y = new double[end - start];
        double sum = 0.0D;

        int i2;
        for (i2 = start; i2 < end; ++i2) {
            if (scoreBoard[i2] != null) {
                Y[i2 - start] = scoreBoard[i2].score;
                sum += Y[i2 - start];
            }
        }

        if (Y.length != yerr.length) {
            throw new RuntimeException("Correlation calculation error: length of two arrays are not equal.");
        } else {

            for (i2 = 0; i2 < Y.length; ++i2) {
                Y[i2] = Y[i2] / sum;
            }

            double valueM1 = mean(Y);
            double valueM2 = mean(yerr);
            double value1 = 0.0D;
            double value2 = 0.0D;
            double value3 = 0.0D;

            for (int i1 = 0; i1 < Y.length; ++i1) {
                double zm1 = Y[i1] - valueM1;
                double zm2 = yerr[i1] - valueM2;
                value1 += zm1 * zm2;
                value2 += Math.pow(zm1, 2.0D);
                value3 += Math.pow(zm2, 2.0D);
            }

            // Returns 0 when the covariance or the spread of Y is zero instead of dividing.
            if (value1 != 0.0D && value2 != 0.0D) {
                return value1 / Math.sqrt(value2 * value3);
            } else {
                return 0.0D;
            }
        }
    }

    /**
     * Arithmetic mean; an empty array gives NaN from 0.0 / 0.
     */
    private static double mean(double[] values) {
        double sum = 0.0D;

        for (double value : values) {
            sum += value;
        }

        return sum / (double) values.length;
    }

    /**
     * No block exists until the first nextIndex call, since count and capacity both start at 0.
     */
    public PeptideTable() {
        this.count = 0;
        this.peptideData = new ArrayList();
        this.masses = new ArrayList();
        this.flags = new ArrayList();
        this.modSites = new ArrayList();
    }

    /**
     * Returns the next free index, first adding one block to every list when all slots are used.
     * Each block holds 1048576 entries, so after 2048 blocks capacity passes the int range.
     */
    public final int nextIndex() {
        if (this.count == this.capacity) {
            this.peptideData.add(new int[2097152]);
            this.masses.add(new float[1048576]);
            this.flags.add(new boolean[1048576]);
            this.modSites.add(new boolean[1048576][]);
            this.capacity += 1048576;
        }

        // capacity turns negative once it overflows the int range
        if (this.capacity < 0) {
            System.err.print("Too many peptides were generated! Could not continue. The limit is approximately 2 billion peptides. \n" +
                    "If running using FragPipe: in MSFragger tab, use “Split database” option (requires python; see Configuration page of FragPipe). " +
                    "Set “Split database” parameter to 2. If the program continues to crash, gradually increase the “Split database” value (e.g. " +
                    "to 4, then to 8, etc.) until the program runs successfully.\n" +
                    "Alternatively, or in combination with the “Split database” option, consider the following options: " +
                    "reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n");
            System.exit(1);
            return -1;
        } else {
            return this.count++;
        }
    }

    public final int getStart(int idx) {
        // Index idx lives in block idx / 1048576 at offset idx % 1048576; peptideData uses two
        // ints per entry and the first holds the start, so idx 1048577 reads int 2 of block 1.
        return this.peptideData.get(idx / 1048576)[2 * (idx % 1048576)];
    }

    public final float getMass(int idx) {
        return this.masses.get(idx / 1048576)[idx % 1048576];
    }

    public final void setMass(int idx, float mass) {
        this.masses.get(idx / 1048576)[idx % 1048576] = mass;
    }

    public final void setFlag(int idx, boolean value) {
        this.flags.get(idx / 1048576)[idx % 1048576] = value;
    }

    public final boolean getFlag(int idx) {
        return this.flags.get(idx / 1048576)[idx % 1048576];
    }

    /**
     * Stores the given array reference itself as the entry's modification sites.
     */
    public final void setModSites(int idx, boolean[] modSites) {
        this.modSites.get(idx / 1048576)[idx % 1048576] = modSites;
    }

    public final boolean[] getModSites(int idx) {
        return this.modSites.get(idx / 1048576)[idx % 1048576];
    }

    public final void setStart(int idx, int startPos) {
        this.peptideData.get(idx / 1048576)[2 * (idx % 1048576)] = startPos;
    }

    // Stores the low byte of length in the top 8 bits of the second int, keeping the lower 24 bits.
    public final void setLength(int idx, int length) {
        // Example: length 3 with lower bits 5 gives 50331653. Lengths above 255 keep only their
        // low byte.
        this.peptideData.get(idx / 1048576)[2 * (idx % 1048576) + 1] = (length & 255) << 24 | this.peptideData.get(idx / 1048576)[2 * (idx % 1048576) + 1] & 16777215;
    }

    /**
     * Immutable result of matchPeaks.
     */
    public static final class MatchSummary {
        public final int sharedPeaks;
        public final int longestRun;
        public final double weightedAveragePpm;

        public MatchSummary(int sharedPeaks, int longestRun, double weightedAveragePpm) {
            this.sharedPeaks = sharedPeaks;
            this.longestRun = longestRun;
            this.weightedAveragePpm = weightedAveragePpm;
        }
    }
}

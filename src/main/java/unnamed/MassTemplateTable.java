/*
 * Builds a dense lookup of Spectrum2 templates indexed by rounded precursor mass, filling every
 * empty slot between two given templates with a weighted blend of them. massToIndex subtracts the
 * stored minMass from the rounded mass to find a slot, so it only matches the table after the
 * constructor has set minMass. Static helpers write and read int, float and packed boolean arrays
 * in fixed-size chunks through data streams. Other helpers build short descriptions of the OS and
 * Java runtime and approximate a natural logarithm.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import lombok.SneakyThrows;
import umich.ms.util.StringUtils;

public class MassTemplateTable {

    /**
     * Rounded precursor mass of the first template, which maps to slot 0; it is -1 when the table
     * was built from an empty list.
     */
    private int minMass;
    /**
     * One slot per integer mass from the first to the last template, with no null entries once the
     * constructor has run on a non-empty list.
     */
    public Spectrum2[] templates;

    /**
     * Returns "?" for a missing or blank OS name or architecture so the string is always complete.
     */
    public static String describeSystem() {
        String osName = System.getProperty("os.name");
        osName = StringUtils.isNullOrWhitespace(osName) ? "?" : osName;
        String architecture = architectureName();
        architecture = StringUtils.isNullOrWhitespace(architecture) ? "?" : architecture;
        return "System OS: " + osName + ", Architecture: " + architecture;
    }

    /**
     * Keeps the ", " separators even when a property is blank, so a missing value shows up as an
     * empty field between commas.
     */
    public static String describeJava() {
        List<String> properties = Arrays.asList("java.version", "java.vm.name", "java.vm.vendor");
        StringBuilder sb = new StringBuilder("Java Info: ");
        for (int i = 0; i < properties.size(); ++i) {
            String key = properties.get(i);
            String value = System.getProperty(key);
            if (!StringUtils.isNullOrWhitespace(value)) {
                sb.append(value);
            }
            if (i < (properties.size() - 1)) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Mixes two templates linearly, where leftWeight 1.0 returns the left values and 0.0 the
     * right; with weight 0.25 a left mass of 100 and a right mass of 104 give 103.
     */
    private static Spectrum2 blend(Spectrum2 left, double leftWeight, Spectrum2 right) {
        if (leftWeight < 0.0 || leftWeight > 1.0) {
            throw new IllegalArgumentException("Weight must be in range [0.0 - 1.0]");
        }
        double rightWeight = 1.0 - leftWeight;
        // The result takes the longer peak count, and the shorter template's extra positions
        // contribute zero.
        int peakCount = Math.max(left.getPeakCount(), right.getPeakCount());
        double totalIntensity = (left.getTotalIntensity() * leftWeight) + (right.getTotalIntensity() * rightWeight);

        double mass = (left.getPrecursorMz() * leftWeight) + (right.getPrecursorMz() * rightWeight);

        // Holds one value fewer than there are peaks, so only indices below peakCount - 1 are
        // filled.
        double[] dm = new double[peakCount - 1];
        double[] intensities = new double[peakCount];
        double[] noises = new double[peakCount];
        for (int p = 0; p < peakCount; ++p) {
            // gaps, intensities and noise are each weighted between the two templates;
            // values missing on the shorter side count as zero

            double leftGap = p < left.getPeakCount() - 1 ? left.getMz(p) : 0.0;
            double rightGap = p < right.getPeakCount() - 1 ? right.getMz(p) : 0.0;
            double leftIntensity = p < left.getPeakCount() ? left.getIntensity(p) : 0.0;
            double rightIntensity = p < right.getPeakCount() ? right.getIntensity(p) : 0.0;

            if (p < peakCount - 1) {
                dm[p] = (leftGap * leftWeight) + (rightGap * rightWeight);
            }

            noises[p] = (p < left.getPeakCount() ? left.getNoise(p) : 0.0) * leftWeight +
                        (p < right.getPeakCount() ? right.getNoise(p) : 0.0) * rightWeight;
            intensities[p] = leftIntensity * leftWeight + rightIntensity * rightWeight;
        }

        return new SerialPeakProfile(totalIntensity, mass, dm, intensities, noises);
    }

    /**
     * An empty list gives an empty table, and minMass is -1 in that case.
     */
    public MassTemplateTable(List<Spectrum2> templates) {
        if (templates.isEmpty()) {
            this.minMass = -1;
            this.templates = new Spectrum2[0];
            return;
        }
        {
            double prev = Double.NEGATIVE_INFINITY;
            for (Spectrum2 item : templates) {
                if (item == null) {
                    throw new IllegalArgumentException("nulls are not permitted in the input list");
                }
                // Masses must strictly increase, so both duplicates and unsorted input are
                // rejected before anything is stored.
                if (item.getPrecursorMz() > prev) {
                    prev = item.getPrecursorMz();
                } else {
                    throw new IllegalArgumentException("Templates must be sorted by starting mass");
                }
            }
        }
        double firstMass = templates.get(0).getPrecursorMz();
        double lastMass = templates.get(templates.size() - 1).getPrecursorMz();
        int roundedFirst = (int) Math.round(firstMass);
        int roundedLast = (int) Math.round(lastMass);
        this.minMass = roundedFirst;
        // Masses 100.2 and 103.4 round to 100 and 103, which gives 4 slots, with the templates
        // stored at indices 0 and 3.
        this.templates = new Spectrum2[roundedLast - roundedFirst + 1];
        for (Spectrum2 template : templates) {
            int index = massToIndex(template.getPrecursorMz());
            // Two templates whose masses round to the same integer land in the same slot, and the
            // later one replaces the earlier.
            this.templates[index] = template;
        }
        // backfill all slots with interpolations.
        int prevIndex = -1;
        for (int i = 0; i < this.templates.length; ++i) {
            Spectrum2 item = this.templates[i];
            if (item != null) {
                // The distance back to the previous filled slot, where a spread above 1 means that
                // empty slots lie between them.
                int spread = i - prevIndex;
                if (spread > 1) {
                    Spectrum2 start = this.templates[prevIndex];
                    Spectrum2 end = this.templates[i];
                    for (int j = 1; j < spread; ++j) {
                        // With spread 3, slot +1 gets left weight 2/3 and slot +2 gets 1/3, so the
                        // blend moves toward the right template step by step.
                        double leftWeight = (double) (spread - j) / (double) spread;
                        this.templates[prevIndex + j] = blend(start, leftWeight, end);
                    }
                }
                prevIndex = i;
            }
        }
    }

    /**
     * Rounds to the nearest integer before subtracting, so 100.4 and 99.6 both map to the slot for
     * 100.
     */
    public final int massToIndex(double mz) {
        return ((int) Math.round(mz)) - minMass;
    }

    @SneakyThrows
    public static void readInts(DataInputStream in, int[] data) {
        final int BLOCK_SIZE_BYTES = 64 * 1024 * 1024;
        final int BLOCK_SIZE_INTS = BLOCK_SIZE_BYTES / Integer.BYTES;
        byte[] buf = new byte[BLOCK_SIZE_BYTES];
        int read;
        for (int i = 0; i < data.length; i += read / Integer.BYTES) {
            read = Integer.BYTES * Math.min(BLOCK_SIZE_INTS, data.length - i);
            in.readFully(buf, 0, read);
            ByteBuffer.wrap(buf).asIntBuffer().get(data, i, read / Integer.BYTES);
        }
    }

    @SneakyThrows
    public static void readFloats(DataInputStream in, float[] data) {
        final int BLOCK_SIZE_BYTES = 64 * 1024 * 1024;
        final int BLOCK_SIZE_FLOATS = BLOCK_SIZE_BYTES / Float.BYTES;
        byte[] buf = new byte[BLOCK_SIZE_BYTES];
        int read;
        for (int i = 0; i < data.length; i += read / Float.BYTES) {
            read = Float.BYTES * Math.min(BLOCK_SIZE_FLOATS, data.length - i);
            in.readFully(buf, 0, read);
            ByteBuffer.wrap(buf).asFloatBuffer().get(data, i, read / Float.BYTES);
        }
    }

    @SneakyThrows
    public static void writeInts(DataOutputStream out, int[] data) {
        final int BLOCK_SIZE_BYTES = 64 * 1024 * 1024;
        final int BLOCK_SIZE_INTS = BLOCK_SIZE_BYTES / Integer.BYTES;
        ByteBuffer buf = ByteBuffer.allocate(BLOCK_SIZE_BYTES);
        for (int i = 0; i < data.length;) {
            int chunk = Math.min(BLOCK_SIZE_INTS, data.length - i);
            buf.asIntBuffer().put(data, i, chunk);
            i += chunk;
            out.write(buf.array(), 0, chunk * Float.BYTES);
        }
    }

    @SneakyThrows
    public static void writeBooleanRows(DataOutputStream out, boolean[][] booleanRowsOfData) {
        for (boolean[] row : booleanRowsOfData) {
            byte[] squished = new byte[(row.length + 7) / 8];
            for (int i = 0; i < row.length; ++i) {
                if (!row[i]) {
                    continue;
                }
                squished[i / 8] |= (1 << (i % 8));
            }
            out.write(squished);
        }
    }

    @SneakyThrows
    public static void readBooleanRows(DataInputStream in, boolean[][] destinationRows, int[] rowLengths) {
        for (int i = 0; i < rowLengths.length; ++i) {
            // Takes the row length from the top 8 bits of each rowLengths entry, and the row's
            // byte count comes from that value.
            byte rowLength = (byte)(rowLengths[i] >>> 24);
            byte[] squished = new byte[(rowLength + 7) / 8];
            in.readFully(squished);
            // Unpacks to a whole number of bytes and then copies only rowLength values, dropping
            // the padding bits.
            boolean[] row = new boolean[squished.length << 3];
            for (int j = 0; j < squished.length; ++j) {
                row[(j << 3) + 0] = (squished[j] & (1 << 0)) != 0;
                row[(j << 3) + 1] = (squished[j] & (1 << 1)) != 0;
                row[(j << 3) + 2] = (squished[j] & (1 << 2)) != 0;
                row[(j << 3) + 3] = (squished[j] & (1 << 3)) != 0;
                row[(j << 3) + 4] = (squished[j] & (1 << 4)) != 0;
                row[(j << 3) + 5] = (squished[j] & (1 << 5)) != 0;
                row[(j << 3) + 6] = (squished[j] & (1 << 6)) != 0;
                row[(j << 3) + 7] = (squished[j] & (1 << 7)) != 0;
            }
            destinationRows[i] = new boolean[rowLength];
            System.arraycopy(row, 0, destinationRows[i], 0, rowLength);
        }
    }

    @SneakyThrows
    public static void writeBits(DataOutputStream out, boolean[] data) {
        BitSet bs = new BitSet(data.length + 1);
        for (int i = 0; i < data.length; ++i) {
            if (data[i]) {
                bs.set(i);
            }
        }
        // Sets a sentinel bit just past the data so that toByteArray always yields data.length/8 +
        // 1 bytes, even when trailing values are false; for example, 8 values produce 2 bytes,
        // which is the count readBits expects.
        bs.set(data.length);
        out.write(bs.toByteArray());
    }

    @SneakyThrows
    public static void readBits(DataInputStream in, boolean[] destination) {
        // The byte count matches the size writeBits produces thanks to its sentinel bit, and that
        // bit is ignored because only destination.length bits are copied.
        byte[] squished = new byte[destination.length / 8 + 1];
        in.readFully(squished);
        BitSet bitset = BitSet.valueOf(squished);
        for (int i = 0; i < destination.length; ++i) {
            destination[i] = bitset.get(i);
        }
    }

    @SneakyThrows
    public static void writeFloats(DataOutputStream out, float[] data) {
        final int BLOCK_SIZE_BYTES = 64 * 1024 * 1024;
        final int BLOCK_SIZE_FLOATS = BLOCK_SIZE_BYTES / Float.BYTES;
        ByteBuffer buf = ByteBuffer.allocate(BLOCK_SIZE_BYTES);
        for (int i = 0; i < data.length;) {
            int chunk = Math.min(BLOCK_SIZE_FLOATS, data.length - i);
            buf.asFloatBuffer().put(data, i, chunk);
            i += chunk;
            out.write(buf.array(), 0, chunk * Float.BYTES);
        }
    }

    static double ln(double x) {
        // Multiplies the base-2 result by ln 2 to turn it into a natural log.
        return 0.6931471805599453 * log2(x);
    }

    private static double log2(double x) {
        // Inputs of 1.0 or less all return 0, including zero and negative values.
        if (x <= 1.0) {
            return 0.0;
        }
        int base = 0;
        // Each division by 16 adds one, and the shift then scales that count by 4 bits; for
        // example, x = 40 gives base 4 after one step, one more halving leaves 1.25, and the
        // result is 5 plus the mantissa term.
        for (; x >= 16.0; x /= 16.0) {
            ++base;
        }
        base <<= 2;
        for (; x >= 2.0; x /= 2.0) {
            ++base;
        }
        // At this point x lies in [1, 2), and Log2Approx supplies the fractional part.
        return base + Log2Approx.mantissaLog2(x);
    }

    private static String architectureName() {
        try {
            String os = System.getProperty("os.name");
            // A null OS name goes down the Windows path and checks the environment variables
            // before os.arch.
            if (os == null || os.toLowerCase().startsWith("win")) {
                // on Windows, prefer the processor architecture environment variables
                String arch3264 = System.getenv("PROCESSOR_ARCHITEW6432");
                if (arch3264 != null) {
                    return arch3264;
                }
                String arch3232 = System.getenv("PROCESSOR_ARCHITECTURE");
                if (arch3232 != null) {
                    return arch3232;
                }
            } else {
                // elsewhere, use the "os.arch" system property
                String arch3232 = System.getProperty("os.arch");
                if (arch3232 != null) {
                    return arch3232;
                }
            }
        } catch (IllegalArgumentException e) {
            return System.getProperty("os.arch");
        }
        // Reached when the chosen source returned nothing, so os.arch is the fallback, which may
        // itself be null.
        return System.getProperty("os.arch");
    }

}

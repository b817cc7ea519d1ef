// Stand-in for the umich.ms mzBIN spectrum cache: a binary file of spectra with their precursor
// metadata. The layout is this stand-in's own (see below), so files written by other software do
// not read here. Written from its callers.
package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File layout, big-endian (java.io.DataOutput): int magic "MZBN", int layout version (1),
 * nullable string library version, nullable string vendor library, int spectrum count, then per
 * spectrum the fields in the order of the MZBINSpectrum constructor, each peak array as its
 * values (numPeaks doubles for m/z, numPeaks floats for intensities). A nullable string is a
 * boolean "present" followed by modified UTF-8.
 */
public final class MZBINFile {
    private static final int MAGIC = 0x4D5A424E; // "MZBN"
    private static final int LAYOUT_VERSION = 1;

    /** One spectrum with its precursor metadata. Ordered by retention time, then scan number. */
    public static final class MZBINSpectrum implements Comparable<MZBINSpectrum> {
        public final int scanNum;
        public final String id;
        private final int numPeaks;
        public final float retentionTime;
        public final float uncalibratedPrecursorMz;
        public final int msLevel;
        public final int charge;
        public final double isolatedMz;
        public final float precursorInt;
        public final double isolationWindowLow;
        public final double isolationWindowHigh;
        public final int parentScan;
        private final double reserved1, reserved2, reserved3, reserved4;
        public final float compensationVoltage;
        public final double selectedMz;
        public final int activationMethod;
        public final float precursorIM;
        /** Peak m/z values; null when the file was read without peaks. */
        public final double[] peakMZ;
        /** Peak intensities; null when the file was read without peaks. */
        public final float[] peakInt;

        /**
         * The four reserved values are numbers the callers pass as 0; they are stored and read
         * back but mean nothing to this stand-in.
         */
        public MZBINSpectrum(int scanNum, String id, int numPeaks, float retentionTime, float uncalibratedPrecursorMz,
                             int msLevel, int charge, double isolatedMz, float precursorInt,
                             double isolationWindowLow, double isolationWindowHigh, int parentScan,
                             double reserved1, double reserved2, double reserved3, double reserved4,
                             float compensationVoltage, double selectedMz, int activationMethod, float precursorIM,
                             double[] peakMZ, float[] peakInt) {
            this.scanNum = scanNum;
            this.id = id;
            this.numPeaks = numPeaks;
            this.retentionTime = retentionTime;
            this.uncalibratedPrecursorMz = uncalibratedPrecursorMz;
            this.msLevel = msLevel;
            this.charge = charge;
            this.isolatedMz = isolatedMz;
            this.precursorInt = precursorInt;
            this.isolationWindowLow = isolationWindowLow;
            this.isolationWindowHigh = isolationWindowHigh;
            this.parentScan = parentScan;
            this.reserved1 = reserved1;
            this.reserved2 = reserved2;
            this.reserved3 = reserved3;
            this.reserved4 = reserved4;
            this.compensationVoltage = compensationVoltage;
            this.selectedMz = selectedMz;
            this.activationMethod = activationMethod;
            this.precursorIM = precursorIM;
            this.peakMZ = peakMZ;
            this.peakInt = peakInt;
        }

        @Override
        public int compareTo(MZBINSpectrum o) {
            int c = Float.compare(retentionTime, o.retentionTime);
            return c != 0 ? c : Integer.compare(scanNum, o.scanNum);
        }

        private void write(DataOutputStream out) throws IOException {
            if (peakMZ == null) {
                throw new IOException("Spectrum " + scanNum + " has no peaks loaded and cannot be written");
            }
            out.writeInt(scanNum);
            writeNullable(out, id);
            out.writeInt(numPeaks);
            out.writeFloat(retentionTime);
            out.writeFloat(uncalibratedPrecursorMz);
            out.writeInt(msLevel);
            out.writeInt(charge);
            out.writeDouble(isolatedMz);
            out.writeFloat(precursorInt);
            out.writeDouble(isolationWindowLow);
            out.writeDouble(isolationWindowHigh);
            out.writeInt(parentScan);
            out.writeDouble(reserved1);
            out.writeDouble(reserved2);
            out.writeDouble(reserved3);
            out.writeDouble(reserved4);
            out.writeFloat(compensationVoltage);
            out.writeDouble(selectedMz);
            out.writeInt(activationMethod);
            out.writeFloat(precursorIM);
            for (double v : peakMZ) {
                out.writeDouble(v);
            }
            for (float v : peakInt) {
                out.writeFloat(v);
            }
        }

        private static MZBINSpectrum read(DataInputStream in, boolean loadPeaks) throws IOException {
            int scanNum = in.readInt();
            String id = readNullable(in);
            int numPeaks = in.readInt();
            if (numPeaks < 0) {
                throw new IOException("Corrupt mzBIN spectrum " + scanNum + ": negative peak count");
            }
            float rt = in.readFloat();
            float uncal = in.readFloat();
            int msLevel = in.readInt();
            int charge = in.readInt();
            double isolatedMz = in.readDouble();
            float precursorInt = in.readFloat();
            double low = in.readDouble();
            double high = in.readDouble();
            int parentScan = in.readInt();
            double r1 = in.readDouble(), r2 = in.readDouble(), r3 = in.readDouble(), r4 = in.readDouble();
            float cv = in.readFloat();
            double selectedMz = in.readDouble();
            int activation = in.readInt();
            float im = in.readFloat();
            double[] mz = null;
            float[] inten = null;
            if (loadPeaks) {
                mz = new double[numPeaks];
                inten = new float[numPeaks];
                for (int i = 0; i < numPeaks; i++) {
                    mz[i] = in.readDouble();
                }
                for (int i = 0; i < numPeaks; i++) {
                    inten[i] = in.readFloat();
                }
            } else {
                in.skipNBytes(numPeaks * 12L);
            }
            return new MZBINSpectrum(scanNum, id, numPeaks, rt, uncal, msLevel, charge, isolatedMz, precursorInt,
                    low, high, parentScan, r1, r2, r3, r4, cv, selectedMz, activation, im, mz, inten);
        }
    }

    private final String path;
    private final String version;
    private final String vendorLib;
    /** The spectra, in file order. */
    public final List<MZBINSpectrum> specs;

    /** Reads a file. numThreads is accepted for the callers; the file is read on one thread. */
    public MZBINFile(int numThreads, String path, boolean loadPeaks) throws IOException {
        this(numThreads, new File(path), loadPeaks);
    }

    /** Reads a file. numThreads is accepted for the callers; the file is read on one thread. */
    public MZBINFile(int numThreads, File file, boolean loadPeaks) throws IOException {
        this.path = file.getPath();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath()), 1 << 16))) {
            if (in.readInt() != MAGIC) {
                throw new IOException(file + " is not an mzBIN file written by this program");
            }
            int layout = in.readInt();
            if (layout != LAYOUT_VERSION) {
                throw new IOException(file + " has mzBIN layout version " + layout + "; this program reads version " + LAYOUT_VERSION);
            }
            this.version = readNullable(in);
            this.vendorLib = readNullable(in);
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("Corrupt mzBIN file " + file + ": negative spectrum count");
            }
            List<MZBINSpectrum> list = new ArrayList<>(Math.min(count, 1 << 20));
            for (int i = 0; i < count; i++) {
                list.add(MZBINSpectrum.read(in, loadPeaks));
            }
            this.specs = list;
        }
    }

    /**
     * Prepares a file for writing with writeMZBIN().
     *
     * @param version version of the library writing it
     * @param vendorLib name of the vendor library used to read the data, or null
     */
    public MZBINFile(String path, List<MZBINSpectrum> specs, String version, String vendorLib) {
        this.path = path;
        this.specs = specs;
        this.version = version;
        this.vendorLib = vendorLib;
    }

    /** Writes the spectra, in list order, to the path given at construction. */
    public void writeMZBIN() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(new File(path).toPath()), 1 << 16))) {
            out.writeInt(MAGIC);
            out.writeInt(LAYOUT_VERSION);
            writeNullable(out, version);
            writeNullable(out, vendorLib);
            out.writeInt(specs.size());
            for (MZBINSpectrum s : specs) {
                s.write(out);
            }
        }
    }

    private static void writeNullable(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}

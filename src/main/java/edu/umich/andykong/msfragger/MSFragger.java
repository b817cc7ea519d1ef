package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;

import unnamed.SearchRunner;

/**
 * The program's start, and the run-wide switches that the other classes read.
 */
public final class MSFragger {
    /** Set for a split-database partial run; null in a normal run. */
    public static String partialIndex = null;
    /** Set while expect functions are generated from score-histogram files. */
    public static boolean generateExpectFlag = false;
    /** Set while the real-time search server runs. */
    public static boolean realTimeSearch = false;
    /** Set when an input carries ion mobility (.d files). */
    public static boolean searchFlag = false;

    /**
     * Splits a path at the last '.' of its file name into {stem, extension without the dot}.
     * With keepDir the stem keeps the directory; otherwise it is the bare file name.
     */
    public static String[] splitFileName(String path, boolean keepDir) {
        String name = keepDir ? path : new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar))) {
            return new String[]{name, ""};
        }
        return new String[]{name.substring(0, dot), name.substring(dot + 1)};
    }

    /**
     * Replaces each .d input by the .mzBIN file that its first load wrote beside it, so that later
     * slices read the parsed spectra instead of the vendor files. The thread count and the flag are
     * not needed for this.
     */
    public static void useExistingMzBin(ArrayList<SearchRunner.SpectrumFile> files, int numThreads, boolean unused) {
        for (int i = 0; i < files.size(); ++i) {
            SearchRunner.SpectrumFile f = files.get(i);
            if (!f.type.equalsIgnoreCase("d")) {
                continue;
            }
            File mzBin = new File(splitFileName(f.file.getAbsolutePath(), true)[0] + ".mzBIN");
            files.set(i, new SearchRunner.SpectrumFile(mzBin, "mzBIN", f.charge, f.centroided, f.hasFragmentIndex));
        }
    }
}

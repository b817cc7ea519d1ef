/*
 * Loads one spectrum file into retention-time indexes of its MS1 and MS2 peaks, then uses them to
 * re-score, filter and trim the candidate peptide matches held for each spectrum. The constructor
 * reads the scans and collects the distinct isolation windows. It can sort, deisotope and strip
 * neutral losses from the fragment peaks, then builds ms1Model, the per-window ms2Models (dataType
 * 1 only) and spectraByKey, a scan-number map of MS2 spectrum copies. Each public pass splits the
 * psms array into contiguous slices, runs them on the executor and rewrites the slots in place.
 * scoreAndFilter replaces the peaks of spectraByKey entries with index estimates, and later passes
 * over the same spectra read those.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Doubles;

import edu.umich.andykong.msfragger.MSFragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

/************************************************************************//**
 * Re-scores peptide-spectrum matches using MS1 and MS2 signal.
 ****************************************************************************/
public final class PrecursorMatcher
{
  /**
   * Search settings read by every pass: tolerances, thresholds, dataType and thread count.
   */
  private final SearchParams params;
  /**
   * Ion mass offsets from getIonMasses(true) and getIonMasses(false); every PeptideTable call
   * takes both to build a match's fragment masses.
   */
  private final double[] forwardOffsets, reverseOffsets;
  /**
   * Indexed like psms: scorers[pos] turns a log score into the expect value for the spectrum at
   * that position.
   */
  private final SpectrumScorer[] scorers;
  /**
   * MS1 index, null when the file yields no MS1 scans; both scoring passes then give each match an
   * empty Estimate instead of querying it. Only the constructor assigns it.
   */
  private       FrequencyIndex            ms1Model;
  /**
   * One index per entry of isolationWindows, built only when dataType is 1 and null otherwise; a
   * slot stays null when no fragment spectrum maps to that window.
   */
  private final FrequencyIndex[]          ms2Models;
  /**
   * Half the precursor window, (precursorMassUpper - precursorMassLower) / 2, so bounds -20 and 20
   * give 20. It is the MS1 query tolerance and, times 1E-6, the relative m/z window in
   * removeDominated and pickBestPerPrecursor.
   */
  public  final double isolationHalfWidth;
  /**
   * Fragment tolerance handed to the MS2 indexes and their estimate calls; rounded up by
   * ceilToMilli when fragmentMassUnits is 0.
   */
  private final double                    fragmentTolerance;
  /**
   * Scan number to a copy of each MS2 spectrum; the copies are taken before the originals' peaks
   * are cleared, and a later spectrum with the same scan number replaces an earlier one.
   */
  private final Map<Integer,Spectrum3>    spectraByKey;
  /**
   * Distinct isolation windows in ascending lowerMz order; their positions key ms2Models and are
   * what nearestWindowIndex returns.
   */
  private final IsolationWindow[]         isolationWindows;

  /**
   * Reads every usable scan of the file, splits the scans into MS1 precursors and MS2 fragments,
   * then preprocesses the fragments and builds the indexes and maps. Any throwable, including
   * checked I/O errors from the readers, leaves through sneakyThrow unwrapped. Several input
   * problems instead print a message and end the process with System.exit(1).
   */
  public
  PrecursorMatcher(ExecutorService exec, SearchRunner.SpectrumFile file,
      SearchParams search, SpectrumScorer[] scorers)
  {
    try {
    this.params = search;
    this.scorers = scorers;
    // Offsets for the two ion directions, computed once here and reused for every match in every
    // pass.
    this.forwardOffsets = search.getIonMasses(true);
    this.reverseOffsets = search.getIonMasses(false);

    // IsolationWindow.compareTo treats lower bounds within 0.05 as equal, so this set keeps one
    // window per lower bound, and the first one added keeps its upper bound.
    final TreeSet<IsolationWindow> windows = new TreeSet<>();
    // splitFileName returns the base name at [0] and the extension at [1]; the lowercased
    // extension picks the reader below.
    final String fileType = MSFragger.splitFileName(file.file.getAbsolutePath(), false)[1].toLowerCase();
    final String fileName = MSFragger.splitFileName(file.file.getAbsolutePath(), false)[0];
    final ArrayList<Spectrum3> precursors = new ArrayList<>();
    final ArrayList<Spectrum3> fragments = new ArrayList<>();
    // An extension that is none of these and does not contain mzbin yields no spectra, leaving
    // every list and the window set empty.
    if (fileType.contentEquals("mzml") || fileType.contentEquals("mzxml") || fileType.contentEquals("raw")) {
      final ScanCollectionDefault scans = new ScanCollectionDefault();
      // STRONG storage with autoload keeps each loaded spectrum in memory, so fetchSpectrum
      // returns its peaks in the loop below.
      scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
      scans.isAutoloadSpectra(true);

      AbstractLCMSDataSource<?> source;
      switch (fileType) {
        case "mzml":
          source = new MZMLFile(file.file.getAbsolutePath()); break;
        case "mzxml":
          source = new MZXMLFile(file.file.getAbsolutePath()); break;
        case "raw":
          source = new ThermoRawFile(file.file.getAbsolutePath()); break;
        default:
          throw new RuntimeException("Unrecognized file extension: "+fileType);
      }

      // The reader drops empty scans and parses with the configured thread count.
      source.setExcludeEmptyScans(true);
      source.setNumThreadsForParsing(search.numThreads);
      scans.setDataSource(source);
      // The whole run is loaded before the scan map is walked in scan-number order.
      scans.loadData(LCMSDataSubset.WHOLE_RUN);
      for (IScan scan : scans.getMapNum2scan().values()) {
        final ISpectrum spectrum;
        // Skips MS3 and higher, scans without a spectrum or m/z array, and scans with fewer raw
        // peaks than minMatchedFragments. The spectrum is assigned inside the condition, so it is
        // fetched only for MS1 and MS2 scans.
        if (scan.getMsLevel() >= 3 || (spectrum = scan.fetchSpectrum()) == null
            || spectrum.getMZs() == null
            || spectrum.getMZs().length < search.minMatchedFragments)
          continue;
        // MS1 and MS2 scans both go through the activation filter; activationMatches also receives
        // the MS level.
        final SearchParams.ActivationType activation = Spectrum3.getActivationType(scan);
        if (!SearchParams.activationMatches(
            search.activationFilters, activation, scan.getMsLevel()))
          continue;
        // Keeps peaks with intensity above 0.001 and m/z above 10, packed to the front of new
        // arrays; idx counts the kept ones.
        int idx = 0;
        float[] mz = new float[spectrum.getMZs().length];
        float[] inten = new float[mz.length];
        for (int peak=0; peak<spectrum.getMZs().length; ++peak) {
          if (spectrum.getIntensities()[peak] > 0.001
              && spectrum.getMZs()[peak] > 10) {
            mz[idx] = (float)spectrum.getMZs()[peak];
            inten[idx] = (float)spectrum.getIntensities()[peak];
            ++idx;
          }
        }
        // Trimmed only when something was dropped: five peaks with one at m/z 8 leave idx 4 and
        // arrays of length 4.
        if (idx < spectrum.getMZs().length) {
          mz = SpectrumFileProcessor.copyPrefix(mz, idx);
          inten = SpectrumFileProcessor.copyPrefix(inten, idx);
        }
        // Scans with no retention time are skipped, after their peaks were already filtered.
        final Double rt;
        if ((rt = scan.getRt()) == null)
          continue;
        // First compensation voltage rounded to an int, so -45.4 gives -45; 0 when the list is
        // empty or reading it throws.
        int compensation;
        try {
          if (scan.getCompensationVoltages().isEmpty())
            compensation = 0;
          else
            compensation = (int)Math.round(scan.getCompensationVoltages().get(0));
        } catch (Exception e) {
          compensation = 0;
        }
        // MS1 scans become precursor spectra with level 1, precursor mass 0, UNKNOWN activation
        // and a [0, 0] window.
        if (scan.getMsLevel() == 1) {
          precursors.add(new Spectrum3(fileName, scan.getNum(), scan.getId(),
              0, (byte)0, (byte)1, rt.floatValue(), 0, 0, 0, -1, SearchParams.ActivationType.UNKNOWN,
              Spectrum3.getFilterOrEmpty(scan), mz, inten, 0, 0, compensation));
        } else {
          // Parent scan number, or 0 when the precursor or its parent is missing and the call
          // throws NullPointerException.
          int parent;
          try {
            parent = scan.getPrecursor().getParentScanNum();
          } catch (NullPointerException e) {
            parent = 0;
          }
          // Isolated m/z prefers the target, then the monoisotopic target. With neither, the
          // IllegalStateException ends construction through the outer catch.
          final double mass;
          if (scan.getPrecursor().getMzTarget() != null)
            mass = scan.getPrecursor().getMzTarget();
          else if (scan.getPrecursor().getMzTargetMono() != null)
            mass = scan.getPrecursor().getMzTargetMono();
          else
            throw new IllegalStateException("No isolated mz information found");
          // The window stays [0, 0] when the scan gives no range and dataType is 0. With any
          // dataType above 0 a missing range ends the run.
          double windowStart = 0, windowEnd = 0;
          try {
            if (scan.getPrecursor() != null
                && scan.getPrecursor().getMzRangeStart() != null
                && scan.getPrecursor().getMzRangeEnd() != null) {
              windowStart = scan.getPrecursor().getMzRangeStart();
              windowEnd = scan.getPrecursor().getMzRangeEnd();
            } else if (search.dataType > 0) {
              System.err.println("Could not get isolation window info from scan "+scan.getNum()+".");
              System.exit(1);
            }
          } catch (Exception e) {
            // Any exception while reading the range also ends the run, whatever dataType is.
            System.err.println("There is an error in extracting isolation windows: "+e.getMessage());
            System.exit(1);
          }
          // The window set and the fragment spectrum both get the bounds rounded by
          // roundTo2Decimals, so later lookups by isolationLow use the same values.
          final double lower = SearchParams.roundTo2Decimals(windowStart);
          final double upper = SearchParams.roundTo2Decimals(windowEnd);
          windows.add(new IsolationWindow(lower, upper));
          fragments.add(new Spectrum3(fileName, scan.getNum(), scan.getId(),
              parent, (byte)0, (byte)2, rt.floatValue(), mass, 0, 0,
              -1, activation, Spectrum3.getFilterOrEmpty(scan), mz, inten,
              lower, upper, compensation));
        }
      }
      // The reader is closed once all scans are copied into Spectrum3 objects.
      source.close();
    } else if (fileType.contains("mzbin")) {
      final MZBINFile file1 = new MZBINFile(search.numThreads, file.file.getAbsolutePath(), true);
      for (MZBINFile.MZBINSpectrum spec : file1.specs) {
        // Binary input keeps MS2 spectra whose activation, found by indexing
        // ActivationType.valuesArray() with activationMethod, passes the filter, and keeps every
        // MS1 spectrum; other levels are ignored.
        if(spec.msLevel == 2){
          if(SearchParams.activationMatches(
              search.activationFilters,
              SearchParams.ActivationType.valuesArray()[spec.activationMethod],
              spec.msLevel)) {
            final Spectrum3 spectrum = new Spectrum3(spec, fileName);
            fragments.add(spectrum);

            // round and add it to the TreeSet to get rid of redundancy
            final double lower = SearchParams.roundTo2Decimals(spectrum.isolationLow);
            final double upper = SearchParams.roundTo2Decimals(spectrum.isolationHigh);
            windows.add(new IsolationWindow(lower, upper));
          }
        } else if(spec.msLevel == 1) precursors.add(new Spectrum3(spec, fileName));
      }
    }

    // Windows are fixed from here on, in ascending lowerMz order, and nearestWindowIndex searches
    // this array.
    this.isolationWindows = windows.toArray(new IsolationWindow[0]);

    // An extension ending in _calibrated skips peak sorting, deisotoping and neutral-loss removal.
    if (!fileType.endsWith("_calibrated")) {
      // Sort spectrum peaks
      if (!precursors.isEmpty()) {
        // Peak sorting runs before deisotoping and neutral-loss removal; the MS1 call is skipped
        // when there are no precursors.
        SpectrumFileProcessor.sortPeaksParallel(precursors, exec, search.numThreads);
      }
      SpectrumFileProcessor.sortPeaksParallel(fragments, exec, search.numThreads);

      //Deisotoping and deneutral loss
      double val;
      // The deisotoping tolerance is the raw fragment tolerance when fragmentMassUnits is 1, and
      // the ceilToMilli value otherwise.
      if (search.deisotope > 0) {
        val = search.fragmentMassUnits == 1 ? search.fragmentMassTolerance
                : SearchParams.ceilToMilli(search.fragmentMassTolerance);
        PeakSearch.runParallel(exec, search.numThreads, fragments, search.deisotope,
                (float) val, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f},
                search.maxCharge, 3000);
      }
      // The neutral-loss filter works on fragments through its constructor. Its tolerance is half
      // of val with a floor of 0.005, so 0.02 gives 0.01 and 0.006 gives 0.005.
      if (search.deneutralloss) {
        val = search.fragmentMassUnits == 1 ? SearchParams.milliToDouble(search.fragmentMassTolerance)
                : search.fragmentMassTolerance;
        new PeakFilter(exec, search.numThreads, (float)Math.max(0.005, val * 0.5), fragments);
      }
    }

    // With precursorMassUnits 0 the half width is rounded up by ceilToMilli; otherwise it is kept
    // as computed.
    if (search.precursorMassUnits == 0) {
      this.isolationHalfWidth = SearchParams.ceilToMilli(
          (search.precursorMassUpper - search.precursorMassLower) * 0.5);
    } else {
      this.isolationHalfWidth = (search.precursorMassUpper - search.precursorMassLower) * 0.5;
    }

    // Initialize MS1 index
    if (precursors.isEmpty()) {
      this.ms1Model = null;
    } else {
      // MS1 spectra are sorted in Spectrum3's natural order before indexing.
      final Spectrum3[] ms1Spectra = precursors.toArray(new Spectrum3[0]);
      Arrays.parallelSort(ms1Spectra);
      this.ms1Model = new FrequencyIndex(exec,
          search.numThreads, ms1Spectra, this.isolationHalfWidth);
      // Peaks are cleared only after the index has been built from them; the gc call then asks the
      // JVM to reclaim them.
      for (Spectrum3 s : ms1Spectra) {
        s.clearPeaks();
      }
      System.gc();
    }

    // Map MS2 spectra by scan number
    this.spectraByKey = new HashMap<>(fragments.size());
    for (Spectrum3 spectrum : fragments) {
      final Spectrum3 cpy = new Spectrum3(spectrum);
      if (cpy.peakMz != null && cpy.peakMz.length > search.minimumPeaks)
        spectraByKey.put(cpy.scanNum, cpy);
    }
    this.fragmentTolerance = search.fragmentMassUnits == 0
        ? SearchParams.ceilToMilli(search.fragmentMassTolerance)
        : search.fragmentMassTolerance;

    // Initialize MS2 indexers per isolation window
    if (search.dataType == 1) {
      final Multimap<Integer,Spectrum3> windowsToMs2 = TreeMultimap.create();
      for (Spectrum3 spectrum : fragments) {
        // The window index comes from the lower bound alone; upper bounds play no part.
        final int idx = nearestWindowIndex(spectrum.isolationLow);
        if (idx < 0) {
          System.err.println("Could not locate the isolation window ["
              +spectrum.isolationLow+", "+spectrum.isolationHigh+"]");
          System.exit(1);
        }
        windowsToMs2.put(idx, spectrum);
      }
      // Sized to all windows, so ms2Models[idx] lines up with isolationWindows[idx].
      this.ms2Models = new FrequencyIndex[this.isolationWindows.length];
      for (int idx : windowsToMs2.keySet()) {
        this.ms2Models[idx] = new FrequencyIndex(exec,
            search.numThreads, windowsToMs2.get(idx).toArray(new Spectrum3[0]),
            this.fragmentTolerance);
        // Each MS2 index must hold the same keys, in the same order, as the MS1 index. A mismatch
        // prints both sets as compensation voltage sets and exits.
        if (this.ms1Model != null
            && !Arrays.equals(this.ms1Model.keys, this.ms2Models[idx].keys)) {
          System.err.println("MS1 and MS2 have different compensation voltage sets: "
              +Arrays.toString(this.ms1Model.keys)
              +" vs "+Arrays.toString(this.ms2Models[idx].keys));
          System.exit(1);
        }
      }
      // Peaks are cleared only after all window indexes are built; spectraByKey keeps its own
      // copies.
      for (Spectrum3 spectrum : windowsToMs2.values()) {
        spectrum.clearPeaks();
      }
      System.gc();
    } else {
      this.ms2Models = null;
    }
    } catch (Throwable throwable) {
      // Rethrown as it is, without wrapping, so callers see the original exception type.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Isolation window identified only by its lower m/z: equals and compareTo treat lower bounds
   * within 0.05 as the same window, and upperMz only shows in toString. For example, 400.00 and
   * 400.04 compare as 0, while 400.00 against 400.06 gives -1.
   */
  static final class IsolationWindow implements Comparable {
    final double lowerMz;
    private double upperMz;

    public IsolationWindow(double lower, double upper) {
      lowerMz = lower;
      upperMz = upper;
    }

    @Override public final boolean equals(Object obj) {
      if (obj instanceof IsolationWindow) {
        IsolationWindow b = (IsolationWindow)obj;
        if (Math.abs(lowerMz - b.lowerMz) <= 0.05) {
          return true;
        }
      }
      return false;
    }

    @Override public final String toString() {
      return String.format("[%f, %f]", lowerMz, upperMz);
    }

    /**
     * Raw Comparable, so an argument that is not an IsolationWindow fails with ClassCastException.
     */
    @Override public final int compareTo(Object obj) {
      IsolationWindow b = (IsolationWindow)obj;
      final IsolationWindow a = this;
      if (a.lowerMz - b.lowerMz > 0.05) return 1;
      else if (a.lowerMz - b.lowerMz < -0.05) return -1;
      else return 0;
    }
  }

  /**
   * For each ion mass of the two series, picks the most intense peak in winnow that lies strictly
   * within tolerance, then sums counts, intensities and intensity-weighted errors per series. A
   * ppm tolerance scales with the ion mass: 10 ppm at 1000 gives 0.01. A peak can serve several
   * ions and is then counted in the sums each time, though usedPeaks holds it once. Indexes in
   * winnow address mz, inten and estimates alike.
   */
  private MatchStats scoreMatches(
      double[][] masses,
      float[] mz, int[] inten,
      List<Integer> winnow, double meanError, FrequencyIndex.Estimate[] estimates
  ) {
    final Set<Integer> usedPeaks = new HashSet<>();
    int matchesA = 0, matchesB = 0;
    int sumA = 0, sumB = 0;
    double sumErrorA = 0, sumErrorB = 0;
    // masses[0] feeds the left counts and masses[1] the right ones; both series add into the same
    // two error sums.
    for (double mass : masses[0]) {
      final double tolerance;
      if (params.fragmentMassUnits == 1) {
        tolerance = params.fragmentMassTolerance * 1E-6 * mass;
      } else {
        tolerance = params.fragmentMassTolerance;
      }
      float max = 0;
      int argmax = -1;
      double frequencyError = 0, estimateError = 0;
      // Only a strictly higher intensity replaces the current pick. Among equal intensities the
      // first in winnow order wins, and peaks with zero intensity never match.
      for (int peak : winnow) {
        if (Math.abs(mass - mz[peak]) < tolerance && inten[peak] > max) {
          max = inten[peak];
          argmax = peak;
          // The ppm error and the apex distance of the chosen peak are intensity-weighted into
          // the error sums. Both are averaged over the total matched intensity at the end.
          frequencyError = Math.abs(mass - mz[peak]) * 1E6 / mass;
          estimateError = Math.abs(meanError-estimates[peak].apexRt);
        }
      }
      if (max > 0) {
        matchesA++;
        sumA += max;
        usedPeaks.add(argmax);
        sumErrorA += max * frequencyError;
        sumErrorB += max * estimateError;
      }
    }
    for (double mass : masses[1]) {
      final double tolerance;
      if (params.fragmentMassUnits == 1) {
        tolerance = params.fragmentMassTolerance * 1E-6 * mass;
      } else {
        tolerance = params.fragmentMassTolerance;
      }
      float max = 0;
      int argmax = -1;
      double frequencyError = 0, estimateError = 0;
      for (int peak : winnow) {
        if (Math.abs(mass - mz[peak]) < tolerance && inten[peak] > max) {
          max = inten[peak];
          argmax = peak;
          frequencyError = Math.abs(mass - mz[peak]) * 1E6 / mass;
          estimateError = Math.abs(meanError-estimates[peak].apexRt);
        }
      }
      if (max > 0) {
        matchesB++;
        sumB += max;
        usedPeaks.add(argmax);
        sumErrorA += max * frequencyError;
        sumErrorB += max * estimateError;
      }
    }
    // Both averages divide by the total matched intensity sumA + sumB; with no match at all this
    // is 0.0 / 0, which gives NaN.
    return new MatchStats(usedPeaks,
        matchesA, matchesB, sumA, sumB, sumErrorA/(sumA+sumB), sumErrorB/(sumA+sumB));
  }

  /**
   * Same peak picking as scoreMatches, without the error sums. rankAndTrim casts the result back
   * in the order {usedPeaks, matchesA, matchesB, sumA, sumB}, so both sides must change together.
   */
  private Object[] countMatches(
      double[][] masses,
      float[] mz, int[] inten, Set<Integer> winnow
  ) {
    final Set<Integer> usedPeaks = new HashSet<>();
    int matchesA = 0, matchesB = 0;
    int sumA = 0, sumB = 0;
    for (double mass : masses[0]) {
      final double tolerance;
      if (params.fragmentMassUnits == 1) {
        tolerance = params.fragmentMassTolerance * 1E-6 * mass;
      } else {
        tolerance = params.fragmentMassTolerance;
      }
      float max = 0;
      int argmax = -1;
      for (int peak : winnow) {
        if (Math.abs(mass - mz[peak]) < tolerance && inten[peak] > max) {
          max = inten[peak];
          argmax = peak;
        }
      }
      if (max > 0) {
        matchesA++;
        sumA += max;
        usedPeaks.add(argmax);
      }
    }
    for (double mass : masses[1]) {
      final double tolerance;
      if (params.fragmentMassUnits == 1) {
        tolerance = params.fragmentMassTolerance * 1E-6 * mass;
      } else {
        tolerance = params.fragmentMassTolerance;
      }
      float max = 0;
      int argmax = -1;
      for (int peak : winnow) {
        if (Math.abs(mass - mz[peak]) < tolerance && inten[peak] > max) {
          max = inten[peak];
          argmax = peak;
        }
      }
      if (max > 0) {
        matchesB++;
        sumB += max;
        usedPeaks.add(argmax);
      }
    }
    return new Object[]{usedPeaks, matchesA, matchesB, sumA, sumB};
  }

  /**
   * Result of scoreMatches: the left fields come from masses[0] and the right fields from
   * masses[1]. leftError holds the weighted ppm error and rightError the weighted retention-time
   * distance; scoreAndFilter stores them as fragmentPpm and fragmentRtDeviation.
   */
  static final class MatchStats {
    final Set<Integer> peakIndices;
    final int leftMatches, rightMatches;
    final int leftIntensity, rightIntensity;
    final double leftError, rightError;

    public MatchStats(Set<Integer> usedPeaks,
        int matchesA, int matchesB, int sumA, int sumB,
        double error, double recalibrateError) {
      peakIndices = usedPeaks;
      leftMatches = matchesA;
      rightMatches = matchesB;
      leftIntensity = sumA;
      rightIntensity = sumB;
      leftError = error;
      rightError = recalibrateError;
    }
  }

  /**
   * Median apex retention time of the positive-score estimates in winnow, with edge added when it
   * is not null; 0 when nothing is left. An even count averages the middle pair: 1.0, 1.2, 1.5 and
   * 2.0 give 1.35, while 1.0, 2.0 and 3.0 give 2.0.
   */
  private static
  double medianCalibratedMass(Double edge, FrequencyIndex.Estimate[] estimates, Set<Integer> winnow) {
    final List<Double> allEstimates = new ArrayList<>();
    for (int peak : winnow) {
      if (estimates[peak].score > 0) allEstimates.add(estimates[peak].apexRt);
    }
    if (edge != null) allEstimates.add(edge);
    if (allEstimates.isEmpty()) {
      return 0;
    }
    if (allEstimates.isEmpty()) {
      System.err.println("There is no element in the input list.");
      System.exit(1);
      return 0;
    }
    final double[] sorted = Doubles.toArray(allEstimates);
    Arrays.parallelSort(sorted);
    final double median;
    if (sorted.length%2 == 0) {
      median = (sorted[sorted.length/2]+sorted[sorted.length/2-1])/2;
    } else {
      median = sorted[allEstimates.size()/2];
    }
    return median;
  }

  /**
   * Peaks in winnow with a positive score whose apex lies strictly within 0.1 of mean. With mean
   * 10.0, an apex of 9.95 is kept and 10.15 is not. The list follows the iteration order of
   * winnow.
   */
  private static
  List<Integer> windowCandidates(double mean, FrequencyIndex.Estimate[] estimates,
      Set<Integer> winnow) {
    final List<Integer> subset = new ArrayList<>();
    for (int peak : winnow) {
      if (estimates[peak].score > 0
          && Math.abs(estimates[peak].apexRt - mean) < 0.1) {
        subset.add(peak);
      }
    }
    return subset;
  }

  /**
   * Orders candidate matches of one spectrum only by matchCount, higher counts first; compareTo
   * and equals both ignore score and psmIndex. In rankAndTrim, candidates that share a score go
   * into one sorted set under this order, so first() is the one with the most matched ions, and
   * two with the same count occupy one entry.
   */
  static final class Candidate implements Comparable {
    final int psmIndex, matchCount;
    final Set<Integer> matchedPeaks;
    final double score;

    public Candidate(int index, int count, Set<Integer> peaks, double score) {
      this.psmIndex = index;
      this.matchCount = count;
      this.matchedPeaks = peaks;
      this.score = score;
    }

    /**
     * Negating matchCount turns the ascending int comparator into descending order: counts 5 and 3
     * compare as -5 and -3, so 5 sorts first.
     */
    private static final Comparator<Candidate> byMatchCount =
        Comparator.comparingInt(c -> -1*c.matchCount);

    private int compareByMatchCount(Candidate c) {
      return byMatchCount.compare(this, c);
    }

    @Override public final boolean equals(Object obj) {
      if (obj instanceof Candidate)
        return compareByMatchCount((Candidate)obj) == 0;
      else
        return false;
    }

    @Override public final int compareTo(Object obj) {
      return compareByMatchCount((Candidate)obj);
    }
  }

  /**
   * Re-scores each spectrum's matches against precursor and fragment signal and keeps only the
   * supported ones. For each slot it estimates every match's precursor isotope envelope from
   * ms1Model and gathers the fragment masses of the matches that pass passesFilter. It then
   * replaces the spectrum's peaks with MS2 index estimates near those masses. Each passing match
   * is scored again on the peaks whose apex times agree. Each slot ends as a sorted, pruned list,
   * which may be empty, or as null.
   */
  public final void
  scoreAndFilter(ExecutorService exec, List<PeptideMatch>[] psms)
  {
    try {
    // Up to eight tasks per thread, never more than there are slots; an empty psms array starts
    // none.
    final int numTasks = Math.min(params.numThreads << 3, psms.length);
    final List<Future<?>> futures = new ArrayList<>(numTasks);
    for (int i = 0; i < numTasks; ++i) {
      final int task = i;
      futures.add(exec.submit(() -> {
        try {
          // The slot range [length*task/numTasks, length*(task+1)/numTasks) is computed in long so
          // the product cannot overflow int. For example, 10 slots in 4 tasks give 0-2, 2-5, 5-7
          // and 7-10.
          int startPosition = (int) ((long)psms.length * task / numTasks);
          final int endPosition = (int) ((long)psms.length * (task + 1) / numTasks);

          for (int pos = startPosition; pos < endPosition; ++pos) {
            final List<PeptideMatch> matches;
            if ((matches = psms[pos]) == null || matches.isEmpty())
              continue;
            final Spectrum3 spectrum;
            // All matches in a slot share the spectrum of the first match's scan. A missing
            // spectrum, or one with fewer than minimumPeaks peaks, clears the slot.
            if ((spectrum = spectraByKey.get(matches.get(0).scan)) == null
                || spectrum.peakMz == null
                || spectrum.peakMz.length < params.minimumPeaks) {
              psms[pos] = null;
              continue;
            }
            final FrequencyIndex.Estimate[] estimates =
                new FrequencyIndex.Estimate[matches.size()];
            // One empty estimate per spectrum peak, so peaks never filled in below stay empty.
            final FrequencyIndex.Estimate[] ms1Estimates =
                new FrequencyIndex.Estimate[spectrum.peakMz.length];
            for (int idx = 0; idx < ms1Estimates.length; ++idx) {
              ms1Estimates[idx] = new FrequencyIndex.Estimate();
            }
            // Sorted set of fragment masses from the matches that can still score; the range
            // lookups below test each peak against it.
            final TreeSet<Double> validEdges = new TreeSet<>();
            for (int j = 0; j < matches.size(); ++j) {
              final PeptideMatch match = matches.get(j);
              // Without MS1 data, every match contributes its fragment masses and keeps an empty
              // precursor estimate.
              if (ms1Model == null) {
                estimates[j] = new FrequencyIndex.Estimate();
                for (double edge : PeptideTable.collectIonMasses(
                    match.sequence, match.fragmentMasses, match.nTermShift,
                    match.cTermShift, forwardOffsets, reverseOffsets)) {
                  validEdges.add(edge);
                }
              } else {
                // Precursor m/z is the neutral mass divided by the charge plus the per-charge
                // constant; debiasedMass later inverts this.
                final double mass =
                    (double) (match.baseMass + params.hydrogenMass + params.ammoniaMass)
                        / match.charge
                        + 1.0072764158248901;
                // Queries the MS1 index at that m/z, around the spectrum's retention time and
                // compensation voltage, with isolationHalfWidth as the tolerance.
                estimates[j] = ms1Model.estimate(mass, spectrum.retentionTime,
                    spectrum.compensationVoltage, this.isolationHalfWidth);
                if (estimates[j].score > 0) {
                  // Check the isotope envelope around the precursor m/z
                  final double[] swath = {
                      mass - 2.0067096F / match.charge,
                      mass - 1.0033548F / match.charge,
                      mass,
                      mass + 1.0033548F / match.charge,
                      mass + 2.0067096F / match.charge
                  };
                  // The center slot reuses the score just estimated; the four neighbours are
                  // queried at the same time and voltage.
                  final float[] swathInten = {
                      0, 0, estimates[j].score, 0, 0
                  };
                  for (int index : new int[]{0, 1, 3, 4}) {
                    swathInten[index] = ms1Model.estimate(swath[index],
                        spectrum.retentionTime, spectrum.compensationVoltage,
                        this.isolationHalfWidth).score;
                  }
                  // Drop peaks that break the envelope shape
                  int lastDirection = 0;
                  for (int index = 2; index < 5; ++index) {
                    if (swathInten[index] <= 0) break;
                    if (index > 2) {
                      if (swathInten[index-1] > swathInten[index]*1.05)
                        lastDirection = -1;
                      else if (swathInten[index-1] < swathInten[index]*0.95) {
                        if (lastDirection >= 0)
                          lastDirection = 1;
                        else {
                          swathInten[index] = 0;
                          break;
                        }
                      }
                    }
                  }
                  // The lighter side starts from how the center compares with its heavier
                  // neighbour: lastDirection is 1 when the center is over 5 percent higher and -1
                  // when it is over 5 percent lower. Moving left, a point more than 5 percent
                  // above its right neighbour is zeroed while lastDirection is negative. So with a
                  // center of 100 and 120 to its right, a 130 one step lighter is zeroed.
                  if (swathInten[2] > 0) {
                    lastDirection = 0;
                    if (swathInten[2] > swathInten[3]*1.05)
                      lastDirection = 1;
                    else if (swathInten[2] < swathInten[3]*0.95)
                      lastDirection = -1;
                    for (int index = 1; index >= 0; --index) {
                      if (swathInten[index] <= 0) break;
                      if (swathInten[index] > swathInten[index+1]*1.05) {
                        if (lastDirection >= 0)
                          lastDirection = 1;
                        else {
                          swathInten[index] = 0;
                          break;
                        }
                      } else if (swathInten[index] < swathInten[index+1]*0.95)
                        lastDirection = -1;
                    }
                  }
                  // diffA scores the run that starts at the center, with klDivergence start and
                  // end arguments 2 and 5, or 2 and 4, depending on which heavier points survive.
                  // With only the center left, diffA stays 1. count records how many of the
                  // center, +1 and +2 survive in a row.
                  double diffA = 1, diffB = 1, diffC = 1;
                  int count = 0;
                  if (swathInten[2] > 0) {
                    if (swathInten[3] > 0) {
                      if (swathInten[4] > 0) {
                        diffA = ResultWriter.klDivergence(
                                match.charge, 2, 5,
                                swath, swathInten);
                        count = 3;
                      } else {
                        diffA = ResultWriter.klDivergence(
                                match.charge, 2, 4,
                                swath, swathInten);
                        count = 2;
                      }
                    } else {
                      count = 1;
                    }
                  }
                  // diffB scores the envelope as if it started one step lighter, from index 1, and
                  // diffC from index 0; each stays 1 unless its first two points survive.
                  if (swathInten[1] > 0 && swathInten[2] > 0) {
                    if (swathInten[3] > 0)
                      diffB = ResultWriter.klDivergence(
                          match.charge, 1, 4,
                          swath, swathInten);
                    else
                      diffB = ResultWriter.klDivergence(
                          match.charge, 1, 3,
                          swath, swathInten);
                  }
                  if (swathInten[0] > 0 && swathInten[1] > 0) {
                    if (swathInten[2] > 0)
                      diffC = ResultWriter.klDivergence(
                          match.charge, 0, 3,
                          swath, swathInten);
                    else
                      diffC = ResultWriter.klDivergence(
                          match.charge, 0, 2,
                          swath, swathInten);
                  }
                  estimates[j].weightOne = diffA;
                  estimates[j].weightTwo = diffB;
                  estimates[j].weightThree = diffC;
                  estimates[j].pointCount = count;
                  // Flagged when the run that starts at the center has the smallest divergence,
                  // ties included, such as 0.05 against 0.3 and 1.
                  if (diffA <= diffB && diffA <= diffC) {
                    estimates[j].flagged = true;
                  }
                } else {
                  // With no MS1 signal at the precursor m/z, the estimate is replaced by the one
                  // at the first heavier isotope, and the next two heavier positions are checked
                  // with the forward walk only.
                  final double[] swath = {
                      mass + 1.0033548F / match.charge,
                      mass + 2.0067096F / match.charge,
                      mass + 3.0100644F / match.charge
                  };
                  estimates[j] = ms1Model.estimate(swath[0], spectrum.retentionTime,
                      spectrum.compensationVoltage, this.isolationHalfWidth);
                  if (estimates[j].score > 0) {
                    final float[] swathInten = {estimates[j].score, 0, 0};
                    for (int index : new int[]{1, 2}) {
                      swathInten[index] = ms1Model.estimate(swath[index],
                          spectrum.retentionTime, spectrum.compensationVoltage,
                          this.isolationHalfWidth).score;
                    }
                    int lastDirection = 0;
                    for (int index = 0; index < 3; ++index) {
                      if (swathInten[index] <= 0) break;
                      if (index > 0) {
                        if (swathInten[index-1] > swathInten[index]*1.05)
                          lastDirection = -1;
                        else if (swathInten[index-1] < swathInten[index]*0.95) {
                          if (lastDirection >= 0)
                            lastDirection = 1;
                          else {
                            swathInten[index] = 0;
                            break;
                          }
                        }
                      }
                    }
                    // Only the run from the first heavier point is scored, and weightTwo and
                    // weightThree are fixed at 1. Flagging needs diffA below 0.1, so a single
                    // surviving point, which keeps diffA at 1, is never flagged.
                    double diffA = 1;
                    int count = 0;
                    if (swathInten[0] > 0) {
                      if (swathInten[1] > 0) {
                        if (swathInten[2] > 0) {
                          diffA = ResultWriter.klDivergence(match.charge, 0,
                                  3, swath, swathInten);
                          count = 3;
                        } else {
                          diffA = ResultWriter.klDivergence(match.charge, 0,
                                  2, swath, swathInten);
                          count = 2;
                        }
                      } else {
                        count = 1;
                      }
                    }
                    estimates[j].weightOne = diffA;
                    estimates[j].weightTwo = 1;
                    estimates[j].weightThree = 1;
                    estimates[j].pointCount = count;
                    if (diffA < 0.1) {
                      estimates[j].flagged = true;
                    }
                  }
                }
                // Only matches that pass the precursor filter contribute fragment masses; the same
                // test is repeated for each match before scoring.
                if (passesFilter(params.requirePrecursor,
                    estimates[j].score, estimates[j].flagged)) {
                  for (double edge : PeptideTable.collectIonMasses(
                      match.sequence, match.fragmentMasses, match.nTermShift,
                      match.cTermShift, forwardOffsets, reverseOffsets)) {
                    validEdges.add(edge);
                  }
                }
              }
            }
            // With no usable fragment masses at all, the slot is cleared.
            if (validEdges.isEmpty()) {
              psms[pos] = null;
              continue;
            }
            // In ppm mode the tolerance is taken at the largest fragment mass, which gives the
            // widest value, and applied to every peak: 20 ppm at 2000 gives 0.04.
            final double edgeTolerance;
            if (params.fragmentMassUnits == 1) {
              edgeTolerance = validEdges.last() * params.fragmentMassTolerance * 1E-6;
            } else {
              edgeTolerance = params.fragmentMassTolerance;
            }
            // ms2Models is built only when dataType is 1, so this path relies on that mode.
            final int key = nearestWindowIndex(spectrum.isolationLow);
            // Only peaks within edgeTolerance of some fragment mass, both ends inclusive, are
            // looked up. The returned estimate is dropped when its m/z lies farther than
            // edgeTolerance from the peak.
            for (int j = 0; j < spectrum.peakMz.length; ++j) {
              if (validEdges.subSet(spectrum.peakMz[j] - edgeTolerance, true,
                  spectrum.peakMz[j] + edgeTolerance, true).isEmpty()) {
                continue;
              }
              ms1Estimates[j] = ms2Models[key].estimate(spectrum.peakMz[j], spectrum.retentionTime,
                  spectrum.compensationVoltage, fragmentTolerance);
              if (Math.abs(ms1Estimates[j].mz - spectrum.peakMz[j]) > edgeTolerance) {
                ms1Estimates[j] = new FrequencyIndex.Estimate();
              }
            }
            // Estimates with a positive score are collected in a TreeSet, so their order and any
            // merging follow Estimate's own ordering.
            final TreeSet<FrequencyIndex.Estimate> describedPeptides = new TreeSet<>();
            for (FrequencyIndex.Estimate ms1Estimate : ms1Estimates) {
              if (ms1Estimate.score > 0.0f) {
                describedPeptides.add(ms1Estimate);
              }
            }
            // Too few supported peaks clears the slot.
            if (describedPeptides.size() < params.minMatchedFragments) {
              psms[pos] = null;
              continue;
            }
            final FrequencyIndex.Estimate[] spectrumEstimates
                = describedPeptides.toArray(new FrequencyIndex.Estimate[0]);
            // Replace the spectrum's peaks with the estimated peaks
            spectrum.peakMz = new float[spectrumEstimates.length];
            spectrum.peakIntensities = new float[spectrumEstimates.length];
            for (int j = 0; j < spectrumEstimates.length; ++j) {
              spectrum.peakMz[j] = (float) spectrumEstimates[j].mz;
              spectrum.peakIntensities[j] = spectrumEstimates[j].score;
            }
            // This object is shared through spectraByKey, so later passes see these estimated
            // peaks; filterAndNormalize supplies the scaledIntensities read below.
            spectrum.filterAndNormalize(params);

            // Match
            final ArrayList<PeptideMatch> reMatched = new ArrayList<>(matches.size());
            // mz is a local copy so the shared spectrum is not touched; inten is zeroed and
            // refilled for each match.
            final float[] mz = new float[spectrum.peakMz.length];
            final int[] inten = new int[spectrum.scaledIntensities.length];
            System.arraycopy(spectrum.peakMz, 0, mz, 0, mz.length);

            for (int j = 0; j < matches.size(); ++j) {
              if (!passesFilter(params.requirePrecursor,
                  estimates[j].score, estimates[j].flagged)) {
                continue;
              }
              final PeptideMatch match = matches.get(j);
              final double[][] masses = PeptideTable.collectIonMassPair(
                  match.sequence, match.fragmentMasses, match.nTermShift,
                  match.cTermShift, forwardOffsets, reverseOffsets);
              // Every peak index within tolerance of any ion of either series, taken from the
              // whole estimated peak list.
              final Set<Integer> common = new HashSet<>();
              for (double mass : masses[0]) {
                final double tolerance;
                if (params.fragmentMassUnits == 1) {
                  tolerance = params.fragmentMassTolerance * 1E-6 * mass;
                } else {
                  tolerance = params.fragmentMassTolerance;
                }
                for (int idx = 0; idx < mz.length; ++idx) {
                  if (Math.abs(mass - mz[idx]) < tolerance) common.add(idx);
                }
              }
              for (double mass : masses[1]) {
                final double tolerance;
                if (params.fragmentMassUnits == 1) {
                  tolerance = params.fragmentMassTolerance * 1E-6 * mass;
                } else {
                  tolerance = params.fragmentMassTolerance;
                }
                for (int idx = 0; idx < mz.length; ++idx) {
                  if (Math.abs(mass - mz[idx]) < tolerance) common.add(idx);
                }
              }
              if (common.size() < params.minMatchedFragments) {
                continue;
              }

              // Recalibrate
              final List<Integer> edges;
              final Double debiasedMass;
              final double mean;
              // With precursor signal, the median apex time of the matched fragments plus the
              // precursor apex sets mean, and the match is dropped when the precursor apex is 0.1
              // or more away from it. The mass then comes from the estimated m/z: m/z 500.5 at
              // charge 2 gives (500.5 - 1.0072764) * 2, about 998.985.
              if (estimates[j].score > 0) {
                mean = medianCalibratedMass(estimates[j].apexRt, spectrumEstimates, common);
                if (Math.abs(estimates[j].apexRt-mean) >= 0.1) {
                  continue;
                }
                edges = windowCandidates(mean, spectrumEstimates, common);
                debiasedMass = (estimates[j].mz - 1.0072764158248901) * match.charge;
              } else if (!params.requirePrecursor && estimates[j].score <= 0) {
                mean = medianCalibratedMass(null, spectrumEstimates, common);
                edges = windowCandidates(mean, spectrumEstimates, common);
                if (params.precursorMassUnits == 1) {
                  debiasedMass = (match.baseMass + params.hydrogenMass + params.ammoniaMass)
                      * (1+1E-6*(params.precursorMassUpper-params.precursorMassLower)*0.5);
                } else {
                  debiasedMass = ((match.baseMass + params.hydrogenMass + params.ammoniaMass)
                      + (params.precursorMassUpper-params.precursorMassLower)*0.5);
                }
              } else {
                continue;
              }
              // Fewer peaks near mean than minMatchedFragments skips the match.
              if (edges == null || edges.size() < params.minMatchedFragments) {
                continue;
              }
              // Only the time-consistent peaks keep intensity, scaled so the highest becomes
              // 100000: 200 and 50 become 100000 and 25000. If all are 0, the division gives NaN
              // and the int cast turns it into 0.
              Arrays.fill(inten, 0);
              int max = 0;
              for (int idx : edges) {
                inten[idx] = spectrum.scaledIntensities[idx];
                if (inten[idx] > max) max = inten[idx];
              }
              for (int idx = 0; idx < inten.length; ++idx) {
                inten[idx] = (int) (1E5 * inten[idx] / max);
              }

              // context score
              final MatchStats matchStatistics = scoreMatches(masses,
                  mz, inten, edges, mean, spectrumEstimates);
              if (matchStatistics.leftMatches + matchStatistics.rightMatches
                      < params.minMatchedFragments) {
                continue;
              }
              // Log score from the matched counts and the summed intensities of both series.
              final float score = SpectrumScorer.computeLogScore(
                  matchStatistics.leftMatches, matchStatistics.rightMatches,
                  matchStatistics.leftIntensity, matchStatistics.rightIntensity);

              // Simple score
              final PeptideTable.MatchSummary summary = PeptideTable.matchPeaks(
                  match.sequence.toCharArray(), match.fragmentMasses,
                  match.nTermShift, match.cTermShift, forwardOffsets, reverseOffsets,
                  spectrum.peakMz, spectrum.peakIntensities,
                  params.fragmentMassTolerance, params.fragmentMassUnits);

              // Packed sort key: score * 1000, capped at 262143, from bit 45; matched ions, capped
              // at 127, from bit 38; charge from bit 32; match.index in the low bits. Score 12.5
              // with 9 ions, charge 2 and index 7 gives (12500 << 45) | (9 << 38) | (2 << 32) | 7.
              match.encoded =
                  (Math.min((long) (score * 1000), 262143L) << 45)
                      | (Math.min(matchStatistics.leftMatches+matchStatistics.rightMatches, 127L) << 38)
                      | ((long) match.charge << 32)
                      | (match.index);
              match.hyperscore = score;
              match.matchedIons = matchStatistics.leftMatches+matchStatistics.rightMatches;
              match.neutralMass = debiasedMass.floatValue();
              match.accepted = true;
              // Expect value from this slot's scorer; the flag passed is whether the low 24 bits
              // of packedInfo are non-zero.
              match.rawScore = scorers[pos].expectValue(score, (match.packedInfo & 0xffffff) > 0);
              match.score = match.rawScore;
              // The mass error is the chosen mass minus the theoretical one, 0.01 in the ppm
              // example above.
              match.massError = debiasedMass - match.baseMass - params.hydrogenMass - params.ammoniaMass;
              match.isotopeKl = estimates[j].weightOne;
              match.isotopeKlMinus1 = estimates[j].weightTwo;
              match.isotopeKlMinus2 = estimates[j].weightThree;
              match.precursorPpm = estimates[j].ppmShift;
              match.precursorIntensity = estimates[j].score;
              match.precursorRt = estimates[j].apexRt > 0 ? estimates[j].apexRt : spectrum.retentionTime; // RT
              match.precursorRtStart = estimates[j].rtStart;
              match.precursorRtEnd = estimates[j].rtEnd;
              match.isotopeCount = estimates[j].pointCount;
              match.complementaryIons = summary.sharedPeaks;
              match.ionSeries = summary.longestRun;
              match.fragmentPpm = matchStatistics.leftError;
              match.fragmentRtDeviation = matchStatistics.rightError;
              // Distance of the precursor apex from mean, or 0.1 when no precursor signal was
              // seen.
              match.precursorRtDeviation = estimates[j].score > 0
                  ? Math.abs(estimates[j].apexRt-mean)
                  : 0.1;
              // The matched peaks are stored so rankAndTrim can reuse them instead of recomputing.
              match.excludedPeaks = matchStatistics.peakIndices;

              reMatched.add(match);
            }

            // Sort, dereplicate
            Collections.sort(reMatched);
            removeDominated(reMatched);
            reMatched.trimToSize();
            Collections.sort(reMatched);
            psms[pos] = reMatched;
          }
        } catch (Exception e) {
          e.printStackTrace();
          System.exit(1);
        }
      }));
    }
    // Waits for every slice; interruption and execution errors are rethrown unchecked.
    for (Future<?> future : futures) {
      future.get();
    }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Precursor-only pass: fills each match's mass, precursor and isotope fields from ms1Model and
   * keeps every match, with no fragment checks and no re-scoring. The envelope steps follow
   * scoreAndFilter, but flagging is looser here and is not used to filter.
   */
  public final void
  scoreSimple(ExecutorService exec, List<PeptideMatch>[] psms)
  {
    try {
      final int numTasks = Math.min(params.numThreads << 3, psms.length);
      final List<Future<?>> futures = new ArrayList<>(numTasks);
      for (int i = 0; i < numTasks; ++i) {
        final int task = i;
        futures.add(exec.submit(() -> {
          try {
            int startPosition = (int) ((long) psms.length * task / numTasks);
            final int endPosition = (int) ((long) psms.length * (task + 1) / numTasks);

            for (int pos = startPosition; pos < endPosition; ++pos) {
              final List<PeptideMatch> matches;
              if ((matches = psms[pos]) == null || matches.isEmpty())
                continue;
              final Spectrum3 spectrum;
              // Same slot guards as scoreAndFilter; the spectrum is used only for its retention
              // time and compensation voltage.
              if ((spectrum = spectraByKey.get(matches.get(0).scan)) == null
                  || spectrum.peakMz == null
                  || spectrum.peakMz.length < params.minimumPeaks) {
                psms[pos] = null;
                continue;
              }
              final FrequencyIndex.Estimate[] estimates =
                  new FrequencyIndex.Estimate[matches.size()];
              for (int j = 0; j < matches.size(); ++j) {
                final PeptideMatch match = matches.get(j);
                if (ms1Model == null) {
                  estimates[j] = new FrequencyIndex.Estimate();
                }
                else {
                  final double mass =
                      (double) (match.baseMass + params.hydrogenMass + params.ammoniaMass)
                          / match.charge
                          + 1.0072764158248901;
                  estimates[j] = ms1Model.estimate(mass, spectrum.retentionTime,
                      spectrum.compensationVoltage, this.isolationHalfWidth);
                  if (estimates[j].score > 0) {
                    // Check the isotope envelope around the precursor m/z
                    final double[] swath = {
                        mass - 2.0067096F / match.charge,
                        mass - 1.0033548F / match.charge,
                        mass,
                        mass + 1.0033548F / match.charge,
                        mass + 2.0067096F / match.charge
                    };
                    final float[] swathInten = {
                        0, 0, estimates[j].score, 0, 0
                    };
                    for (int index : new int[]{0, 1, 3, 4}) {
                      swathInten[index] = ms1Model.estimate(swath[index],
                          spectrum.retentionTime, spectrum.compensationVoltage,
                          this.isolationHalfWidth).score;
                    }
                    // Drop peaks that break the envelope shape
                    int lastDirection = 0;
                    for (int index = 2; index < 5; ++index) {
                      if (swathInten[index] <= 0) break;
                      if (index > 2) {
                        if (swathInten[index-1] > swathInten[index]*1.05)
                          lastDirection = -1;
                        else if (swathInten[index-1] < swathInten[index]*0.95) {
                          if (lastDirection >= 0)
                            lastDirection = 1;
                          else {
                            swathInten[index] = 0;
                            break;
                          }
                        }
                      }
                    }
                    if (swathInten[2] > 0) {
                      lastDirection = 0;
                      if (swathInten[2] > swathInten[3]*1.05)
                        lastDirection = 1;
                      else if (swathInten[2] < swathInten[3]*0.95)
                        lastDirection = -1;
                      for (int index = 1; index >= 0; --index) {
                        if (swathInten[index] <= 0) break;
                        if (swathInten[index] > swathInten[index+1]*1.05) {
                          if (lastDirection >= 0)
                            lastDirection = 1;
                          else {
                            swathInten[index] = 0;
                            break;
                          }
                        } else if (swathInten[index] < swathInten[index+1]*0.95)
                          lastDirection = -1;
                      }
                    }
                    double diffA = 1, diffB = 1, diffC = 1;
                    int count = 0;
                    if (swathInten[2] > 0) {
                      if (swathInten[3] > 0) {
                        if (swathInten[4] > 0) {
                          diffA = ResultWriter.klDivergence(
                              match.charge, 2, 5,
                              swath, swathInten);
                          count = 3;
                        } else {
                          diffA = ResultWriter.klDivergence(
                              match.charge, 2, 4,
                              swath, swathInten);
                          count = 2;
                        }
                      } else {
                        count = 1;
                      }
                    }
                    if (swathInten[1] > 0 && swathInten[2] > 0) {
                      if (swathInten[3] > 0)
                        diffB = ResultWriter.klDivergence(
                            match.charge, 1, 4,
                            swath, swathInten);
                      else
                        diffB = ResultWriter.klDivergence(
                            match.charge, 1, 3,
                            swath, swathInten);
                    }
                    if (swathInten[0] > 0 && swathInten[1] > 0) {
                      if (swathInten[2] > 0)
                        diffC = ResultWriter.klDivergence(
                            match.charge, 0, 3,
                            swath, swathInten);
                      else
                        diffC = ResultWriter.klDivergence(
                            match.charge, 0, 2,
                            swath, swathInten);
                    }
                    estimates[j].weightOne = diffA;
                    estimates[j].weightTwo = diffB;
                    estimates[j].weightThree = diffC;
                    estimates[j].pointCount = count;
                    // Flagged when the center run has the smallest divergence and either only the
                    // center survived or diffA is below 0.2.
                    if (diffA <= diffB && diffA <= diffC
                            && (count == 1 || diffA < 0.2)) {
                      estimates[j].flagged = true;
                    }
                  } else {
                    final double[] swath = {
                        mass + 1.0033548F / match.charge,
                        mass + 2.0067096F / match.charge,
                        mass + 3.0100644F / match.charge
                    };
                    estimates[j] = ms1Model.estimate(swath[0], spectrum.retentionTime,
                        spectrum.compensationVoltage, this.isolationHalfWidth);
                    if (estimates[j].score > 0) {
                      final float[] swathInten = {estimates[j].score, 0, 0};
                      for (int index : new int[]{1, 2}) {
                        swathInten[index] = ms1Model.estimate(swath[index],
                            spectrum.retentionTime, spectrum.compensationVoltage,
                            this.isolationHalfWidth).score;
                      }
                      int lastDirection = 0;
                      for (int index = 0; index < 3; ++index) {
                        if (swathInten[index] <= 0) break;
                        if (index > 0) {
                          if (swathInten[index-1] > swathInten[index]*1.05)
                            lastDirection = -1;
                          else if (swathInten[index-1] < swathInten[index]*0.95) {
                            if (lastDirection >= 0)
                              lastDirection = 1;
                            else {
                              swathInten[index] = 0;
                              break;
                            }
                          }
                        }
                      }
                      double diffA = 1;
                      int count = 0;
                      if (swathInten[0] > 0) {
                        if (swathInten[1] > 0) {
                          if (swathInten[2] > 0) {
                            diffA = ResultWriter.klDivergence(match.charge, 0, 3, swath, swathInten);
                            count = 3;
                          } else {
                            diffA = ResultWriter.klDivergence(match.charge, 0, 2, swath, swathInten);
                            count = 2;
                          }
                        } else {
                          count = 1;
                        }
                      }
                      estimates[j].weightOne = diffA;
                      estimates[j].weightTwo = 1;
                      estimates[j].weightThree = 1;
                      estimates[j].pointCount = count;
                      // A lone surviving point is flagged here, unlike in scoreAndFilter.
                      if (count == 1 || diffA < 0.1) {
                        estimates[j].flagged = true;
                      }
                    }
                  }
                }
              }

              final ArrayList<PeptideMatch> reMatched = new ArrayList<>(matches.size());
              for (int j = 0; j < matches.size(); ++j) {
                final PeptideMatch match = matches.get(j);
                final Double debiasedMass;
                // The mass comes from the estimated m/z when there is precursor signal; otherwise
                // it is the theoretical mass moved by the half window, as in scoreAndFilter.
                if (estimates[j].score > 0) {
                  debiasedMass = (estimates[j].mz - 1.0072764158248901) * match.charge;
                } else if (params.precursorMassUnits == 1) {
                  debiasedMass = (match.baseMass + params.hydrogenMass + params.ammoniaMass)
                      * (1+1E-6*(params.precursorMassUpper-params.precursorMassLower)*0.5);
                } else {
                  debiasedMass = ((match.baseMass + params.hydrogenMass + params.ammoniaMass)
                      + (params.precursorMassUpper-params.precursorMassLower)*0.5);
                }
                match.neutralMass = debiasedMass.floatValue();
                match.massError = debiasedMass - match.baseMass - params.hydrogenMass - params.ammoniaMass;
                match.isotopeKl = estimates[j].weightOne;
                match.isotopeKlMinus1 = estimates[j].weightTwo;
                match.isotopeKlMinus2 = estimates[j].weightThree;
                match.precursorPpm = estimates[j].ppmShift;
                match.precursorIntensity = estimates[j].score;
                match.precursorRt = estimates[j].apexRt > 0 ? estimates[j].apexRt : spectrum.retentionTime; // RT
                match.precursorRtStart = estimates[j].rtStart;
                match.precursorRtEnd = estimates[j].rtEnd;
                match.isotopeCount = estimates[j].pointCount;
                reMatched.add(match);
              }
              // Every match is kept; the list is only re-sorted and trimmed.
              Collections.sort(reMatched);
              reMatched.trimToSize();
              psms[pos] = reMatched;
            }
          } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
          }
        }));
      }
      for (Future<?> future : futures) {
        future.get();
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Greedy pick per spectrum: each round scores all unpicked matches on the current peaks and
   * keeps the best. Unless reuseDiaFragmentPeaks is set, it then removes that match's peaks before
   * the next round. Matches that fail a threshold are dropped from later rounds and from the
   * result. The slot is replaced by the picks in PeptideMatch order, unless every round picked a
   * match.
   */
  public final void
  rankAndTrim(ExecutorService exec, List<PeptideMatch>[] psms)
  {
    try {
      final int numTasks = Math.min(params.numThreads << 3, psms.length);
      final List<Future<?>> futures = new ArrayList<>(numTasks);
      for (int i = 0; i < numTasks; ++i) {
        final int p = i;
        futures.add(exec.submit(() -> {
          try {
            final int startPosition = (int) ((long) psms.length * p / numTasks);
            final int endPosition = (int) ((long) psms.length * (p + 1) / numTasks);

            positions:
            for (int t = startPosition; t < endPosition; ++t) {
              final List<PeptideMatch> matches;
              if ((matches = psms[t]) == null || matches.isEmpty())
                continue;
              final Spectrum3 spectrum;
              if ((spectrum = spectraByKey.get(matches.get(0).scan)) == null
                  || spectrum.peakMz == null) {
                psms[t] = null;
                continue;
              }
              // Peaks are filtered here only when no earlier pass has produced scaledIntensities.
              if (spectrum.scaledIntensities == null)
                spectrum.filterPeaks(params, false);

              // Match
              final ArrayList<PeptideMatch> reMatched = new ArrayList<>(matches.size());
              // Indexes of matches already picked or rejected; every later round skips them.
              final Set<Integer> selectedIndex = new HashSet<>(matches.size());
              // Copies, since matched peaks are zeroed below
              final float[] mz = new float[spectrum.peakMz.length];
              final int[] inten = new int[spectrum.scaledIntensities.length];
              System.arraycopy(spectrum.peakMz, 0, mz, 0, mz.length);
              // At most one round per match, and each round adds at most one pick.
              for (int round = 0; round < matches.size(); ++round) {
                final TreeMultimap<Float, Candidate> maxHeap = TreeMultimap.create();
                for (int j = 0; j < matches.size(); ++j) {
                  if (selectedIndex.contains(j)) continue; // don't search for it
                  final PeptideMatch match = matches.get(j);
                  // Peaks near any fragment mass are computed once and cached on the match;
                  // scoreAndFilter may already have set them.
                  if (match.excludedPeaks == null) {
                    final double[] edges = PeptideTable.collectIonMasses(
                            match.sequence, match.fragmentMasses, match.nTermShift,
                            match.cTermShift, forwardOffsets, reverseOffsets);
                    match.excludedPeaks = new HashSet<>();
                    for (double mass : edges) {
                      final double tolerance;
                      if (params.fragmentMassUnits == 1) {
                        tolerance = params.fragmentMassTolerance * 1E-6 * mass;
                      } else {
                        tolerance = params.fragmentMassTolerance;
                      }
                      for (int idx = 0; idx < mz.length; ++idx) {
                        if (Math.abs(mass - mz[idx]) < tolerance) {
                          match.excludedPeaks.add(idx);
                        }
                      }
                    }
                  }
                  final Set<Integer> edges = match.excludedPeaks;
                  // A rejected match joins selectedIndex, which removes it from later rounds
                  // without adding it to the result.
                  if (edges.size() < params.minMatchedFragments) {
                    // Too less common peaks
                    selectedIndex.add(j);
                    continue;
                  }

                  // Normalize intensities of the matched peaks
                  Arrays.fill(inten, 0);
                  int max = 0;
                  // dataType 1 normalizes over the match's own peaks only. dataType 2
                  // normalizes over the whole spectrum.
                  if (params.dataType == 1) {
                    for (int idx : edges) {
                      inten[idx] = spectrum.scaledIntensities[idx];
                      if (inten[idx] > max) max = inten[idx];
                    }
                  } else if (params.dataType == 2) {
                    for (int idx = 0; idx < spectrum.scaledIntensities.length; ++idx) {
                      inten[idx] = spectrum.scaledIntensities[idx];
                      if (inten[idx] > max) max = inten[idx];
                    }
                  }
                  // Any other dataType leaves max at 0, so every value becomes NaN and casts to 0.
                  for (int idx = 0; idx < inten.length; ++idx) {
                    inten[idx] = (int) (1E5 * inten[idx] / max);
                  }

                  final Set<Integer> commonPeaks;
                  final int leftMatches, rightMatches;
                  final int leftIntensity, rightIntensity;
                  {
                    // Counts and intensities use the current mz, where peaks zeroed by earlier
                    // picks sit at m/z 0, far from any ion mass.
                    final Object[] stats = countMatches(PeptideTable.collectIonMassPair(
                        match.sequence, match.fragmentMasses, match.nTermShift,
                        match.cTermShift, forwardOffsets, reverseOffsets),
                        mz, inten, edges);
                    commonPeaks = (Set<Integer>)stats[0];
                    leftMatches = (int)stats[1];
                    rightMatches = (int)stats[2];
                    leftIntensity = (int)stats[3];
                    rightIntensity = (int)stats[4];
                  }
                  if (leftMatches+rightMatches < params.minMatchedFragments) {
                    // Too less common peaks
                    selectedIndex.add(j);
                    continue;
                  }
                  final float score = SpectrumScorer.computeLogScore(leftMatches, rightMatches, leftIntensity, rightIntensity);
                  float expect = scorers[t].expectValue(score, (match.packedInfo & 0xffffff) > 0);
                  // Matches whose expect value exceeds outputMaxExpect are dropped.
                  if (expect > params.outputMaxExpect) {
                    // Too bad score
                    selectedIndex.add(j);
                    continue;
                  }
                  // Keyed by score; TreeMultimap sorts the keys ascending and each key's values in
                  // Candidate order.
                  maxHeap.put(score, new Candidate(j, leftMatches+rightMatches,
                      commonPeaks, expect));
                }

                // The highest score wins, and among equal scores the candidate with the most
                // matched ions.
                if (maxHeap.isEmpty()) break;
                final float score = maxHeap.keySet().last();
                final Candidate maxEntry = maxHeap.get(score).first();
                int argmax = maxEntry.psmIndex;

                final PeptideMatch match = matches.get(argmax);
                // Same sort-key layout as in scoreAndFilter, built from this round's score and
                // match count.
                match.encoded = (Math.min((long) (score * 1000), 262143L) << 45)
                        | (Math.min(maxEntry.matchCount, 127L) << 38)
                        | ((long) match.charge << 32)
                        | (match.index);
                match.hyperscore = score;
                match.matchedIons = maxEntry.matchCount;
                match.rawScore = maxEntry.score;
                match.score = maxEntry.score;
                match.excludedPeaks = maxEntry.matchedPeaks;
                reMatched.add(match);
                // The check runs after adding, so the list can reach outputReportTopN + 1 before
                // the loop stops.
                if (reMatched.size() > params.outputReportTopN) break;

                // Deconvolute
                selectedIndex.add(argmax);
                // Zeroing the picked peaks' m/z in the local copy keeps later candidates from
                // using them; picking stops once fewer than minMatchedFragments non-zero peaks
                // remain.
                if (!params.reuseDiaFragmentPeaks) {
                  maxEntry.matchedPeaks.forEach(idx -> mz[idx] = 0);
                  int common = 0;
                  for (float peak : mz) {
                    if (peak > 0) ++common;
                  }
                  if (common < params.minMatchedFragments) {
                    break;
                  }
                }
                if (round + 1 >= matches.size()) {
                  // Every round picked a candidate: the list is left in place
                  continue positions;
                }
              }

              // Sort, dereplicate
              reMatched.trimToSize();
              Collections.sort(reMatched);
              psms[t] = reMatched;
            }
          } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
          }
        }));
      }
      for (Future<?> future : futures) {
        future.get();
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Keeps, for each precursor, only matches that no better nearby match beats. Each slice first
   * builds a table of the best match per exact cell. The tables are then merged in task order.
   * Each slice then removes from its lists every match beaten under compareWith by the best table
   * entry in its m/z and retention-time range. Emptied slots become null and the surviving lists
   * are sorted.
   */
  public final void
  pickBestPerPrecursor(ExecutorService exec, List<PeptideMatch>[] psms)
  {
    final int numTasks = Math.min(params.numThreads << 3, psms.length);
    List<Future<TreeBasedTable<Double,Double,PeptideMatch>>> futures = new ArrayList<>(numTasks);
    for (int i = 0; i < numTasks; ++i) {
      final int p = i;
      futures.add(exec.submit(() -> {
        int startPosition =  (int) ((long) psms.length * p / numTasks);
        final int endPosition = (int)((long) psms.length * (p + 1) / numTasks);
        // Each task fills its own table, so the slices share nothing while building.
        final TreeBasedTable<Double,Double,PeptideMatch> table = TreeBasedTable.create();
        for (int t = startPosition; t < endPosition; ++t) {
          final List<PeptideMatch> matches;
          if ((matches = psms[t]) == null || matches.isEmpty())
            continue;
          for (PeptideMatch match : matches) {
            // The table cell is keyed by precursor m/z and precursorRt. For each cell the existing
            // entry is kept when compareWith returns 0 or less, so ties keep the first seen.
            final double mz = match.neutralMass/match.charge + 1.0072764F;
            final PeptideMatch best;
            if ((best = table.get(mz, match.precursorRt)) != null
                && best.compareWith(match) <= 0)
              continue;
            table.put(mz, match.precursorRt, match);
          }
        }
        return table;
      }));
    }
    // In the merged table, a cell from a later task replaces the stored one only when the stored
    // entry's compareWith is positive, the same rule used within a slice.
    TreeBasedTable<Double,Double,PeptideMatch> table = TreeBasedTable.create();
    try {
      for (Future<TreeBasedTable<Double,Double,PeptideMatch>> future : futures) {
        for (Map.Entry<Double, Map<Double, PeptideMatch>> rows : future.get().rowMap().entrySet()) {
          final double mz = rows.getKey();
          for (Map.Entry<Double,PeptideMatch> cells : rows.getValue().entrySet()) {
            final double rt = cells.getKey();
            final PeptideMatch best;
            if ((best = table.get(mz, rt)) != null
                && best.compareWith(cells.getValue()) <= 0)
              continue;
            table.put(mz, rt, cells.getValue());
          }
        }
      }
    } catch (Exception e) {
      // Any failure while building or merging the tables prints the message and exits.
      System.err.println("Something was wrong in picking PSMs for each precursor.");
      System.err.println(e.getMessage());
      System.exit(1);
    }

    final List<Future<?>> removals = new ArrayList<>(numTasks);
    for (int i = 0; i < numTasks; ++i) {
      final int p = i;
      removals.add(exec.submit(() -> {
        int startPosition = (int) ((long) psms.length * p / numTasks);
        final int endPosition = (int) ((long) psms.length * (p + 1) / numTasks);
        for (int t = startPosition; t < endPosition; ++t) {
          final List<PeptideMatch> matches;
          if ((matches = psms[t]) == null || matches.isEmpty())
            continue;
          final List<PeptideMatch> eliminated = new ArrayList<>();
          for (PeptideMatch match : matches) {
            final double mz = match.neutralMass/match.charge + 1.0072764F;
            PeptideMatch best = null;
            // Searches every stored m/z within ±isolationHalfWidth ppm. Within each, it looks at
            // precursorRt keys in [precursorRtStart, precursorRtEnd), upper end excluded.
            for (double key : table.rowKeySet().subSet(
                mz * (1 - isolationHalfWidth * 1E-6),
                mz * (1 + isolationHalfWidth * 1E-6))) {
              Map<Double,PeptideMatch> cross = table.row(key)
                  .subMap(match.precursorRtStart, match.precursorRtEnd);
              for (Map.Entry<Double,PeptideMatch> entry : cross.entrySet()) {
                if (best != null
                    && best.compareWith(entry.getValue()) <= 0)
                  continue;
                best = entry.getValue();
              }
            }
            // A match is removed only when the best entry found compares strictly below it, so
            // ties stay.
            if (best != null && best.compareWith(match) < 0) {
              eliminated.add(match);
            }
          }
          // Removal works on the list in the slot, and a slot emptied this way becomes null.
          matches.removeAll(eliminated);
          if (matches.isEmpty()) {
            psms[t] = null;
          }
        }
      }));
    }
    try {
      for (Future<?> future : removals) {
        future.get();
      }
    } catch (Exception e) {
      System.err.println("Something was wrong in picking PSMs for each precursor.");
      System.err.println(e.getMessage());
      System.exit(1);
    }
    // The lists are re-sorted after all the concurrent removals finish.
    for (List<PeptideMatch> m : psms) {
      if (m != null && !m.isEmpty()) Collections.sort(m);
    }
  }

  /**
   * Precursor gate: with requirePrecursor, a match needs positive MS1 signal and a flagged
   * envelope. Otherwise only a match with signal but no flag is rejected, and a match with no
   * signal passes.
   */
  private static boolean passesFilter(boolean requirePrecursor, float score, boolean flagged) {
    if (requirePrecursor) {
      return score > 0 && flagged;
    } else {
      return score <= 0
          || (score > 0 && flagged);
    }
  }

  /**
   * Removes each match whose hyperscore is below the best hyperscore of any match with a precursor
   * m/z within ±isolationHalfWidth ppm, bounds inclusive. At 10 ppm, matches at 500.000 (score 30)
   * and 500.004 (score 25) fall in one window, so the 25 is removed; ties stay.
   */
  private void
  removeDominated(List<PeptideMatch> matches)
  {
    if (matches.isEmpty()) return; // Sanity check
    // Best hyperscore for each exact m/z value.
    final TreeMap<Double,Float> precursorMap = new TreeMap<>();
    for (PeptideMatch match : matches) {
      final double mass = match.neutralMass/match.charge+1.0072764F;
      final Float best;
      if ((best = precursorMap.get(mass)) == null
          || best < match.hyperscore) {
        precursorMap.put(mass, match.hyperscore);
      }
    }
    final List<PeptideMatch> eliminated = new ArrayList<>();
    for (PeptideMatch match : matches) {
      final double mass = match.neutralMass/match.charge+1.0072764F;
      float third = 0;
      for (float v : precursorMap.subMap(
          mass*(1-isolationHalfWidth*1E-6), true,
          mass*(1+isolationHalfWidth*1E-6), true
      ).values()) {
        if (v > third) third = v;
      }
      if (match.hyperscore < third) {
        eliminated.add(match);
      }
    }
    matches.removeAll(eliminated);
  }

  /**
   * Index of the window whose lowerMz is closest to mz, the first one on ties, when that distance
   * is below 0.05: lower bounds 400.0 and 425.0 with mz 424.98 give 1. Otherwise, including when
   * there are no windows, it prints the windows and ends the process.
   */
  private int nearestWindowIndex(double mz) {
    double previous = Double.MAX_VALUE;
    int argmax = -1;
    for (int i = 0; i < this.isolationWindows.length; ++i) {
      if (Math.abs(mz -this.isolationWindows[i].lowerMz) < previous) {
        previous = Math.abs(mz -this.isolationWindows[i].lowerMz);
        argmax = i;
      }
    }
    if (previous < 0.05) {
      return argmax;
    }
    System.err.print("Could not find "+mz+" from");
    for (IsolationWindow w : this.isolationWindows) {
      System.err.print(", "+w);
    }
    System.err.println(".");
    System.exit(1);
    return -1;
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so no throws clause is needed, and the
    // declared return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}

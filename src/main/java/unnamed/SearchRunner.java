/*
 * Runs a peptide search over a list of spectrum files, one fragment index slice at a time, and
 * holds the two record types it works with: SpectrumFile, a file to search, and PeptideMatch, one
 * scored match. The constructor builds the index, then for each slice loads it, loads each file
 * whose slice output is not yet valid, and splits that file's scans across many executor tasks
 * that fill processor.results. The calling thread polls those tasks to report progress and to
 * surface their failures. On the last slice, and again after all slices, each file's processor
 * runs search into the shared results table.
 */
package unnamed;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class SearchRunner {

  /**
   * Equality and ordering both use the absolute path string. getAbsolutePath does not resolve
   * symbolic links or "..", so two spellings of one file can compare as different.
   */
  public final static class SpectrumFile implements Comparable {

    public final File file;
    public final String type;
    public int charge;
    public boolean processed = false;
    public boolean skipped = false;
    public boolean centroided;
    public boolean hasFragmentIndex;

    public SpectrumFile(File file, String type, int charge, boolean centroided, boolean hasFragmentIndex) {

      this.file = file;
      this.type = type;
      this.charge = charge;
      this.centroided = centroided;
      this.hasFragmentIndex = hasFragmentIndex;
    }

    public SpectrumFile(File file, String type, int charge, boolean centroided, boolean hasFragmentIndex, byte unused) {

      this.file = file;
      this.type = type;
      this.charge = charge;
      this.centroided = centroided;
      this.hasFragmentIndex = hasFragmentIndex;
    }

    @Override
    public final boolean equals(Object obj) {
      if (obj instanceof SpectrumFile) {
        // Relative and absolute File objects for the same location compare equal because both
        // sides are made absolute against the working directory first.
        return this.file.getAbsolutePath().contentEquals(((SpectrumFile) obj).file.getAbsolutePath());
      } else {
        return false;
      }
    }

    @Override
    public final int compareTo(Object obj) {
      // Casting means comparing against anything other than a SpectrumFile throws
      // ClassCastException.
      SpectrumFile other = (SpectrumFile) obj;
      return this.file.getAbsolutePath().compareTo(other.file.getAbsolutePath());
    }
  }

  /**
   * One candidate match for a scan. Its identity comes from the base name and scan number, not
   * from the peptide or the score.
   */
  public static final class PeptideMatch implements Comparable {

    public final byte charge;
    public String peptide = null;
    public float[] modMasses = null;
    public Float nTermShift = null;
    public Float cTermShift = null;
    public Float peptideMass = null;
    public Float deltaMass = null;
    public Float zScore = null;
    public float massOffset = 0.0f;
    public final float score;
    public final Boolean isDecoy;
    /**
     * This is fixed at construction and read by both equals and hashCode, so hashing stays
     * consistent even though several other fields are public and mutable.
     */
    private int hash;

    public PeptideMatch(String base_name, int scan, byte charge, float score, String pep, float[] modMasses, float nTermShift, float cTermShift, float peptideMass, float delta_mass, Boolean isDecoy, boolean fullOutput) {

      this.charge = charge;
      this.score = score;
      this.isDecoy = isDecoy;

      // Without fullOutput, only charge, score and isDecoy are kept; the other fields stay null.
      if (fullOutput) {
        this.peptide = pep;
        this.modMasses = modMasses;
        this.nTermShift = nTermShift;
        this.cTermShift = cTermShift;
        this.peptideMass = peptideMass;
        this.deltaMass = delta_mass;
      }

      // For example, base_name "run1" and scan 42 hash the string "run1-42". Matches for the same
      // run and scan therefore share a hash whatever their charge or score.
      this.hash = (base_name + "-" + scan).hashCode();

    }

    @Override
    public final boolean equals(Object obj) {

      if (obj instanceof PeptideMatch) {

        // Only the stored hash is compared, so two matches for one scan with different peptides or
        // scores are equal.
        if (((PeptideMatch) obj).hash == this.hash) {
          return true;
        } else {
          return false;
        }

      } else {
        return false;
      }
    }

    @Override
    public final int hashCode() {
      return hash;
    }

    /**
     * Orders by score ascending, then decoys before targets, then smaller absolute deltaMass
     * first. If this match has isDecoy or deltaMass set, the other match must have it set too,
     * since it is unboxed.
     */
    @Override
    public final int compareTo(final Object obj) {

      final PeptideMatch other = (PeptideMatch) obj;
      final PeptideMatch t = this;

      if (t.score < other.score) {
        return -1;
      } else if (t.score > other.score) {
        return 1;
      } else if (t.isDecoy != null) {
        if (t.isDecoy && !other.isDecoy) {
          return -1;
        } else if (!t.isDecoy && other.isDecoy) {
          return 1;
        } else if (t.deltaMass != null) {
          // Example: both scores 10.0, both targets, deltaMass -0.5 versus 0.2 compares 0.5 with
          // 0.2 and returns a positive value, so the 0.2 match sorts first.
          return Float.compare(Math.abs(t.deltaMass), Math.abs(other.deltaMass));
        } else {
          return 0;
        }
      } else if (t.deltaMass != null) {
        // This branch applies when isDecoy is null. Ties on score then fall straight to the
        // absolute delta mass.
        return Float.compare(Math.abs(t.deltaMass), Math.abs(other.deltaMass));
      } else {
        return 0;
      }

    }
  }

  /**
   * This stays null unless writeTemp is set. It is passed as-is to every processor.search call, so
   * those calls receive null when writeTemp is false.
   */
  public Table<String, Integer, PeptideMatch> results = null;

  public SearchRunner(ExecutorService service, SearchParams config, ArrayList<SpectrumFile> fileList, boolean writeTemp, boolean useAllFiles, boolean outputAllDecoys, boolean useExisting) {

    try {

      // The parameter dump is suppressed when useAllFiles is set.
      if (!useAllFiles) printParameters(config);

      boolean hasTimsTofFile = false;

      for (SpectrumFile f : fileList) {
        // Any single file of type "d" is enough to make the whole index be built with the flag
        // set.
        if (f.type.contentEquals("d")) hasTimsTofFile = true;
      }

      FragmentIndexBuilder fragmentIndex;

      fragmentIndex = new FragmentIndexBuilder2(config);

      // build the fragment index
      fragmentIndex.buildIndex(service, hasTimsTofFile);

      if (writeTemp) {
        results = HashBasedTable.create();
      }

      // Each slice is loaded, searched against every file that needs it, then released before the
      // next, so only one slice's bin data is held at a time.
      for (int piece = 0; piece < fragmentIndex.pieceCount; ++piece) {

        boolean allFragtmpValid = true;
        boolean[] fragtmpValid = new boolean[fileList.size()];

        for (int f = 0; f < fileList.size(); ++f) {

          // f + 1 gives a 1-based file number, which matches the numbering printed in the progress
          // lines.
          SpectrumFileProcessor processor = new SpectrumFileProcessor(fileList.get(f), config, fragmentIndex, f + 1, writeTemp, outputAllDecoys, useExisting);

          // This first pass only records which files already have valid output for this slice.
          // That lets the whole slice be skipped without paying for loadPiece.
          if (processor.isFragtmpValid(piece)) {
            fragtmpValid[f] = true;
          } else {
            allFragtmpValid = false;
          }

        }

        if (allFragtmpValid) {
          // Slice numbers are printed 1-based. With pieceCount 3, the last slice shows as "3 of
          // 3".
          System.out.printf("All searches done with slice %d of %d: skipping\n", piece + 1, fragmentIndex.pieceCount);
          continue;
        }

        System.out.printf("Operating on slice %d of %d: \n", piece + 1, fragmentIndex.pieceCount);

        long start = System.currentTimeMillis();

        fragmentIndex.loadPiece(service, piece);

        System.out.printf("\tFragment index slice generated in %.2f s\n", (System.currentTimeMillis() - start) / 1000.0);

        // A new matcher is made per slice, after loadPiece, so it searches the slice just loaded.
        SpectrumMatcher matcher = new SpectrumMatcher(fragmentIndex, config);

        if (piece > 0) {
          MSFragger.useExistingMzBin(fileList, config.numThreads, false);
        }

        for (int f = 0; f < fileList.size(); ++f) {

          SpectrumFileProcessor processor = new SpectrumFileProcessor(fileList.get(f), config, fragmentIndex, f + 1, writeTemp, outputAllDecoys, useExisting);

          // Files found valid in the first pass are skipped here. Their scans are neither loaded
          // nor searched for this slice.
          if (fragtmpValid[f]) {
            System.out.printf("\t%03d. %s has fragtmp, skip\n", f + 1, fileList.get(f).file.getName());
            continue;
          }

          final ArrayList<Future> pool = new ArrayList<>();

          long t = System.currentTimeMillis();

          System.out.printf("\t%03d. %s ", f + 1, fileList.get(f).file.getName());

          // The flag passed is true only when mass calibration is off, writeMzbinAll is on, and
          // the file has no fragment index yet.
          processor.loadFile(service, config.calibrateMass == 0 && config.writeMzbinAll && !fileList.get(f).hasFragmentIndex);

          float loadTime = 0.001f * (System.currentTimeMillis() - t);

          // Deisotoping time is subtracted so load and deisotoping are reported separately.
          // Math.max keeps a negative deisotopingTime from inflating the load figure.
          System.out.printf("%.1f s", loadTime - Math.max(0, processor.deisotopingTime));

          if (processor.deisotopingTime > 0)
            System.out.printf(" | deisotoping %.1f s", processor.deisotopingTime);

          System.out.println();

          t = System.currentTimeMillis();

          // The scans are split into more chunks than threads to balance uneven scan costs.
          // Example: 8 threads gives max(4, 8) = 8 chunks per thread, 64 tasks. 32 threads gives
          // max(4, 2) = 4, 128 tasks.
          final int partitions = Math.max(4, 64 / config.numThreads);

          // There is one counter per task, reset for each file. Each task only increments its own
          // slot, so the slots are never shared between tasks.
          processor.scansStarted = new int[config.numThreads * partitions];

          for (int p = 0; p < partitions * config.numThreads; ++p) {

            // The long cast keeps p * size from overflowing int. Example: 1000 scans and 64 tasks
            // give p=0 → [0,15) and p=1 → [15,31). The last end is exactly 1000, so the ranges are
            // contiguous and cover every scan.
            final int startIndex = (int) ((long) p * processor.scans.size() / (config.numThreads * partitions));
            final int endIndex = (int) ((long) (p + 1) * processor.scans.size() / (config.numThreads * partitions));
            final int slot = p;

            pool.add(
                service.submit(
                    () -> {

                      for (int scan = startIndex; scan < endIndex; ++scan) {

                        // The counter rises before the scan is processed, so it counts scans
                        // started, not finished, and progress can run slightly ahead.
                        ++processor.scansStarted[slot];

                        try {

                          processor.scans.get(scan).filterPeaks(processor.config, false);

                          // Complementary ions are added only when fillTable is off and
                          // addTopNComplementary is positive.
                          if (!processor.fillTable && processor.config.addTopNComplementary > 0) {
                            processor.scans.get(scan).addShiftedIons(processor.config.addTopNComplementary, processor.config.hydrogenMass);
                          }

                          // Only mode OFF uses the standard search. Every other labile mode routes
                          // to searchGlycan.
                          if (processor.config.labileSearchMode == SearchParams.LabileSearchMode.OFF) {
                            processor.results[scan] = matcher.searchStandard(processor.scans.get(scan));
                          } else {
                            processor.results[scan] = matcher.searchGlycan(processor.scans.get(scan));
                          }

                        } catch (Exception e) {
                          System.err.println("There was an error in analyzing spectrum.");
                          System.err.println(e.getMessage());
                          // A failure on any spectrum ends the whole process immediately instead
                          // of propagating through the future.
                          System.exit(1);
                        }

                      }

                    }));

          }

          long lastUpdate = System.currentTimeMillis();
          boolean first = true;
          int completed = 0;

          while (true) {

            completed = 0;
            int processed = 0;

            // Each pass recounts from zero. It totals completed tasks and all scans started,
            // including those from tasks still running.
            for (int p = 0; p < pool.size(); ++p) {
              if (pool.get(p).isDone()) {
                try {
                  // Calling get on a finished future rethrows any exception the task ended with.
                  // It reaches the outer catch, which aborts the remaining slices and files.
                  pool.get(p).get();
                } catch (ExecutionException e) {
                  throw e;
                }
                ++completed;
              }
              processed += processor.scansStarted[p];
            }

            // Progress is printed at most about every 10 s, plus once when every task is done.
            // With a 100 ms poll, that is roughly every hundredth pass.
            if (System.currentTimeMillis() - lastUpdate > 10000 || completed == pool.size()) {
              // update progress

              final double scanRate = processed / ((System.currentTimeMillis() - t) * 0.001);
              // Example: 3000 started of 12000 scans gives 0.25, printed as 25%.
              final double progress = (double) processed / processor.scans.size();

              if (first) {
                System.out.printf("\t\t[progress: %d/%d (%d%%) - %d spectra/s]", processed, processor.scans.size(), Math.round(progress * 100.0), Math.round(scanRate));
                first = false;
              } else {
                // A leading carriage return overwrites the previous progress line, so only the
                // first print starts a fresh line.
                System.out.printf("\r\t\t[progress: %d/%d (%d%%) - %d spectra/s]", processed, processor.scans.size(), Math.round(progress * 100.0), Math.round(scanRate));
              }

              lastUpdate = System.currentTimeMillis();
            }

            // The loop exits only when every future reports done. Otherwise it sleeps 100 ms
            // between polls.
            if (completed == pool.size()) break;
            else Thread.sleep(100);

          }

          double searchTime = (System.currentTimeMillis() - t) * 0.001;

          System.out.printf(" %.1fs", searchTime);

          // This output is saved per slice and file right after that slice's search. The
          // isFragtmpValid check at the top of the slice loop queries the same piece number.
          processor.writeFragtmp(piece);

          // The search call runs only in the iteration for the last slice, and only for files that
          // were searched in it.
          if (piece == fragmentIndex.pieceCount - 1) {

            // final search finished
            if (config.dataType > 0) System.out.println(); // additional EOL

            long b = System.currentTimeMillis();
            processor.search(service, this.results);
            double resultDuration = (System.currentTimeMillis() - b) * 0.001;

            if (config.dataType == 0) {
              if (config.reportAlternativeProteins) {
                System.out.printf(" | remapping alternative proteins and postprocessing %.1f s\n", resultDuration);
              } else {
                System.out.printf(" | postprocessing %.1f s\n", resultDuration);
              }
            }

          } else {
            System.out.println(); // additional EOL
          }

        }

        // Slices skipped by the continue above never reach this release, and they were never
        // loaded either.
        fragmentIndex.releaseBinData();

      }

      // After all slices, a fresh processor per file runs search into the shared results table.
      // Here the file number passed is f, not f + 1.
      for (int f = 0; f < fileList.size(); ++f) {
        SpectrumFileProcessor processor = new SpectrumFileProcessor(fileList.get(f), config, fragmentIndex, f, writeTemp, outputAllDecoys, useExisting);
        processor.search(service, this.results);
      }

    } catch (Throwable thrown) {
      // The throw on the result of rethrow tells the compiler the constructor ends here. rethrow
      // itself never returns, and it lets checked exceptions such as ExecutionException escape
      // undeclared.
      throw rethrow(thrown);
    }

  }

  /**
   * Builds every line first and prints the block with one call. Each line has the form "key =
   * value", and booleans are shown as 1 or 0.
   */
  public static void printParameters(SearchParams config) {

    // print parameters
    {

      final StringBuilder b = new StringBuilder();

      b.append("Parameters:\n");
      b.append("num_threads = " + config.numThreads + "\n");
      b.append("database_name = " + config.databaseName + "\n");
      // decoy_prefix is omitted entirely when no prefix value is set, rather than printed as null.
      b.append((config.decoyPrefixValue == null ? "" : "decoy_prefix = " + config.decoyPrefixValue + "\n"));
      b.append("precursor_mass_lower = " + config.precursorMassLower + "\n");
      b.append("precursor_mass_upper = " + config.precursorMassUpper + "\n");
      b.append("precursor_mass_units = " + config.precursorMassUnits + "\n");
      b.append("data_type = " + config.dataType + "\n");
      b.append("precursor_true_tolerance = " + config.precursorTrueTolerance + "\n");
      b.append("precursor_true_units = " + config.precursorTrueUnits + "\n");
      b.append("fragment_mass_tolerance = " + config.fragmentMassTolerance + "\n");
      b.append("fragment_mass_units = " + config.fragmentMassUnits + "\n");
      b.append("calibrate_mass = " + config.calibrateMass + "\n");
      b.append("use_all_mods_in_first_search = " + (config.useAllModsInFirstSearch ? "1" : "0") + "\n");
      b.append("write_calibrated_mzml = " + (config.writeCalibratedMgf ? "1" : "0") + "\n");
      b.append("write_uncalibrated_mgf = " + (config.writeUncalibratedMgf ? "1" : "0") + "\n");
      b.append("write_mzbin_all = " + (config.writeMzbinAll ? "1" : "0") + "\n");
      b.append("isotope_error = " + config.isotopeErrorText + "\n");
      b.append("mass_offsets = " + config.massOffsetsText + "\n");

      b.append("labile_search_mode = " + config.labileSearchMode + "\n");
      b.append("restrict_deltamass_to = " + config.restrictDeltaMassTo + "\n");
      b.append("precursor_mass_mode = " + config.precursorMassModeSetting + "\n");
      b.append("localize_delta_mass = " + (config.localizeDeltaMass ? "1" : "0") + "\n");
      b.append("delta_mass_exclude_ranges = " + config.deltaMassExcludeRanges + "\n");
      b.append("fragment_ion_series = " + config.fragmentIonSeries + "\n");
      b.append("ion_series_definitions = " + config.ionSeriesDefinitions + "\n");
      // The three labile-only settings are printed only when labile search mode is not OFF.
      b.append((config.labileSearchMode != SearchParams.LabileSearchMode.OFF ? "diagnostic_intensity_filter = " + config.diagnosticIntensityFilter + "\n" : ""));
      b.append((config.labileSearchMode != SearchParams.LabileSearchMode.OFF ? "Y_type_masses = " + config.yTypeMassesText + "\n" : ""));
      b.append((config.labileSearchMode != SearchParams.LabileSearchMode.OFF ? "diagnostic_fragments = " + config.diagnosticFragmentsText + "\n" : ""));
      b.append((config.remainderEnabled ? "remainder_fragment_masses = " + config.remainderFragmentMassesText + "\n" : ""));

      b.append("search_enzyme_name = " + config.enzymeName + "\n");
      // This reads enzymes.get(0) unconditionally, so the config must hold at least one enzyme.
      b.append("search_enzyme_sense_1 = " + (config.enzymes.get(0).cTerm ? "C" : "N") + "\n");
      b.append("search_enzyme_cut_1 = " + config.enzymes.get(0).cutSites + "\n");
      b.append("search_enzyme_nocut_1 = " + config.enzymes.get(0).noCutSites + "\n");
      b.append("allowed_missed_cleavage_1 = " + config.enzymes.get(0).missedCleavages + "\n");

      // The second enzyme block is printed only when the list holds exactly two enzymes.
      b.append((config.enzymes.size() == 2 ?
          ("search_enzyme_sense_2 = " + (config.enzymes.get(1).cTerm ? "C" : "N") + "\n" +
              "search_enzyme_cut_2 = " + config.enzymes.get(1).cutSites + "\n" +
              "search_enzyme_nocut_2 = " + config.enzymes.get(1).noCutSites + "\n" +
              "allowed_missed_cleavage_2 = " + config.enzymes.get(1).missedCleavages + "\n") :
          ""));

      b.append("num_enzyme_termini = " + config.numEnzymeTermini + "\n");

      b.append("clip_nTerm_M = " + (config.clipNTermMet ? "1" : "0") + "\n");
      b.append("allow_multiple_variable_mods_on_residue = " + (config.allowMultipleVariableModsOnResidue ? "1" : "0") + "\n");
      b.append("max_variable_mods_per_peptide = " + config.maxVariableModsPerPeptide + "\n");
      // The stored value is printed minus one. A stored variableModCombinations of 5001 prints as
      // 5000.
      b.append("max_variable_mods_combinations = " + (config.variableModCombinations - 1) + "\n");
      b.append("output_format = " + config.outputFormat + "\n");
      b.append("output_report_topN = " + config.outputReportTopN + "\n");
      b.append("output_max_expect = " + config.outputMaxExpect + "\n");
      b.append("report_alternative_proteins = " + (config.reportAlternativeProteins ? "1" : "0") + "\n");

      b.append("override_charge = " + (config.overrideCharge ? "1" : "0") + "\n");
      b.append("precursor_charge_low = " + config.minCharge + "\n");
      b.append("precursor_charge_high = " + config.maxCharge + "\n");
      b.append("digest_min_length = " + config.digestMinLength + "\n");
      b.append("digest_max_length = " + config.digestMaxLength + "\n");
      b.append("digest_mass_range_low = " + config.digestMassLower + "\n");
      b.append("digest_mass_range_high = " + config.digestMassUpper + "\n");
      b.append("max_fragment_charge = " + config.maxFragmentCharge + "\n");
      b.append("deisotope = " + config.deisotope + "\n");
      b.append("deneutralloss = " + (config.deneutralloss ? "1" : "0") + "\n");
      b.append("track_zero_topN = " + config.trackZeroTopN + "\n");
      b.append("zero_bin_accept_expect = " + config.zeroBinAcceptExpect + "\n");
      b.append("zero_bin_mult_expect = " + config.zeroBinMultExpect + "\n");
      b.append("add_topN_complementary = " + config.addTopNComplementary + "\n");
      b.append("minimum_peaks = " + config.minimumPeaks + "\n");
      b.append("use_topN_peaks = " + config.useTopNPeaks + "\n");
      b.append("minIonsScoring = " + config.minMatchedFragmentsOut + "\n");
      b.append("min_matched_fragments = " + config.minMatchedFragments + "\n");
      b.append("minimum_ratio = " + config.minimumRatio + "\n");
      b.append("intensity_transform = " + config.intensityTransform + "\n");
      b.append("activation_types = " + config.activationTypesText + "\n");

      b.append("group_variable = " + config.groupVariable + "\n");
      b.append("require_precursor = " + (config.requirePrecursor ? "1" : "0") + "\n");
      b.append("reuse_dia_fragment_peaks = " + (config.reuseDiaFragmentPeaks ? "1" : "0") + "\n");
      b.append("remove_precursor_peak = " + config.remove_precursor_peak + "\n");
      // For data type 0 the configured range text is printed. For any other data type the literal
      // "isolation window" is printed.
      b.append("remove_precursor_range = " + (config.dataType == 0 ? config.removePrecursorRangeText : "isolation window") + "\n");
      b.append("clear_mz_range_low = " + config.clearMzLower + "\n");
      b.append("clear_mz_range_high = " + config.clearMzUpper + "\n");
      b.append("excluded_scan_list_file = " + config.excludedScanListFile + "\n");
      b.append("mass_diff_to_variable_mod = " + config.massDiffToVariableMod + "\n");
      b.append("min_sequence_matches = " + config.minSequenceMatches + "\n");
      b.append("check_spectral_files = " + (config.checkSpectralFiles ? "1" : "0") + "\n");

      // Only entries whose key starts with "variable_mod_" are printed. Other keys in the same map
      // are left out.
      for (Map.Entry<String, String> mod : config.variableMods.entrySet()) {
        if (mod.getKey().startsWith("variable_mod_")) {
          b.append(mod.getKey());
          b.append(" = ");
          b.append(mod.getValue());
          b.append("\n");
        }
      }

      for (Map.Entry<String, String> mod : config.addMassEntries.entrySet()) {
        b.append(mod.getKey());
        b.append(" = ");
        // Keys starting with add_O or add_U get an inline annotation naming the residue and its
        // mass.
        if (mod.getKey().startsWith("add_O"))
          b.append(mod.getValue()).append("  # O = pyrrolysine (237.14773 Da)");
        else if (mod.getKey().startsWith("add_U"))
          b.append(mod.getValue()).append("  # U = selenocysteine (150.95363 Da)");
        else
          b.append(mod.getValue());
        b.append("\n");
      }

      System.out.print(b);
    }

  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Because of type erasure, the cast to T is never checked at run time, so any Throwable is
    // thrown unchanged.
    throw (T) thrown;
  }

}

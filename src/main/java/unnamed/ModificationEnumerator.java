/*
 * Expands each indexed peptide into every allowed pattern of variable modifications and stores the
 * results as flat arrays that can be sorted by mass. initCombinationTables must run first. It
 * builds, per modification, a table of all site subsets up to that modification's maximum count.
 * generateModifiedPeptides reads each pattern number as a mixed-radix number over those tables,
 * splits the peptide range across threads that each fill their own PeptideTable, then copies the
 * tables into starts, lengths, pepMasses and the optional flag arrays and drops the index's
 * per-peptide arrays. sortByMass reorders those arrays together, and computeFragmentMasses
 * rebuilds per-position masses for one stored pattern number.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

final class ModificationEnumerator {
  /**
   * Marker for patterns that are not kept. Anything at or below -1E08 is skipped when results are
   * stored, so rejected and unevaluated patterns share this value.
   */
  private static final float INVALID_MASS = -1E09F;
  /**
   * Limit on patterns per peptide and on each per-site table. It is below 2^24, so every pattern
   * number fits in the 24-bit field written into the peptide table.
   */
  private static final int MAX_COMBINATIONS = 16777214;

  SearchParams params;
  PeptideIndexBuilder peptides;
  int[] starts;
  int[] lengths;
  float[] pepMasses;
  boolean[] extraFlags;
  boolean[][] variantFlags;
  /**
   * Per modification, indexed by number of candidate sites: every subset of those sites up to the
   * modification's maximum count, in the encoding of enumerateCombinations. Entry 0 is always the
   * empty subset.
   */
  ArrayList<long[]>[] combinationTables;
  /**
   * Per modification and per site count from 0 to 127: the length of the matching table, or -1
   * when that table would exceed MAX_COMBINATIONS.
   */
  int[][] combinationCounts;
  /**
   * Write cursor of enumerateCombinations. It is reset before each table is filled.
   */
  private int encodeIndex;
  /**
   * Counts peptides whose patterns were cut, either by MAX_COMBINATIONS or by the per-peptide cap.
   * All worker tasks share it, hence a LongAdder.
   */
  private LongAdder capacityOverflows;

  public ModificationEnumerator() { }

  /**
   * Requires params, peptides and initCombinationTables to be set up. After it returns, the
   * index's per-peptide arrays are null, so it runs once per index. Any exception, including
   * checked ones from Future.get, is rethrown unwrapped.
   */
  public final void generateModifiedPeptides(ExecutorService service) {
    try {
      List<Future<PeptideTable>> list = new ArrayList<>();
      ModificationEnumerator self;
      self = this;
      this.capacityOverflows = new LongAdder();
      for (int i = 0; i < this.params.numThreads; i++) {
        // Splits peptides into contiguous ranges, computing in long so the product cannot
        // overflow. For example, 10 peptides over 3 threads give the ranges 0-3, 3-6 and 6-10.
        int from = (int)((long) this.peptides.lengths.length * i / this.params.numThreads);
        int to = (int)((long) this.peptides.lengths.length * (i + 1) / this.params.numThreads);
        list.add(service.submit(() -> {
          int pep = from;
          // Each task writes only to its own table, so the shared counter is the only state the
          // tasks touch together.
          PeptideTable table = new PeptideTable();
          Long total;
          for (; pep < to; pep++) {
            int startOffset = self.peptides.startOffsets[pep];
            int pepLen = self.peptides.lengths[pep];
            byte[] residues = self.peptides.residues;
            boolean[] used = new boolean[pepLen];
            float[] fragmentMasses = new float[pepLen];
            int[] numMods = new int[self.params.modMaskList.size()];
            int[] countPerSite = new int[self.params.modMaskList.size()];
            int[] comboIndex = new int[self.params.modMaskList.size()];
            int[] siteList = new int[pepLen * self.params.modMaskList.size()];
            float baseMass = 0.0F;
            // Per-position base masses are built from the peptide-terminal additions, then
            // protein-terminal additions when the end residue code lies below 65 or above 90, then
            // each residue's own addition.
            fragmentMasses[0] += self.params.addNtermPeptide;
            fragmentMasses[pepLen - 1] += self.params.addCtermPeptide;
            if (residues[startOffset] < 65) {
              fragmentMasses[0] += self.params.addNtermProtein;
            }
            if (residues[startOffset + pepLen - 1] > 90) {
              fragmentMasses[pepLen - 1] += self.params.addCtermProtein;
            }
            for (int pos = 0; pos < pepLen; pos++) {
              fragmentMasses[pos] += self.params.addMassByAscii[residues[startOffset + pos]];
            }
            for (int pos = 0; pos < pepLen; pos++) {
              baseMass += fragmentMasses[pos];
            }
            // collect, per modification, the positions it may occupy
            for (int pos = 0; pos < pepLen; pos++) {
              byte residue = residues[startOffset + pos];
              int shiftedUp = 0;
              int shiftedDown = 0;
              // Codes below 65 or above 90 are shifted by 32 into the 65 to 90 range. The mask is
              // tested at both the shifted and the original code, and at entries past 128 for the
              // first and last positions only.
              if (residue < 65) {
                shiftedUp = 1;
                residue = (byte)(residue + 32);
              } else if (residue > 90) {
                shiftedDown = 1;
                residue = (byte)(residue - 32);
              }
              for (int mod = 0; mod < self.params.modMaskList.size(); mod++) {
                int matches = self.params.modMaskList.get(mod)[residue] != 0 ? 1 : 0;
                if (shiftedUp != 0) {
                  matches |= self.params.modMaskList.get(mod)[residue - 32] != 0 ? 1 : 0;
                }
                if (shiftedDown != 0) {
                  matches |= self.params.modMaskList.get(mod)[residue + 32] != 0 ? 1 : 0;
                }
                if (pos == 0) {
                  matches |= self.params.modMaskList.get(mod)[residue - 32 + 128] != 0 ? 1 : 0;
                }
                if (pos == pepLen - 1) {
                  matches |= self.params.modMaskList.get(mod)[residue + 32 + 128] != 0 ? 1 : 0;
                }
                if (matches != 0) {
                  // Sites are listed in the order positions are met. The digits in the combination
                  // tables refer to these list indices, so computeFragmentMasses must build the
                  // list the same way.
                  siteList[pepLen * mod + numMods[mod]++] = pos;
                }
              }
            }
            total = 1L;
            for (int mod = 0; mod < self.params.modMaskList.size() && total != null; mod++) {
              // Number of subsets this modification can take on this peptide, or -1 if its site
              // count has no table.
              countPerSite[mod] = self.combinationCounts[mod][numMods[mod]];
              if (countPerSite[mod] < 0) {
                total = null;
              } else {
                total = total * countPerSite[mod];
              }
              // Checked after every multiply, so the product stays below MAX_COMBINATIONS squared
              // and cannot overflow a long. Null means the peptide is kept only in its unmodified
              // form.
              if (total != null && total > MAX_COMBINATIONS) {
                self.capacityOverflows.increment();
                total = null;
              }
            }
            int validCount = 0;
            float[] results;
            if (total == null) {
              results = new float[]{ baseMass };
            } else {
              // Prefilled so that patterns skipped after the cap below stay invalid.
              Arrays.fill(results = new float[total.intValue()], INVALID_MASS);
              for (int combo = 0; combo < total; combo++) {
                // Decodes the pattern number in mixed radix, with modification 0 least
                // significant. With counts 7 and 3 there are 21 patterns, and pattern 10 gives
                // index 10 % 7 = 3 for modification 0 and 1 % 3 = 1 for modification 1. Pattern 0
                // selects the empty subset everywhere, which is the unmodified peptide.
                int remaining = combo;
                boolean valid = true;
                Arrays.fill(used, false);
                for (int mod = 0; mod < self.params.modMaskList.size(); mod++) {
                  comboIndex[mod] = remaining % countPerSite[mod];
                  remaining /= countPerSite[mod];
                }
                float modMass = 0.0F;
                int modCount = 0;
                for (int mod = 0; mod < self.params.modMaskList.size() && valid; mod++) {
                  long encoded;
                  // The low 3 bits give the number of chosen sites. For example, encoded 10 means
                  // count 2, and 10 / 8 = 1 yields site indices 1 and then 0.
                  int count = (int)((encoded = self.combinationTables[mod].get(numMods[mod])[comboIndex[mod]]) % 8L);
                  // The running total across all modifications so far is compared against
                  // maxVariableModsPerPeptide.
                  if ((modCount += count) > self.params.maxVariableModsPerPeptide) {
                    valid = false;
                  }
                  modMass += count * self.params.variableModMassesArray[mod];
                  if (!self.params.allowMultipleVariableModsOnResidue) {
                    // Rejects patterns that place two modifications on the same position. used is
                    // cleared for every pattern above.
                    long positions = encoded / 8L;
                    for (int k = 0; k < count && valid; k++) {
                      int site = (int)(positions % 256L);
                      if (used[siteList[mod * pepLen + site]]) {
                        valid = false;
                      }
                      used[siteList[mod * pepLen + site]] = true;
                      positions /= 256L;
                    }
                  }
                }
                if (!valid) {
                  results[combo] = INVALID_MASS;
                } else {
                  results[combo] = baseMass + modMass;
                  validCount++;
                  // At the per-peptide cap, the remaining patterns are not evaluated and the
                  // peptide is counted.
                  if (validCount >= self.params.variableModCombinations) {
                    self.capacityOverflows.increment();
                    break;
                  }
                }
              }
            }
            // Only valid patterns become table entries, and each entry records its pattern number
            // so computeFragmentMasses can rebuild it.
            for (int combo = 0; combo < results.length; combo++) {
              if (results[combo] > -1E08) {
                int index = table.nextIndex();
                table.setLength(index, self.peptides.lengths[pep]);
                int pattern = combo;
                int slot = index;
                // low 24 bits hold the modification pattern, high 8 bits are kept
                table.peptideData.get(slot / 1048576)[2 * (slot % 1048576) + 1] = table.peptideData.get(slot / 1048576)[2 * (slot % 1048576) + 1] >>> 24 << 24 | pattern & 0xFFFFFF;
                table.setStart(index, self.peptides.startOffsets[pep]);
                // The stored mass is the index's precomputed peptide mass plus the
                // modification-side sum held in results.
                table.setMass(index, self.peptides.masses[pep] + results[combo]);
                if (this.params.anyLabileOrRestrict) {
                  table.setFlag(index, self.peptides.modifiedFlags[pep]);
                }
                if (this.params.restrictOrRemainder) {
                  table.setModSites(index, self.peptides.variableMods[pep]);
                }
              }
            }
          }
          return table;
        }));
      }
      long generated = 0;
      for (int i = 0; i < this.params.numThreads; i++) {
        // Waits for every task before sizing the output arrays. The sum is kept in a long so that
        // the Integer.MAX_VALUE check can detect overflow.
        list.get(i).get();
        generated += list.get(i).get().count;
      }
      // Output arrays are int-indexed, so a total beyond Integer.MAX_VALUE ends the process.
      if (generated>Integer.MAX_VALUE){
        System.err.print("Too many peptides were generated "+generated+"! Could not continue. The limit is approximately 2 billion peptides. \n"+
                "If running using FragPipe: in MSFragger tab, use \u201CSplit database\u201D option (requires python; see Configuration page of FragPipe). Set \u201CSplit database\u201D parameter to 2. If the program continues to crash, gradually increase the \u201CSplit database\u201D value (e.g. to 4, then to 8, etc.) until the program runs successfully."+"\n"
          +"Alternatively, or in combination with the \u201CSplit database\u201D option, consider the following options: reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35)."+"\n");
        System.exit(1);
      }
      System.out.println("Generated " + generated + " modified peptides.");
      System.out.println("Number of peptides with more than " + (this.params.variableModCombinations - 1) + " modification patterns: " + this.capacityOverflows.sum());
      // The optional arrays exist only when their flags are set, and the copy and sort steps check
      // the same flags.
      this.starts = new int[(int)generated];
      this.lengths = new int[(int)generated];
      this.pepMasses = new float[(int)generated];
      if (this.params.anyLabileOrRestrict) {
        this.extraFlags = new boolean[(int)generated];
      }
      if (this.params.restrictOrRemainder) {
        this.variantFlags = new boolean[(int)generated][];
      }
      int offset = 0;
      List copyTasks = new ArrayList(this.params.numThreads);
      for (int i = 0; i < this.params.numThreads; i++) {
        PeptideTable table = list.get(i).get();
        // Each task copies into its own range, starting at the running sum of earlier table sizes,
        // so ranges do not overlap and keep thread order. start is copied because the lambda needs
        // an effectively final value.
        final int start = offset;
        copyTasks.add(service.submit(() -> {
          int dest = start;
          int src = 0;
          while (src < table.count) {
            this.starts[dest] = table.getStart(src);
            this.lengths[dest] = table.peptideData.get(src / 1048576)[2 * (src % 1048576) + 1];
            this.pepMasses[dest] = table.getMass(src);
            if (this.params.anyLabileOrRestrict) {
              this.extraFlags[dest] = table.getFlag(src);
            }
            if (this.params.restrictOrRemainder) {
              this.variantFlags[dest] = table.getModSites(src);
            }
            src++;
            dest++;
          }
          PeptideTable finished = table;
          // Clears the chunks once they are copied, so their memory can be reclaimed while other
          // copies still run.
          for (int k = 0; k < finished.peptideData.size(); k++) {
            finished.peptideData.set(k, null);
          }
          for (int k = 0; k < finished.masses.size(); k++) {
            finished.masses.set(k, null);
          }
          for (int k = 0; k < finished.modSites.size(); k++) {
            finished.modSites.set(k, null);
          }
          for (int k = 0; k < finished.flags.size(); k++) {
            finished.flags.set(k, null);
          }
          finished.peptideData = null;
          finished.masses = null;
          finished.flags = null;
          finished.modSites = null;
        }));
        offset += list.get(i).get().count;
      }
      // All copies must finish before the index's per-peptide arrays are released.
      Iterator iterator = copyTasks.iterator();
      while (iterator.hasNext()) {
        ((Future) iterator.next()).get();
      }
      this.peptides.startOffsets = null;
      this.peptides.lengths = null;
      this.peptides.masses = null;
      this.peptides.modifiedFlags = null;
      this.peptides.variableMods = null;
    } catch (Throwable failure) {
      throw rethrow(failure);
    }
  }

  // Each entry packs the chosen site indices in 8-bit fields above a 3-bit count.
  private void enumerateCombinations(int n, int start, int depth, int k, int[] digits, long[] out) {
    if (depth > k) {
      return;
    }
    long packed = 0;
    for (int pos = 0; pos < depth; pos++) {
      // Earlier digits end up in higher bits, so decoding with % 256 yields the sites last one
      // first.
      packed = packed << 8 | (long)digits[pos];
    }
    // The count takes 3 bits and each site 8, so depth must stay below 8 and site indices below
    // 256.
    out[this.encodeIndex++] = packed << 3 | (long)depth;
    if (depth == k) {
      return;
    }
    for (int next = start; next < n; next++) {
      digits[depth] = next;
      this.enumerateCombinations(n, next + 1, depth + 1, k, digits, out);
    }
  }

  /**
   * Must run before generateModifiedPeptides and computeFragmentMasses. For each modification it
   * sizes and fills one table per site count from 0 up, stopping at the first count whose table
   * would exceed MAX_COMBINATIONS.
   */
  final void initCombinationTables() {
    int[] maxCounts = this.params.variableModMaxCounts;
    this.combinationCounts = new int[maxCounts.length][128];
    this.combinationTables = new ArrayList[maxCounts.length];
    Arrays.setAll(this.combinationTables, index -> new ArrayList());
    for (int i = 0; i < maxCounts.length; i++) {
      int maxCount;
      int[] digits = new int[maxCount = maxCounts[i]];
      Arrays.fill(this.combinationCounts[i], -1);
      for (int sites = 0; sites < 128; sites++) {
        int total = 0;
        int chosen = 0;
        int previous;
        long binomial;
        // sum of C(sites, chosen) for chosen = 0..maxCount
        for (; chosen <= maxCount && total <= MAX_COMBINATIONS; total = previous + (int)binomial, chosen++) {
          previous = total;
          int k = chosen;
          int n = sites;
          binomial = 1;
          // Computes C(n, k) as the falling product n(n-1)...(n-k+1), then divides by 1 through k
          // in turn. Each partial division is exact.
          for (int factor = n; factor > n - k; factor--) {
            binomial *= factor;
          }
          for (int factor = 1; factor <= k; factor++) {
            binomial /= factor;
          }
        }
        if (total > MAX_COMBINATIONS) {
          // Sums grow with the site count, so every larger count would also be too big. Those rows
          // stay -1 and the table list ends here, which keeps each list index equal to its site
          // count.
          break;
        }
        this.combinationCounts[i][sites] = total;
        this.combinationTables[i].add(new long[total]);
        this.encodeIndex = 0;
        this.enumerateCombinations(sites, 0, 0, maxCount, digits, this.combinationTables[i].get(sites));
      }
    }
  }

  /**
   * Returns the index of the first true flag when scanning forward, or of the last one when
   * scanning backward. It returns -1 if no flag is set or the array is empty.
   */
  static int findFirstSet(boolean[] flags, boolean forward) {
    if (forward) {
      for (int i = 0; i < flags.length; i++) {
        if (flags[i]) {
          return i;
        }
      }
    } else {
      for (int i = flags.length - 1; i >= 0; i--) {
        if (flags[i]) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Looks up one flag per residue of the slice from start to start + length, indexed by residue
   * code. Result index 0 corresponds to residue start.
   */
  static boolean[] selectFlags(byte[] residues, int start, int length, boolean[] flagsByResidue) {
    boolean[] result = new boolean[length];
    for (int pos = start; pos < start + length; pos++) {
      result[pos - start] = flagsByResidue[residues[pos]];
    }
    return result;
  }

  /**
   * Returns per-position masses for one pattern number as stored by generateModifiedPeptides.
   * Pattern 0 gives the unmodified masses, and any other pattern adds each chosen modification's
   * mass at its position. Site finding and decoding repeat generateModifiedPeptides step for step,
   * so a change to one must be made in both. The process exits if the peptide has no modified
   * patterns or the pattern breaks the limits.
   */
  public final float[] computeFragmentMasses(int start, int length, byte[] residues, int combination) {
    boolean[] used = new boolean[length];
    float[] fragmentMasses = new float[length];
    int[] numMods = new int[this.params.modMaskList.size()];
    int[] countPerSite = new int[this.params.modMaskList.size()];
    int[] comboIndex = new int[this.params.modMaskList.size()];
    int[] siteList = new int[length * this.params.modMaskList.size()];
    fragmentMasses[0] += this.params.addNtermPeptide;
    fragmentMasses[length - 1] += this.params.addCtermPeptide;
    if (residues[start] < 65) {
      fragmentMasses[0] += this.params.addNtermProtein;
    }
    if (residues[start + length - 1] > 90) {
      fragmentMasses[length - 1] += this.params.addCtermProtein;
    }
    for (int pos = 0; pos < length; pos++) {
      fragmentMasses[pos] += this.params.addMassByAscii[residues[start + pos]];
    }
    if (combination == 0) {
      return fragmentMasses;
    }
    for (int pos = 0; pos < length; pos++) {
      byte residue = residues[start + pos];
      int shiftedUp = 0;
      int shiftedDown = 0;
      if (residue < 65) {
        shiftedUp = 1;
        residue = (byte)(residue + 32);
      } else if (residue > 90) {
        shiftedDown = 1;
        residue = (byte)(residue - 32);
      }
      for (int mod = 0; mod < this.params.modMaskList.size(); mod++) {
        int matches = this.params.modMaskList.get(mod)[residue] != 0 ? 1 : 0;
        if (shiftedUp != 0) {
          matches |= this.params.modMaskList.get(mod)[residue - 32] != 0 ? 1 : 0;
        }
        if (shiftedDown != 0) {
          matches |= this.params.modMaskList.get(mod)[residue + 32] != 0 ? 1 : 0;
        }
        if (pos == 0) {
          matches |= this.params.modMaskList.get(mod)[residue - 32 + 128] != 0 ? 1 : 0;
        }
        if (pos == length - 1) {
          matches |= this.params.modMaskList.get(mod)[residue + 32 + 128] != 0 ? 1 : 0;
        }
        if (matches != 0) {
          siteList[length * mod + numMods[mod]++] = pos;
        }
      }
    }
    int total = 1;
    for (int mod = 0; mod < this.params.modMaskList.size() && total > 0; mod++) {
      countPerSite[mod] = this.combinationCounts[mod][numMods[mod]];
      if (countPerSite[mod] < 0) {
        total = -1;
      } else {
        total *= countPerSite[mod];
      }
      if (total > MAX_COMBINATIONS) {
        total = -1;
      }
    }
    float[] result = null;
    // A total of 1 means only the unmodified pattern exists, and -1 means no patterns were
    // generated, so a nonzero pattern cannot be rebuilt in either case.
    if (total <= 1) {
      System.err.println("Error! Requesting modified version of unmodifiable peptide");
      System.exit(1);
    } else {
      result = new float[length];
      int remaining = combination;
      boolean valid = true;
      Arrays.fill(used, false);
      for (int mod = 0; mod < this.params.modMaskList.size(); mod++) {
        comboIndex[mod] = remaining % countPerSite[mod];
        remaining /= countPerSite[mod];
      }
      int modCount = 0;
      for (int mod = 0; mod < this.params.modMaskList.size() && valid; mod++) {
        long encoded;
        int count = (int)((encoded = this.combinationTables[mod].get(numMods[mod])[comboIndex[mod]]) % 8L);
        if ((modCount += count) > this.params.maxVariableModsPerPeptide) {
          valid = false;
        }
        long positions = encoded / 8L;
        for (int k = 0; k < count && valid; k++) {
          int site = (int)(positions % 256L);
          // Each site also receives the modification mass here, so when stacking is allowed a
          // position chosen by two modifications gets both masses.
          if (used[siteList[mod * length + site]] && !this.params.allowMultipleVariableModsOnResidue) {
            valid = false;
          }
          used[siteList[mod * length + site]] = true;
          result[siteList[mod * length + site]] += this.params.variableModMassesArray[mod];
          positions /= 256L;
        }
      }
      if (!valid) {
        System.err.println("Error! Requesting illegal modified peptide due to conflict");
        System.exit(1);
      }
      // result holds only modification masses until this loop adds the base masses.
      for (int pos = 0; pos < length; pos++) {
        result[pos] += fragmentMasses[pos];
      }
    }
    return result;
  }

  /**
   * Reorders all per-peptide arrays together by ascending mass, and equal masses keep their
   * original order.
   */
  final void sortByMass() {
    long[] keys = new long[this.pepMasses.length];
    for (int i = 0; i < keys.length; i++) {
      // The key puts the float's bit pattern above the index. For non-negative floats the bit
      // order matches numeric order, and the low 32 bits recover the index after sorting.
      keys[i] = ((long)Float.floatToIntBits(this.pepMasses[i]) << 32) + i;
    }
    Arrays.parallelSort(keys);
    float[] sortedMasses = new float[keys.length];
    int[] sortedStarts = new int[keys.length];
    int[] sortedLengths = new int[keys.length];
    boolean[] sortedExtra = new boolean[keys.length];
    boolean[][] sortedVariants = new boolean[keys.length][];
    for (int i = 0; i < keys.length; i++) {
      int index = (int)keys[i];
      sortedMasses[i] = this.pepMasses[index];
      sortedLengths[i] = this.lengths[index];
      sortedStarts[i] = this.starts[index];
      if (this.params.anyLabileOrRestrict) {
        sortedExtra[i] = this.extraFlags[index];
      }
      if (this.params.restrictOrRemainder) {
        sortedVariants[i] = this.variantFlags[index];
      }
    }
    this.pepMasses = sortedMasses;
    this.lengths = sortedLengths;
    this.starts = sortedStarts;
    if (this.params.anyLabileOrRestrict) {
      this.extraFlags = sortedExtra;
    }
    if (this.params.restrictOrRemainder) {
      this.variantFlags = sortedVariants;
    }
    // Verifies the order and exits if any mass is smaller than the one before it.
    for (int i = 1; i < this.pepMasses.length; i++) {
      if (this.pepMasses[i] < this.pepMasses[i - 1]) {
        System.err.println("pepMasses not sorted ascending: " + i + " " + this.pepMasses[i] + " " + this.pepMasses[i - 1]);
        System.exit(1);
      }
    }
  }

  /**
   * Throws any Throwable without wrapping, because the cast to T is unchecked and erased. The
   * RuntimeException return type lets callers write throw rethrow(...), though the method never
   * returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

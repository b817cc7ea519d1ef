/*
 * Cuts a byte array of protein residues into candidate peptides and keeps them as parallel arrays
 * holding start offset, length, mass and optional modification flags. generate splits the residues
 * into one contiguous chunk per thread. Each thread walks its chunk under the chosen enzyme rules
 * and fills its own PeptideTable through recordPeptide. The tables are then copied into the shared
 * arrays at prefix-sum offsets. removeDuplicates must run after generate, because it reads those
 * arrays. It radix sorts the peptides of each length and swaps in shorter arrays that keep one
 * copy of each sequence.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class PeptideIndexBuilder {
    private final SearchParams params;
    private final FastaReader fasta;
    /**
     * Residue bytes shared by every method and never written here. '[' is treated as the start of
     * a protein and ' ' stops a peptide from growing. Letters can appear as the letter itself, the
     * letter minus 32 or the letter plus 32.
     */
    final byte[] residues;
    /**
     * Built by generate and replaced by removeDuplicates. Entry n of startOffsets, lengths and
     * masses describes the same peptide; modifiedFlags and variableMods follow the same indexing
     * when they are allocated.
     */
    int[] startOffsets;
    byte[] lengths;
    float[] masses;
    /**
     * Allocated only when params.anyLabileOrRestrict is set, so it stays null otherwise.
     */
    boolean[] modifiedFlags;
    /**
     * Allocated only when params.restrictOrRemainder is set, so it stays null otherwise. Each
     * entry holds one flag per residue of its peptide.
     */
    boolean[][] variableMods;

    public PeptideIndexBuilder(SearchParams params, FastaReader fasta, byte[] residues) {
        this.params = params;
        this.fasta = fasta;
        this.residues = residues;
    }

    /**
     * Appends the peptide covering residues[start..end], both ends inclusive, so its length is end
     * - start + 1. The mass is narrowed to float. When params.anyLabileOrRestrict is set, a
     * per-residue flag array is also computed. The table flag records whether any residue is
     * flagged, and the array itself is kept only when params.restrictOrRemainder is set. Called
     * from the worker threads of generate, each of which passes its own table.
     */
    private void recordPeptide(PeptideTable table, int start, int end, double mass, SearchParams params) {
        int i = table.nextIndex();
        table.setStart(i, start);
        table.setLength(i, end - start + 1);
        table.setMass(i, (float) mass);
        if (params.anyLabileOrRestrict) {
            // Decoy status comes from whether the protein that fasta.proteinAt reports for this
            // start offset begins with the configured prefix. It decides which side of the peptide
            // the motif search reads.
            boolean isDecoy = fasta.proteinAt(start).startsWith(params.decoyPrefixValue);

            boolean[] flags;
            switch (params.labileSearchMode) {
                case NGLYCAN -> {
                    // The frame holds the peptide plus two extra positions, filled with '~' so
                    // that unread positions never match a letter. Decoys use the two residues
                    // before the start; other peptides use the two after the end.
                    byte[] frame = new byte[end - start + 3];
                    Arrays.fill(frame, (byte) '~');
                    if (isDecoy) {
                        // Near the array start fewer than two residues exist, so the copy is
                        // shifted. With start 1, residues[0] lands at frame[1] and frame[0] stays '~'.
                        System.arraycopy(residues, Math.max(0, start - 2), frame, Math.max(0, 2 - start),
                                frame.length - Math.max(0, 2 - start));
                        // Walks leftward from the byte just before the peptide. The first '[' or '
                        // ' met, and everything further left, becomes '~', so no residues of a
                        // neighbouring protein are read.
                        boolean blockPastC = false;
                        for (int j = 1; j >= 0; j--) {
                            if (blockPastC) frame[j] = '~';
                            else if (frame[j] == '[' || frame[j] == ' ') {
                                frame[j] = '~';
                                blockPastC = true;
                            }
                        }
                    } else {
                        // The copy is capped at the array end, and any shortfall stays '~'. The
                        // two bytes past the peptide are the ones the forward motif scan may need.
                        System.arraycopy(residues, start, frame, 0, Math.min(frame.length, residues.length - start));
                        boolean blockPastC = false;
                        // Blanks the first '[' or ' ' past the peptide end and everything after
                        // it. This keeps the scan inside the peptide's own protein.
                        for (int j = end - start + 1; j < frame.length; j++) {
                            if (blockPastC) frame[j] = '~';
                            else if (frame[j] == '[' || frame[j] == ' ') {
                                frame[j] = '~';
                                blockPastC = true;
                            }
                        }
                    }
                    // Folds all three byte bands onto the uppercase letter. Bytes below 'A' gain
                    // 32 and bytes above 'Z' lose 32, so 'A' - 32 and 'A' + 32 both become 'A'.
                    // '~' is excluded because it lies above 'Z'.
                    for (int j = 0; j < frame.length; j++) {
                        if (frame[j] == '[' || frame[j] == ' ') {
                            frame[j] = '~';
                        } else if (frame[j] < 'A' && frame[j] != '~') {
                            frame[j] += 32;
                        } else if (frame[j] > 'Z' && frame[j] != '~') {
                            frame[j] -= 32;
                        }
                    }

                    flags = new boolean[end - start + 1];
                    // The offset is always 2, the frame length minus the peptide length. For
                    // decoys, frame index j + 2 therefore maps to peptide index j.
                    int offset = frame.length - (end - start + 1);
                    boolean prevN = false;
                    boolean prevNS = false;
                    if (isDecoy) {
                        // Reads the frame right to left. prevN means the byte one step back in
                        // scan order was N. prevNS means the byte two steps back was N and the
                        // byte between was not P. An S or T found then flags that N.
                        for (int j = frame.length - 1; j >= 0; j--) {
                            if (prevNS) {
                                if (frame[j] == 'S' || frame[j] == 'T') flags[j + 2 - offset] = true;
                                prevNS = false;
                            }
                            if (prevN) {
                                prevNS = frame[j] != 'P';
                            }
                            prevN = frame[j] == 'N';
                        }
                    } else {
                        // Forward scan for N, then any byte but P, then S or T. For frame
                        // "NGS...", j = 2 sees prevNS with 'S', so flags[0] is set. Because j - 2
                        // is always below the peptide length, only an N inside the peptide can be
                        // flagged.
                        for (int j = 0; j < frame.length; j++) {
                            if (prevNS) {
                                if (frame[j] == 'S' || frame[j] == 'T') flags[j - 2] = true;
                                prevNS = false;
                            }
                            if (prevN) {
                                prevNS = frame[j] != 'P';
                            }
                            prevN = frame[j] == 'N';
                        }
                    }
                }
                case LABILE -> {
                    // Flag selection by allowed residues is left to
                    // ModificationEnumerator.selectFlags, applied to the peptide's own span only.
                    flags = ModificationEnumerator.selectFlags(residues, start, end - start + 1, params.allowedResidueFlags);
                }
                case OFF -> {
                    // With labile search off, flags are restricted only when restrictDeltaMass is
                    // set. Otherwise every residue counts as a possible site.
                    if (params.restrictDeltaMass) {
                        flags = ModificationEnumerator.selectFlags(residues, start, end - start + 1, params.allowedResidueFlags);
                    } else {
                        flags = new boolean[end - start + 1];
                        Arrays.fill(flags, true);
                    }
                }
                // Any other mode treats every residue as a possible site.
                default -> {
                    flags = new boolean[end - start + 1];
                    Arrays.fill(flags, true);
                }
            }

            // The table flag is true when findFirstSet does not return -1, so a peptide without
            // any candidate site is marked false.
            table.setFlag(i, ModificationEnumerator.findFirstSet(flags, true) != -1);
            if (params.restrictOrRemainder) {
                table.setModSites(i, flags);
            }
        }
    }

    /**
     * Builds 256-entry lookup tables indexed by residue byte. They mark where the first enzyme
     * cuts and which neighbours block its cut, and the same for an optional second enzyme. The
     * last two tables are null when only one enzyme is configured.
     */
    static boolean[][] buildResidueMasks(SearchParams params) {
        boolean[] aCleaveAt = new boolean[256];
        boolean[] dontCleavePv = new boolean[256];
        SearchParams.EnzymeSpec enzyme1 = params.enzymes.get(0);
        for (int i = 0; i < enzyme1.cutSites.length(); i++) {
            aCleaveAt[enzyme1.cutSites.charAt(i)] = true;
            if (enzyme1.cutSites.charAt(i) >= 'A' && enzyme1.cutSites.charAt(i) <= 'Z') {
                // An uppercase site letter also marks its other two byte forms. 'K' (75) sets
                // entries 75, 43 and 107, so a match does not depend on the band a residue was
                // stored in.
                aCleaveAt[enzyme1.cutSites.charAt(i) - 32]            = true;
                aCleaveAt[enzyme1.cutSites.charAt(i) - 'A' + 'a']     = true;
            }
        }
        for (int i = 0; i < enzyme1.noCutSites.length(); i++) {
            dontCleavePv[enzyme1.noCutSites.charAt(i)] = true;
            if (enzyme1.noCutSites.charAt(i) >= 'A' && enzyme1.noCutSites.charAt(i) <= 'Z') {
                dontCleavePv[enzyme1.noCutSites.charAt(i) - 32]        = true;
                dontCleavePv[enzyme1.noCutSites.charAt(i) - 'A' + 'a'] = true;
            }
        }
        // At most two enzymes are read. With assertions off, a third entry in the list is ignored.
        assert params.enzymes.size() < 3;
        SearchParams.EnzymeSpec enzyme2 = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;
        boolean[] bCleaveAt = enzyme2 == null ? null : new boolean[256];
        boolean[] bDontCleavePv = enzyme2 == null ? null : new boolean[256];
        if (enzyme2 != null) {
            for (int i = 0; i < enzyme2.cutSites.length(); i++) {
                bCleaveAt[enzyme2.cutSites.charAt(i)] = true;
                if (enzyme2.cutSites.charAt(i) >= 'A' && enzyme2.cutSites.charAt(i) <= 'Z') {
                    bCleaveAt[enzyme2.cutSites.charAt(i) - 32]            = true;
                    bCleaveAt[enzyme2.cutSites.charAt(i) - 'A' + 'a']     = true;
                }
            }
            for (int i = 0; i < enzyme2.noCutSites.length(); i++) {
                bDontCleavePv[enzyme2.noCutSites.charAt(i)] = true;
                if (enzyme2.noCutSites.charAt(i) >= 'A' && enzyme2.noCutSites.charAt(i) <= 'Z') {
                    bDontCleavePv[enzyme2.noCutSites.charAt(i) - 32]        = true;
                    bDontCleavePv[enzyme2.noCutSites.charAt(i) - 'A' + 'a'] = true;
                }
            }
        }
        return new boolean[][]{aCleaveAt, dontCleavePv, bCleaveAt, bDontCleavePv};
    }

    /**
     * Generate peptides from protein sequences. Each thread digests its own chunk of the residues into a table,
     * and the tables are then merged into the peptide arrays.
     *
     * @param executor thread pool to run on.
     * @return number of generated peptides.
     */
    @SuppressWarnings("unchecked")
    public final int generate(ExecutorService executor) {
        try {
            // The masks are built once and captured read-only by every worker lambda.
            boolean[][] residueMasks = buildResidueMasks(params);
            boolean[] aCleaveAt = residueMasks[0];
            boolean[] dontCleavePv = residueMasks[1];
            boolean[] bCleaveAt = residueMasks[2];
            boolean[] bDontCleavePv = residueMasks[3];

            List<Future<PeptideTable>> futures = new ArrayList<>();
            for (int i = 0; i < params.numThreads; i++) {
                // Chunk bounds use long arithmetic so that length * i cannot overflow. With 10
                // residues and 3 threads the chunks are [0,3), [3,6) and [6,10). Every position is
                // a start candidate in exactly one chunk.
                int start = (int) ((long) residues.length * i / params.numThreads);
                int end = (int) ((long) residues.length * (i + 1) / params.numThreads);
                SearchParams.EnzymeSpec spec = params.enzymes.get(0);
                SearchParams.EnzymeSpec spec2 = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;

                futures.add(executor.submit(() -> {
                    PeptideTable table = new PeptideTable();

                    float[] residueMassByByte = new float[256];
                    // Peptides may run up to 128 bytes past the chunk end and still be owned by
                    // this chunk. The cap at length - 1 keeps the residues[k + 1] reads below in
                    // bounds.
                    int extEnd = Math.min(end + 128, residues.length - 1);
                    // Builds a per-thread mass lookup. Each of the 27 table entries starting at
                    // 'A' is copied to all three byte bands, so a residue's mass does not depend
                    // on its band.
                    for (int j = 0; j < 27; j++) {
                        residueMassByByte['A' + j - 32] = params.residueMassTable[j];
                        residueMassByByte['A' + j]      = params.residueMassTable[j];
                        residueMassByByte['A' + j + 32] = params.residueMassTable[j];
                    }

                    // Both ends must lie at cleavage sites. j starts at least at 1 because the
                    // residue before the start is read.
                    if (params.numEnzymeTermini == 2) {
                        for (int j = Math.max(start, 1); j < end; j++) {
                            byte prev = residues[j - 1];
                            byte next = residues[j];
                            if (next == '[') continue;

                            // A start is valid after a protein marker or at a site of either
                            // enzyme. A C-terminal enzyme cuts after prev unless next blocks it;
                            // an N-terminal enzyme cuts before next unless prev blocks it.
                            boolean isFullCleave = prev == '[';
                            boolean isSemiCleave = prev == '[';
                            if (params.enzymes.get(0).cTerm) {
                                isFullCleave |= (aCleaveAt[prev] && !dontCleavePv[next]);
                            } else {
                                isFullCleave |= (aCleaveAt[next] && !dontCleavePv[prev]);
                            }
                            if (spec2 != null) {
                                if (spec2.cTerm) {
                                    isSemiCleave |= bCleaveAt[prev] && !bDontCleavePv[next];
                                } else { // n-terminal enzyme 2
                                    isSemiCleave |= bCleaveAt[next] && !bDontCleavePv[prev];
                                }
                            }

                            // A position that is neither a protein start nor a cut of either
                            // enzyme starts no peptide in this mode.
                            if (!isFullCleave && !isSemiCleave) continue;

                            double peptideMass = 0;
                            int full = 0;
                            int semi = 0;

                            // Extends the end k one residue at a time. It stops at a ' ', past
                            // digestMaxLength, once the mass exceeds digestMassUpper, or at the
                            // extEnd limit.
                            for (int k = j; k < extEnd; k++) {
                                if (residues[k] == ' ') break;
                                if (k - j + 1 > params.digestMaxLength) break;

                                peptideMass += residueMassByByte[residues[k]];
                                if (peptideMass > params.digestMassUpper) break;

                                byte cur = residues[k];
                                // nextNext is the residue after the candidate end, so the cut test
                                // after k uses the same rule as the start test.
                                byte nextNext = residues[k + 1];
                                boolean nextWillBeFullCleave = nextNext == '[';
                                boolean nextWillBeSemiCleave = spec2 != null && nextNext == '[';
                                if (params.enzymes.get(0).cTerm) {
                                    nextWillBeFullCleave |= (aCleaveAt[cur] && !dontCleavePv[nextNext]);
                                } else {
                                    nextWillBeFullCleave |= (aCleaveAt[nextNext] && !dontCleavePv[cur]);
                                }

                                if (spec2 != null) {
                                    if (spec2.cTerm) {
                                        nextWillBeSemiCleave |= bCleaveAt[cur] && !bDontCleavePv[nextNext];
                                    } else { // n-terminal enzyme2
                                        nextWillBeSemiCleave |= bCleaveAt[nextNext] && !bDontCleavePv[cur];
                                    }
                                }

                                // A peptide is kept only when its end is a cut site, its mass is
                                // strictly above digestMassLower and its length is at least
                                // digestMinLength. Failing either bound skips recording but keeps
                                // extending.
                                if (nextWillBeFullCleave || nextWillBeSemiCleave) {
                                    if (peptideMass > params.digestMassLower && k - j + 1 >= params.digestMinLength) {
                                        recordPeptide(table, j, k, peptideMass, params);
                                    }
                                }
                                // full counts first-enzyme sites passed. With missedCleavages 2,
                                // peptides ending at the first, second and third site are
                                // recorded, and the loop stops after the third.
                                if (nextWillBeFullCleave) {
                                    full++;
                                    if (full > spec.missedCleavages || nextNext == '[') {
                                        break;
                                    }
                                }
                                if (nextWillBeSemiCleave) {
                                    semi++;
                                    if (semi > spec2.missedCleavages || nextNext == '[') {
                                        break;
                                    }
                                }
                            }
                        }

                    } else if (params.numEnzymeTermini == 1) {
                        // Only one end needs to be a cleavage site. The start-site status is
                        // computed once per j and reused for every end k.
                        for (int j = Math.max(start, 1); j < end; j++) {
                            byte prev = residues[j - 1];
                            byte next = residues[j];

                            boolean isPrevFullCleave = prev == '['; // the protein start counts as a cleavage site
                            if (params.enzymes.get(0).cTerm) {
                                isPrevFullCleave |= (aCleaveAt[prev] && !dontCleavePv[next]);
                            } else {
                                isPrevFullCleave |= (aCleaveAt[next] && !dontCleavePv[prev]);
                            }
                            boolean isPrevSemiCleave = spec2 != null && prev == '[';
                            if (spec2 != null) {
                                if (spec2.cTerm) {
                                    isPrevSemiCleave |= bCleaveAt[prev] && !bDontCleavePv[next];
                                } else { // n-terminal enzyme 2
                                    isPrevSemiCleave |= bCleaveAt[next] && !bDontCleavePv[prev];
                                }
                            }

                            // A protein marker is never the first residue of a peptide. The check
                            // comes after the site tests, which need only prev and next.
                            if (next == '[') continue;

                            double peptideMass = 0;
                            int prevFullCount = 0;
                            int prevSemiCount = 0;

                            for (int k = j; k < extEnd; k++) {
                                if (residues[k] == ' ') break;
                                if (k - j + 1 > params.digestMaxLength) break;

                                peptideMass += residueMassByByte[residues[k]];
                                if (peptideMass > params.digestMassUpper) break;

                                byte cur = residues[k];
                                byte nextNext = residues[k + 1];
                                boolean isCurFullCleave = (nextNext == '['); // the next protein start counts as a cleavage site
                                if (params.enzymes.get(0).cTerm) {
                                    isCurFullCleave |= (aCleaveAt[cur] && !dontCleavePv[nextNext]);
                                } else {
                                    isCurFullCleave |= (aCleaveAt[nextNext] && !dontCleavePv[cur]);
                                }
                                boolean isCurSemiCleave = (nextNext == '['); // the next protein start counts as a cleavage site
                                if (spec2 != null) {
                                    if (spec2.cTerm) {
                                        isCurSemiCleave |= bCleaveAt[cur] && !bDontCleavePv[nextNext];
                                    } else { // n-terminal enzyme2
                                        isCurSemiCleave |= bCleaveAt[nextNext] && !bDontCleavePv[cur];
                                    }
                                }

                                // The peptide is kept if the start or the end is a site of either
                                // enzyme. When the start qualifies, every length within the bounds
                                // is recorded.
                                if (isPrevFullCleave || isCurFullCleave || isPrevSemiCleave || isCurSemiCleave) {
                                    if (peptideMass > params.digestMassLower && k - j + 1 >= params.digestMinLength) {
                                        recordPeptide(table, j, k, peptideMass, params);
                                    }
                                }
                                // In this mode, counts include sites and protein ends that lie
                                // after each end position, as in the two-ended mode.
                                if (isCurFullCleave) {
                                    prevFullCount++;
                                }
                                if (isCurSemiCleave) {
                                    prevSemiCount++;
                                }
                                // stop at the end of the protein or after too many missed cleavages
                                if (nextNext == '[' || prevFullCount > spec.missedCleavages || (spec2 != null && prevSemiCount > spec2.missedCleavages)) {
                                    break;
                                }
                            }
                        }

                    } else if (params.numEnzymeTermini == 3) {
                        // Only the end must be a site, so the residue before a start is not read.
                        // Every chunk position but a protein-start marker is a start.
                        for (int j = start; j < end; j++) {
                            if (residues[j] == '[') continue;

                            double peptideMass = 0;
                            int prevFullCount = 0;
                            int prevSemiCount = 0;

                            for (int k = j; k < extEnd; k++) {
                                if (residues[k] == ' ') break;
                                if (k - j + 1 > params.digestMaxLength) break;

                                peptideMass += residueMassByByte[residues[k]];
                                if (peptideMass > params.digestMassUpper) break;

                                byte cur = residues[k];
                                byte nextNext = residues[k + 1];
                                boolean isCurFullCleave = (nextNext == '['); // the next protein start counts as a cleavage site
                                if (params.enzymes.get(0).cTerm) {
                                    isCurFullCleave |= (aCleaveAt[cur] && !dontCleavePv[nextNext]);
                                } else {
                                    isCurFullCleave |= (aCleaveAt[nextNext] && !dontCleavePv[cur]);
                                }
                                boolean isCurSemiCleave = (nextNext == '['); // the next protein start counts as a cleavage site
                                if (spec2 != null) {
                                    if (spec2.cTerm) {
                                        isCurSemiCleave |= bCleaveAt[cur] && !bDontCleavePv[nextNext];
                                    } else { // n-terminal enzyme2
                                        isCurSemiCleave |= bCleaveAt[nextNext] && !bDontCleavePv[cur];
                                    }
                                }

                                // Only the end is tested here, so a start at any residue is
                                // accepted.
                                if (isCurFullCleave || isCurSemiCleave) {
                                    if (peptideMass > params.digestMassLower && k - j + 1 >= params.digestMinLength) {
                                        recordPeptide(table, j, k, peptideMass, params);
                                    }
                                }
                                if (isCurFullCleave) {
                                    prevFullCount++;
                                }
                                if (isCurSemiCleave) {
                                    prevSemiCount++;
                                }
                                // stop at the end of the protein or after too many missed cleavages
                                if (nextNext == '[' || prevFullCount > spec.missedCleavages || (spec2 != null && prevSemiCount > spec2.missedCleavages)) {
                                    break;
                                }
                            }
                        }

                    } else {
                        // Nonspecific mode records every span inside a protein that passes the
                        // length and mass bounds, whatever the enzymes say.
                        for (int j = Math.max(start, 1); j < end; j++) {
                            if (residues[j] == '[') continue;

                            double peptideMass = 0;

                            for (int k = j; k < extEnd; k++) {
                                if (residues[k] == ' ') break;
                                if (k - j + 1 > params.digestMaxLength) break;

                                peptideMass += residueMassByByte[residues[k]];
                                if (peptideMass > params.digestMassUpper) break;

                                byte nextNext = residues[k + 1];

                                if (peptideMass > params.digestMassLower && k - j + 1 >= params.digestMinLength) {
                                    recordPeptide(table, j, k, peptideMass, params);
                                }
                                // Reaching the next protein's marker ends the span, so no peptide
                                // crosses into the following protein.
                                if (nextNext == '[') {
                                    break;
                                }
                            }
                        }
                    }
                    // The table goes back through the Future. The tasks write only into their own
                    // tables, so nothing shared is written before the merge.
                    return table;
                }));
            }

            long result = 0;
            // offsets[i] is the sum of counts from earlier tables. With counts 4, 0 and 3, offsets
            // are 0, 4 and 4 and the total is 7.
            int[] offsets = new int[params.numThreads];
            for (int i = 0; i < params.numThreads; i++) {
                result += futures.get(i).get().count;
                if (i != params.numThreads - 1) {
                    offsets[i + 1] = (int) result;
                }
            }

            // The total is summed as a long so that counts beyond the int range are caught before
            // any array is sized. In that case the process exits with status 1.
            if (result > Integer.MAX_VALUE) {
                System.err.print("Too many peptides were generated " + result + "! Could not continue. " +
                        "The limit is approximately 2 billion peptides. \n" +
                        "If running using FragPipe: in MSFragger tab, use “Split database” option (requires python; see Configuration page of FragPipe). " +
                        "Set “Split database” parameter to 2. " +
                        "If the program continues to crash, gradually increase the “Split database” value (e.g. to 4, then to 8, etc.) until the program runs successfully.\n" +
                        "Alternatively, or in combination with the “Split database” option, consider the following options: " +
                        "reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n");
                System.exit(1);
            }

            // The arrays are sized exactly to the total. A later call to generate replaces them.
            startOffsets = new int[(int) result];
            lengths = new byte[(int) result];
            masses = new float[(int) result];
            if (params.anyLabileOrRestrict) {
                modifiedFlags = new boolean[(int) result];
            }
            if (params.restrictOrRemainder) {
                variableMods = new boolean[(int) result][];
            }

            // The copy back runs in parallel, and each task writes only its own slice starting at
            // offsets[i]. Waiting on every future below ensures all slices are filled before the
            // count is returned.
            List<Future<?>> futures2 = new ArrayList<>(params.numThreads);
            for (int i = 0; i < params.numThreads; i++) {
                PeptideTable f = futures.get(i).get();
                int start = offsets[i];
                futures2.add(executor.submit(() -> {
                    for (int j = 0; j < f.count; j++) {
                        startOffsets[start + j] = f.getStart(j);
                        // the length is kept in the top byte of the second int of each entry
                        lengths[start + j] = (byte) (f.peptideData.get(j / 1048576)[2 * (j % 1048576) + 1] >>> 24);
                        masses[start + j] = f.getMass(j);
                        if (params.anyLabileOrRestrict) {
                            modifiedFlags[start + j] = f.getFlag(j);
                        }
                        if (params.restrictOrRemainder) {
                            variableMods[start + j] = f.getModSites(j);
                        }
                    }
                }));
            }
            for (Future<?> future : futures2) {
                future.get();
            }
            return (int) result;
        } catch (Throwable t) {
            // Any failure, including exceptions from Future.get, leaves through rethrow unchanged.
            // The throw keyword only satisfies the compiler, since rethrow itself always throws.
            throw rethrow(t);
        }
    }

    /**
     * Remove duplicate peptides. Peptides are grouped by length; each group is radix sorted on its residues
     * (with I read as L) using all threads, and a peptide equal to its sorted predecessor is dropped.
     *
     * @param executor thread pool.
     * @return number of unique peptides.
     */
    @SuppressWarnings("unchecked")
    public final int removeDuplicates(ExecutorService executor) {
        try {
            System.out.println("Number of unique peptides");
            int[] sizes = new int[128];
            int[] accu = new int[128];
            // dup[n] marks peptide n as a repeat of an earlier sequence. Arrays are indexed by
            // length, 0 to 127.
            boolean[] dup = new boolean[lengths.length];
            int[][] tables = new int[128][];

            for (byte length : lengths) {
                sizes[length]++;
            }

            // tables[len] lists the indices of all peptides of that length in ascending order.
            // That starting order is what makes the stable sort keep the lowest index of each
            // repeated sequence.
            Arrays.setAll(tables, i -> new int[sizes[i]]);
            for (int i = 0; i < lengths.length; i++) {
                byte length = lengths[i];
                tables[length][accu[length]] = i;
                accu[length]++;
            }

            byte[] residuesIAsL = residues.clone();
            for (int i = 0; i < residues.length; i++) {
                residuesIAsL[i] = (residues[i] < 'A' ? (byte) (residues[i] + 'a' - 'A') :
                        (residues[i] > 'Z' && residues[i] != '[' ? (byte) (residues[i] + 'A' - 'a') : residues[i]));
                if (residuesIAsL[i] == 'I') {
                    residuesIAsL[i] = (byte) (residues[i] + 'L' - 'I');
                } else {
                    residuesIAsL[i] = residues[i];
                }
            }

            Future<?>[] futures = new Future[params.numThreads];

            for (int i = 0; i < sizes.length; i++) {
                if (sizes[i] == 0) continue;

                // Reused for every position of the current length: counts holds bucket totals and
                // counts2 holds bucket write cursors.
                int[] counts = new int[128];
                int[] counts2 = new int[128];
                int[] tmp = new int[sizes[i]];
                int[][] indices = new int[params.numThreads][128];
                int[][] indices2 = new int[params.numThreads][128];
                // Least-significant-first radix sort, one stable counting pass per residue
                // position from last to first. After the pass for position 0, equal sequences of
                // this length sit next to each other.
                for (int k = i - 1; k >= 0; k--) {
                    for (int t = 0; t < params.numThreads; t++) {
                        Arrays.fill(indices[t], 0);
                        int[] tbl = tables[i];
                        int from = (int) ((long) sizes[i] * t / params.numThreads);
                        int to = (int) ((long) sizes[i] * (t + 1) / params.numThreads);
                        int position = k;
                        int[] indices1 = indices[t];
                        // Each thread counts residue bytes at the given position over its own
                        // slice into its own histogram, so no counter is shared.
                        futures[t] = executor.submit(() -> {
                            for (int j = from; j < to; j++) {
                                indices1[residuesIAsL[startOffsets[tbl[j]] + position]]++;
                            }
                        });
                    }
                    for (Future<?> future : futures) {
                        future.get();
                    }
                    Arrays.fill(counts, 0);
                    Arrays.fill(counts2, 0);
                    for (int j = 0; j < 128; j++) {
                        for (int t = 0; t < params.numThreads; t++) {
                            counts[j] += indices[t][j];
                        }
                    }
                    // Exclusive prefix sum. Bucket j starts after all entries with smaller bytes.
                    for (int j = 1; j < 128; j++) {
                        counts2[j] = counts2[j - 1] + counts[j - 1];
                    }
                    // Gives each thread its own write start inside every bucket, in thread order,
                    // which keeps the pass stable. If bucket 'K' starts at 5 and threads 0 and 1
                    // hold 2 and 1 entries, they write at 5 to 6 and at 7.
                    for (int j = 0; j < 128; j++) {
                        if (counts[j] == 0) continue;
                        for (int t = 0; t < params.numThreads; t++) {
                            indices2[t][j] = counts2[j];
                            counts2[j] += indices[t][j];
                        }
                    }
                    for (int t = 0; t < params.numThreads; t++) {
                        int[] tmpTable = tmp;
                        int[] tbl = tables[i];
                        int from2 = (int) ((long) sizes[i] * t / params.numThreads);
                        int to2 = (int) ((long) sizes[i] * (t + 1) / params.numThreads);
                        int position = k;
                        int[] indices2a = indices2[t];
                        futures[t] = executor.submit(
                                () -> {
                                    for (int j = from2; j < to2; j++) {
                                        // Each thread moves its entries to distinct slots of tmp,
                                        // because the per-thread cursors never overlap.
                                        tmpTable[indices2a[residuesIAsL[startOffsets[tbl[j]] + position]]++] = tbl[j];
                                    }
                                }
                        );
                    }
                    for (Future<?> future : futures) {
                        future.get();
                    }
                    // Swaps the buffers, so the next pass reads the freshly sorted order and
                    // reuses the old array as scratch.
                    int[] tmp2 = tables[i];
                    tables[i] = tmp;
                    tmp = tmp2;
                }

                // Compares each sorted entry with its predecessor over the full length. Only the
                // first of each run of equal sequences stays unmarked. Reading across slice
                // borders is fine, since tables are only read here.
                for (int t = 0; t < params.numThreads; t++) {
                    int finalI = i;
                    int tt = t;
                    futures[t] = executor.submit(() -> {
                        int[] tbl = tables[finalI];
                        int from = (int) ((long) sizes[finalI] * tt / params.numThreads);
                        int to = (int) ((long) sizes[finalI] * (tt + 1) / params.numThreads);
                        for (int j2 = from; j2 < to; j2++) {
                            if (j2 != 0) {
                                if (Arrays.equals(residuesIAsL, startOffsets[tbl[j2]], startOffsets[tbl[j2]] + finalI,
                                        residuesIAsL, startOffsets[tbl[j2 - 1]], startOffsets[tbl[j2 - 1]] + finalI)) {
                                    dup[tbl[j2]] = true;
                                }
                            }
                        }
                    });
                }
                for (int t = 0; t < params.numThreads; t++) {
                    futures[t].get();
                }
            }

            // Counts the survivors so the new arrays can be sized exactly.
            int count = 0;
            for (int i = 0; i < 128; i++) {
                if (sizes[i] == 0) continue;
                for (int j = 0; j < tables[i].length; j++) {
                    if (!dup[tables[i][j]]) {
                        count++;
                    }
                }
            }

            int[] newStart = new int[count];
            byte[] newLengths = new byte[count];
            float[] newMasses = new float[count];
            boolean[] newFlags = new boolean[count];
            boolean[][] newMods = new boolean[count][];
            int j = 0;
            // Compaction walks the original index order, so surviving peptides keep their relative
            // order from generate rather than the sorted order.
            for (int i = 0; i < lengths.length; i++) {
                if (!dup[i]) {
                    newStart[j] = startOffsets[i];
                    newLengths[j] = lengths[i];
                    newMasses[j] = masses[i];
                    // Flags and mod sites are copied only when their source arrays were allocated;
                    // otherwise the new arrays stay unused.
                    if (params.anyLabileOrRestrict) {
                        newFlags[j] = modifiedFlags[i];
                    }
                    if (params.restrictOrRemainder) {
                        newMods[j] = variableMods[i];
                    }
                    j++;
                }
            }

            int[] totalPeptidesByLength = new int[128];
            for (byte length : newLengths) {
                totalPeptidesByLength[length]++;
            }
            for (int i = 0; i < 128; i++) {
                if (totalPeptidesByLength[i] > 0) {
                    System.out.println("\tof length " + i + ": " + totalPeptidesByLength[i]);
                }
            }

            // All parallel arrays are swapped together, so entry n still describes the same
            // peptide across every array.
            startOffsets = newStart;
            lengths = newLengths;
            masses = newMasses;
            if (params.anyLabileOrRestrict) {
                modifiedFlags = newFlags;
            }
            if (params.restrictOrRemainder) {
                variableMods = newMods;
            }
            System.out.println("In total " + count + " peptides.");
            return count;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so a checked
        // exception is thrown without being declared or wrapped.
        throw (T) thrown;
    }
}

/*
 * Supplies the peptide index for a search: it reuses a .pepindex file in the database's directory
 * whose stored hash equals the config's paramsHash, and otherwise builds one and writes it next to
 * the database. Building normalizes the sequence text in parallel, enumerates and deduplicates
 * peptides, expands modifications and sorts by mass, then keeps the residue buffer and the
 * per-peptide start, length, mass and flag arrays. Once load has run, the other methods read those
 * arrays with fasta.headers to report flanking residues and counts of enzymatic cleavage sites.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class PeptideIndexLoader {
    final SearchParams config;
    public FastaReader fasta;
    ModificationEnumerator scorer;
    byte[] data;
    int[] starts;
    /**
     * Only the upper 8 bits of each entry are read here, as the peptide's residue count (an entry
     * of 0x0C000000 gives 12).
     */
    int[] lengths;
    public float[] masses;
    boolean[] flags;
    boolean[][] flagMatrix;

    public PeptideIndexLoader(SearchParams config) {
        this.config = config;
    }

    /**
     * Shares every array and helper with src by reference rather than copying, so writes through
     * either object are seen by both.
     */
    PeptideIndexLoader(PeptideIndexLoader src, int start, int end) {
        this(src.config);
        this.fasta = src.fasta;
        this.scorer = src.scorer;
        this.data = src.data;
        this.starts = src.starts;
        this.lengths = src.lengths;
        this.masses = src.masses;
        this.flags = src.flags;
        this.flagMatrix = src.flagMatrix;
    }

    /**
     * Any Throwable, checked ones included, is rethrown unchanged through sneakyThrow. When
     * several files match, each is read in turn and the last one's arrays remain.
     */
    public final void load(ExecutorService worker) {
        try {
            this.fasta = new FastaReader(this.config);
            String prefix = (new File(this.config.databaseName)).getAbsolutePath();
            // Keeps everything up to and including the last separator, so a database at
            // /data/db.fasta yields the directory /data/.
            prefix = prefix.substring(0, prefix.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
            File targetDir = new File(prefix);
            File[] files = targetDir.listFiles();
            // listFiles returns null when the path is not a readable directory; that case and an
            // empty directory both end in the exception below.
            if (files != null && files.length > 0) {
                File[] candidates = files;
                int fileCount = files.length;

                for (int i = 0; i < fileCount; ++i) {
                    File fileToScan = candidates[i];
                    if (fileToScan.getName().endsWith(".pepindex")) {
                        // Only the leading int is read here, as a filter; a missing value counts
                        // as 0.
                        Integer storedHash = FragmentIndexBuilder.readIntFromFile(fileToScan.getAbsolutePath());
                        int fileHash = storedHash != null ? storedHash : 0;
                        if (fileHash == this.config.paramsHash) {
                            String scanFile = fileToScan.getAbsolutePath();
                            // Field order must match saveIndex exactly: hash, parameter text,
                            // residues, count, starts, lengths, masses, then the optional
                            // sections.
                            try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(scanFile), 67108864))) {
                                int storedCanonical = stream.readInt();
                                byte[] paramsText = new byte[stream.readInt()];
                                stream.readFully(paramsText);
                                // Repeats the check on the opened stream; on a mismatch the stored
                                // parameter text is printed and the process exits with status 1.
                                if (this.config.paramsHash != storedCanonical) {
                                    System.err.println("Mismatched peptide index for configuration file!");
                                    System.err.println("Specified index contains following parameters:");
                                    System.err.println(new String(paramsText));
                                    System.exit(1);
                                }

                                this.data = new byte[stream.readInt()];
                                stream.readFully(this.data);
                                int peptideCount = stream.readInt();
                                this.starts = new int[peptideCount];
                                this.lengths = new int[peptideCount];
                                this.masses = new float[peptideCount];
                                this.flags = new boolean[peptideCount];
                                MassTemplateTable.readInts(stream, this.starts);
                                MassTemplateTable.readInts(stream, this.lengths);
                                MassTemplateTable.readFloats(stream, this.masses);
                                // Read only under the same config switches that saveIndex uses to
                                // write them; otherwise the stream position would drift into the
                                // next section.
                                if (this.config.anyLabileOrRestrict) {
                                    MassTemplateTable.readBits(stream, this.flags);
                                }

                                if (this.config.restrictOrRemainder) {
                                    this.flagMatrix = new boolean[peptideCount][];
                                    MassTemplateTable.readBooleanRows(stream, this.flagMatrix, this.lengths);
                                }
                            }

                            // On this path the enumerator gets params and its combination tables
                            // but no peptides.
                            this.scorer = new ModificationEnumerator();
                            this.scorer.params = this.config;
                            this.scorer.initCombinationTables();
                        }
                    }
                }

                // No matching index on disk: build it and save it for later runs
                if (this.data == null) {
                    ExecutorService e = worker;
                    PeptideIndexLoader index = this;
                    byte[] normalizedSeq = this.normalizeSequence(worker);
                    // The builder works on the normalized bytes, and its residues array later
                    // becomes this.data, so the normalized form is what gets saved.
                    PeptideIndexBuilder peptides = new PeptideIndexBuilder(index.config, index.fasta, normalizedSeq);
                    peptides.generate(e);
                    peptides.removeDuplicates(e);

                    index.scorer = new ModificationEnumerator();
                    index.scorer.peptides = peptides;
                    index.scorer.params = index.config;
                    index.scorer.initCombinationTables();
                    index.scorer.generateModifiedPeptides(e);
                    index.scorer.sortByMass();
                    index.data = peptides.residues;
                    index.starts = index.scorer.starts;
                    index.lengths = index.scorer.lengths;
                    index.masses = index.scorer.pepMasses;
                    index.flags = index.scorer.extraFlags;
                    index.flagMatrix = index.scorer.variantFlags;
                    // Dropping the builder reference before System.gc lets its working memory be
                    // reclaimed; the residues stay reachable through index.data.
                    index.scorer.peptides = null;
                    System.gc();
                    // Saved under a fresh file name, so existing index files are left in place.
                    this.saveIndex();
                }

            } else {
                throw new NullPointerException("There is no file in " + prefix + ".");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private byte[] normalizeSequence(ExecutorService worker) {
        try {
            // US_ASCII encoding replaces any non-ASCII character with '?', which the tasks then
            // turn into a space.
            byte[] data = this.fasta.sequences.getBytes(StandardCharsets.US_ASCII);
            List<Future<?>> tasks = new ArrayList<>(this.config.numThreads);

            for(int task = 0; task < this.config.numThreads; ++task) {
                NormalizeTask task1 = new NormalizeTask();
                task1.config = this.config;
                task1.sequence = data;
                // Long arithmetic keeps length times task from overflowing int; for 10 bytes and 3
                // threads the slices are [0,3), [3,6) and [6,10).
                task1.start = (int)((long)data.length * task / this.config.numThreads);
                task1.end = (int)((long)data.length * (task + 1) / this.config.numThreads);
                tasks.add(worker.submit(task1));
            }

            for (Future<?> future : tasks) {
                // Waits for every slice; a task failure arrives as an ExecutionException and is
                // rethrown. With numThreads of 0 no task runs and the bytes come back
                // unnormalized.
                future.get();
            }

            return data;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void saveIndex() {
        try {
            String prefix = this.config.databaseName;

            // find the first free "<database>.<n>.pepindex" name
            int suffix;
            // Probes db.1.pepindex, db.2.pepindex and so on until a name does not exist.
            for(suffix = 1; (new File(prefix + "." + suffix + ".pepindex")).exists(); ++suffix) {
            }

            prefix = (new File(prefix + "." + suffix + ".pepindex")).getAbsolutePath();
            try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(prefix), 67108864))) {
                stream.writeInt(this.config.paramsHash);
                // load uses this count as the byte length of the text that follows.
                stream.writeInt(this.config.paramsHashText.length());
                stream.write(this.config.paramsHashText.getBytes(StandardCharsets.US_ASCII));
                stream.writeInt(this.data.length);
                stream.write(this.data);
                stream.writeInt(this.starts.length);
                MassTemplateTable.writeInts(stream, this.starts);
                MassTemplateTable.writeInts(stream, this.lengths);
                MassTemplateTable.writeFloats(stream, this.masses);
                // Optional sections are written under the same conditions and in the same order
                // that load checks.
                if (this.config.anyLabileOrRestrict) {
                    MassTemplateTable.writeBits(stream, this.flags);
                }

                if (this.config.restrictOrRemainder) {
                    MassTemplateTable.writeBooleanRows(stream, this.flagMatrix);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns, as text, how many of the peptide's two ends (0, 1 or 2) are enzymatic cleavage
     * sites or '[' boundaries. Needs at least one entry in config.enzymes whenever
     * numEnzymeTermini is nonzero; only the first two enzymes are consulted, and an end counts if
     * either one cuts there.
     */
    public final String flankSiteCount(int peptide) {
        if (this.config.numEnzymeTermini == 0) {
            return "0";
        } else {
            int siteCount = 0;
            int start = this.starts[peptide];
            byte length = (byte)(this.lengths[peptide] >>> 24);
            // These reads lie just outside the peptide, so start must be at least 1 and start +
            // length must be inside the string.
            char upstream = this.fasta.headers.charAt(start - 1);
            char residueAfterNterm = this.fasta.headers.charAt(start);
            char residueBeforeCterm = this.fasta.headers.charAt(start + length - 1);
            char downstream = this.fasta.headers.charAt(start + length);
            // Characters below 'A' are moved back up by 32, for example 43 to 75 ('K').
            if (residueAfterNterm < 65) {
                residueAfterNterm = (char)(residueAfterNterm + 32);
            }

            SearchParams.EnzymeSpec enz0 = this.config.enzymes.get(0);
            // A C-terminal enzyme cuts after a cutSites residue unless the next one is in
            // noCutSites; otherwise it cuts before a cutSites residue unless the previous one is
            // in noCutSites. The N end applies this between upstream and the first residue, the C
            // end between the last residue and downstream.
            boolean nTermSite0 = enz0.cTerm
                    ? enz0.cutSites.indexOf(upstream) >= 0 && enz0.noCutSites.indexOf(residueAfterNterm) < 0
                    : enz0.cutSites.indexOf(residueAfterNterm) >= 0 && enz0.noCutSites.indexOf(upstream) < 0;
            boolean cTermSite0 = enz0.cTerm
                    ? enz0.cutSites.indexOf(residueBeforeCterm) >= 0 && enz0.noCutSites.indexOf(downstream) < 0
                    : enz0.cutSites.indexOf(downstream) >= 0 && enz0.noCutSites.indexOf(residueBeforeCterm) < 0;

            SearchParams.EnzymeSpec enz1 = null;
            if (this.config.enzymes.size() > 1) {
                enz1 = this.config.enzymes.get(1);
            }

            boolean nTermSite1 = enz1 != null && (enz1.cTerm
                    ? enz1.cutSites.indexOf(upstream) >= 0 && enz1.noCutSites.indexOf(residueAfterNterm) < 0
                    : enz1.cutSites.indexOf(residueAfterNterm) >= 0 && enz1.noCutSites.indexOf(upstream) < 0);
            boolean cTermSite1 = enz1 != null && (enz1.cTerm
                    ? enz1.cutSites.indexOf(residueBeforeCterm) >= 0 && enz1.noCutSites.indexOf(downstream) < 0
                    : enz1.cutSites.indexOf(downstream) >= 0 && enz1.noCutSites.indexOf(residueBeforeCterm) < 0);

            // a protein terminus counts as a valid cleavage site
            if (upstream == '[' || nTermSite0 || nTermSite1) {
                ++siteCount;
            }

            if (downstream == '[' || cTermSite0 || cTermSite1) {
                ++siteCount;
            }

            return "" + siteCount;
        }
    }

    /**
     * Counts cleavage sites strictly inside the peptide, as text; a position counts once even if
     * both enzymes cut there. With a C-terminal enzyme, cutSites "K" and noCutSites "P" on AKPKR:
     * the K at index 1 is followed by P, the K at 3 is followed by R and counts, and the final R
     * is skipped, giving "1".
     */
    public final String internalSiteCount(int peptide) {
        if (this.config.numEnzymeTermini == 0) {
            return "0";
        } else {
            int siteCount = 0;
            int start = this.starts[peptide];
            byte length = (byte)(this.lengths[peptide] >>> 24);
            SearchParams.EnzymeSpec enz0 = this.config.enzymes.get(0);
            SearchParams.EnzymeSpec enz1 = null;
            if (this.config.enzymes.size() > 1) {
                enz1 = this.config.enzymes.get(1);
            }

            for(int i = start; i < start + length; ++i) {
                boolean ok = false;
                if (enz0.cTerm) {
                    // With cTerm, the site is residue i and the exception is checked on i+1.
                    // The last residue is skipped, so a cut at the peptide end is not counted.
                    if (i < start + length - 1 && enz0.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz0.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i + 1))) == -1) {
                        ok = true;
                    }
                } else if (i > start && enz0.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz0.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i - 1))) == -1) {
                    ok = true;
                }

                if (enz1 != null) {
                    boolean ok2 = false;
                    if (enz1.cTerm) {
                        if (i < start + length - 1 && enz1.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz1.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i + 1))) == -1) {
                            ok2 = true;
                        }
                    } else if (i > start && enz1.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz1.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i - 1))) == -1) {
                        ok2 = true;
                    }

                    if (ok || ok2) {
                        ++siteCount;
                    }
                } else if (ok) {
                    ++siteCount;
                }
            }

            return "" + siteCount;
        }
    }

    /**
     * Same rule as internalSiteCount over any range [start, end) of fasta.headers, returning an
     * int; the two loops must be changed together.
     */
    public final int countSites(int start, int end) {
        if (this.config.numEnzymeTermini == 0) {
            return 0;
        } else {
            int siteCount = 0;
            SearchParams.EnzymeSpec enz0 = this.config.enzymes.get(0);
            SearchParams.EnzymeSpec enz1 = null;
            if (this.config.enzymes.size() > 1) {
                enz1 = this.config.enzymes.get(1);
            }

            for(int i = start; i < end; ++i) {
                boolean ok = false;
                if (enz0.cTerm) {
                    if (i < end - 1 && enz0.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz0.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i + 1))) == -1) {
                        ok = true;
                    }
                } else if (i > start && enz0.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz0.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i - 1))) == -1) {
                    ok = true;
                }

                if (enz1 != null) {
                    boolean ok2 = false;
                    if (enz1.cTerm) {
                        if (i < end - 1 && enz1.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz1.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i + 1))) == -1) {
                            ok2 = true;
                        }
                    } else if (i > start && enz1.cutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i))) >= 0 && enz1.noCutSites.indexOf(normalizeResidue(this.fasta.headers.charAt(i - 1))) == -1) {
                        ok2 = true;
                    }

                    if (ok || ok2) {
                        ++siteCount;
                    }
                } else if (ok) {
                    ++siteCount;
                }
            }

            return siteCount;
        }
    }

    /**
     * Returns the residue before a peptide: 'm' when the peptide's first character is below 'A',
     * which takes priority, and '-' when the preceding character is '['.
     */
    public final char flankBefore(int peptideStart) {
        char output = this.fasta.headers.charAt(peptideStart - 1);
        if (this.fasta.headers.charAt(peptideStart) < 65) {
            output = 'm';
        } else if (output == 91) {
            output = '-';
        }

        return output;
    }

    /**
     * Shows the '[' boundary as '-' and returns every other character unchanged.
     */
    public final char residueAt(int position) {
        char output = this.fasta.headers.charAt(position);
        if (output == 91) {
            output = '-';
        }

        return output;
    }

    /**
     * Moves characters below 'A' up by 32 and those above 'Z' other than '[' down by 32, so 43 and
     * 'k' (107) both become 'K' (75), while '[' and 'A' to 'Z' stay as they are.
     */
    private static char normalizeResidue(char rawChar) {
        return rawChar < 65 ? (char)(rawChar + 32) : (rawChar > 90 && rawChar != 91 ? (char)(rawChar - 32) : rawChar);
    }

    /**
     * The cast to T is unchecked and erased at run time, so any Throwable, checked or not, leaves
     * unchanged without being declared; the RuntimeException return type only lets callers write
     * throw sneakyThrow(e), so no return statement is needed after it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}

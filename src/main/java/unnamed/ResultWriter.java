/*
 * Turns per-spectrum search hits into output files, and also builds those hits. searchSpectra
 * scores each spectrum's queued candidates on a thread pool, drops repeats and filtered hits, and
 * sorts the rest. When alternative proteins are requested, it also maps every distinct sequence
 * back to protein entries with an Aho-Corasick scan. The SearchResults it returns is read by the
 * TSV, pin and pepXML writers, each of which picks the hits to report through selectTopHits and
 * the shared isFilteredHit test. Those calls sort the shared hit lists in place. pepXML goes
 * through a private instance whose pending tag (mode, name, attribute map) is set by openTag,
 * emptyTag or closeTag, filled by addAttribute and printed by writeTag, so the calls must come in
 * that order.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Trie;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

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

/**
 * Utilities to write the result, including the spectral index file, pin
 * files, PepXML files and results in the original TSV format.
 */
public final class ResultWriter {

	/** Factorials from 0! to 10! */
	private static final int[] FACTORIALS = { 1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800 };

	/** Offsets into a modification mask for the terminal variants of a residue */
	private static final int[] NEIGHBOR_OFFSETS = new int[] { -32, 32, 96, 160, 0 };

	/** Pattern used to split strings on whitespace */
	private static final Pattern WHITESPACE = Pattern.compile("\\s");

	 /**
     * Regular expression to be used to parse the mod masses out of an annotated peptide.  For a mod
     * of 2.345 on cysteine, this pattern will have a first capture group "C" and a second capture
     * group "2.345"
     */
    private static final Pattern MOD_PATTERN = Pattern.compile("([ncA-Z])\\[([0-9.-]+)\\]");

	/** Pattern used to remove bracket tokens from the modification name */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("[\\[\\]].");
	/**
	 * filterModMasses keeps a cleaned key only when it still holds at least one of n, c, an
	 * uppercase letter, a bracket, '^' or '*'. A key left empty after bracket removal finds
	 * nothing and is dropped.
	 */
	private static final Pattern MOD_CHAR_PATTERN = Pattern.compile("[ncA-Z\\[\\]^*]");

	/** Pattern used to screen for protein existence */
	private static final Pattern PROTEIN_EXISTENCE_PATTERN = Pattern.compile(" PE=(\\d+)");

	/**
	 * Every tag printed by writeTag goes here. The caller that opened the stream also closes it;
	 * the instance never closes it.
	 */
	private final PrintWriter writer;
	/**
	 * Set to 0 by openTag, 1 by closeTag and 2 by emptyTag. writeTag reads it to choose between
	 * "<name ...>", "</name>" and "<name .../>".
	 */
	private int tagMode;
	/**
	 * Name printed by the next writeTag. It stays set after printing, so a second writeTag without
	 * a new tag call prints the same tag again.
	 */
	private String tagName;
	/**
	 * Attributes of the pending tag. Each openTag, emptyTag or closeTag swaps in a new map, so
	 * values never carry over between tags. HashMap iteration order decides the attribute order in
	 * the output, not the order of the addAttribute calls.
	 */
	private HashMap<String, String> attributes;
	/**
	 * Creates a new instance of {@code ResultWriter} which writes its output to the specified writer.
	 */
	private ResultWriter(PrintWriter writer){
		this.writer = writer;
		// The map starts empty, so addAttribute cannot fail even before the first tag call.
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * Outputs results in the original MSFragger TSV format to the specified {@code PrintWriter}.
	 * @param search The results of a search of an individual spectrum.
	 * @param writer Output stream where results will be written.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 */
	private static void writeTsvLines(PrintWriter writer, SpectrumFileProcessor search, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex) {
		// print headers
		writer.print("scannum\tprecursor_neutral_mass\tretention_time\tcharge\tion_mobility\tcompensation_voltage\thit_rank\tpeptide\tpeptide_prev_aa\tpeptide_next_aa\tprotein\tnum_matched_ions\ttot_num_ions\tcalc_neutral_pep_mass\tmassdiff\tnum_tol_term\tnum_missed_cleavages\tmodification_info\thyperscore\tnextscore\texpectscore\tbest_locs\tscore_without_delta_mass\tbest_score_with_delta_mass\tsecond_best_score_with_delta_mass\tdelta_score" + (searchParams.reportAlternativeProteins ? "\talternative_proteins" : "") + "\n");
		// print data
		for (int scanIndex = 0; scanIndex < search.scanCount; scanIndex++) {
			ArrayList<PeptideMatch> peptideList;
			// A spectrum with a null or empty hit list writes no row at all, not even a blank one.
			if ((peptideList = searchResults.peptideHits[scanIndex]) == null || peptideList.size() == 0) {
				continue;
			}
			// sort peptides by hyperscore
			ArrayList<Integer> topHitIndices = selectTopHits(
					peptideList, searchParams.outputReportTopN,
					searchParams.outputMaxExpect, searchParams.minMatchedFragments);
			// Counts the rows actually written for this spectrum. The loop stops on this counter,
			// not on the index count.
			int numberPrinted = 0;
			// selectTopHits can return one index more than outputReportTopN. The extra index only
			// supplies nextscore for the last printed row; the counter check at the end breaks
			// before that extra hit is printed.
			for (int k = 0; k < topHitIndices.size(); k++) {
				int i = topHitIndices.get(k);
				double neutralPrecursorMass = peptideList.get(i).neutralMass;
				// Scan number, retention time, ion mobility and compensation voltage come from the
				// spectrum's scorer. The neutral mass and charge come from the hit itself.
				writer.printf("%d\t%f\t%f\t%d\t%f\t%d", search.results[scanIndex].scanNum, neutralPrecursorMass, search.results[scanIndex].retentionTime, peptideList.get(i).charge, search.results[scanIndex].precursorIonMobility, search.results[scanIndex].compensationVoltage);
				long encoded = peptideList.get(i).encoded;
				int peptideIndex = peptideList.get(i).index, matchCount = peptideList.get(i).matchedIons;
				float peptideScore = peptideList.get(i).hyperscore;
				// hit_rank is i + 1, the hit's position in the sorted list. If an earlier hit was
				// filtered out, the printed ranks skip that number.
				writer.printf("\t%d\t%s\t%s\t%s", i + 1, peptideList.get(i).sequence, "" + peptideList.get(i).firstResidue, "" + peptideList.get(i).lastResidue);
				byte ionTypeCount = (byte) searchParams.ionTypes.size();
				// tot_num_ions is (length - 1) × ion types × fragment charges, where the charge
				// count is charge - 1 raised to at least 1 and capped at maxFragmentCharge. For
				// example, length 10, 2 ion types, charge 3 and a cap of 2 give 9 × 2 × 2 = 36.
				writer.printf("\t%s\t%d\t%d", fragmentIndex.index.fasta.proteinAt(peptideList.get(i).peptideStart), matchCount, (peptideList.get(i).sequence.length() - 1) * ionTypeCount * Math.min(searchParams.maxFragmentCharge, Math.max(1, peptideList.get(i).charge - 1)));
				// The calculated mass is baseMass + hydrogenMass + ammoniaMass, and massdiff is
				// the observed neutral mass minus it. For example, 1001.0 observed against 1000.0
				// calculated prints 1.0.
				double massDifference = neutralPrecursorMass - (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass);
				writer.printf("\t%f\t%f", peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass, massDifference);
				// num_tol_term and num_missed_cleavages are the strings the index returns for this
				// peptide index, printed unchanged.
				writer.printf("\t%s\t%s", fragmentIndex.index.flankSiteCount(peptideIndex), fragmentIndex.index.internalSiteCount(peptideIndex));
				// Entries look like "N-term(42.0106)", "3C(57.0215)" or "C-term(0.984)". Residue
				// positions are 1-based, and a zero mass means no entry.
				ArrayList<String> modifications = new ArrayList<String>();
				if (peptideList.get(i).nTermShift != 0.0f) {
					modifications.add("N-term(" + peptideList.get(i).nTermShift + ")");
				}
				for (int j = 0; j < peptideList.get(i).fragmentMasses.length; j++) {
					if (peptideList.get(i).fragmentMasses[j] != 0) {
						modifications.add("" + (j + 1) + peptideList.get(i).sequence.charAt(j) + "(" + peptideList.get(i).fragmentMasses[j] + ")");
					}
				}
				if (peptideList.get(i).cTermShift != 0.0f) {
					modifications.add("C-term(" + peptideList.get(i).cTermShift + ")");
				}
				// The entries are joined with ", ". An unmodified peptide gets an empty column, so
				// the column count stays fixed.
				writer.printf("\t%s", String.join(", ", modifications));
				writer.printf("\t%f", peptideScore);
				float nextScore = 0.0f;
				// nextscore is the hyperscore of the next index from selectTopHits. It is 0 only
				// when this is the last collected hit.
				if (k + 1 < topHitIndices.size()) {
					nextScore = peptideList.get(topHitIndices.get(k+1)).hyperscore;
				}
				writer.printf("\t%f", nextScore);
				// The second argument of expectValue is true when any of the low 24 bits of
				// packedInfo is set.
				writer.printf("\t%e", search.results[scanIndex].expectValue(peptideScore, (peptideList.get(i).packedInfo & 0xff_ffff) > 0));
				LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail;
				// Localization columns are filled only when the scorer kept a detail entry under
				// this hit's encoded key.
				if ((matchDetail = search.results[scanIndex].matchDetails) != null && matchDetail.containsKey(encoded)) {
					SpectrumScorer.ScoreEntry scoreEntry = matchDetail.get(encoded);
					boolean[] matched = scoreEntry.matched;
					float noDeltaMass = scoreEntry.scoreWithoutDeltaMass, bestWithDeltaMass = scoreEntry.bestScoreWithDeltaMass,
							secondBestWithDeltaMass = scoreEntry.secondBestScoreWithDeltaMass;

					// print results of localization (if any modified)
					writer.print("\t");
					String sequence = peptideList.get(i).sequence;
					// Residues flagged in matched are lowercased. For example, PEPTIDE with only
					// matched[2] set prints PEpTIDE.
					for (int m = 0; m < sequence.length(); m++) {
						char c = sequence.charAt(m);
						writer.print(matched[m] ? Character.toLowerCase(c) : c);
					}
					// The last value is delta_score, best minus second-best score with delta mass.
					// For example, 30.5 and 28.0 give 2.5.
					writer.printf("\t%f\t%f\t%f\t%f",noDeltaMass,bestWithDeltaMass,secondBestWithDeltaMass,bestWithDeltaMass-secondBestWithDeltaMass);
				} else {
					// if not modified, leave the localization columns empty
					writer.print("\t\t\t\t\t");
				}
				if (searchParams.reportAlternativeProteins) {
					// Every alternative protein is listed except the one the hit points at. The
					// names are sorted and joined with "@@". This needs proteinMap, which
					// searchSpectra builds only when reportAlternativeProteins is set, as it is on
					// this path.
					String primaryProtein = fragmentIndex.index.fasta.proteinAt(peptideList.get(i).peptideStart);
					String alternativeProteins = String.join("@@", searchResults.proteinMap.get(peptideList.get(i).sequence).stream()
							.filter(pm -> !pm.proteinName.equals(primaryProtein)).map(pm -> pm.proteinName).sorted().collect(Collectors.toList()));
					writer.print("\t" + alternativeProteins);
				}
				writer.print('\n');
				numberPrinted += 1;
				// Stops after outputReportTopN rows, before the extra index that selectTopHits may
				// have returned.
				if (numberPrinted >= searchParams.outputReportTopN) {
					break;
				}
			}
		}
	}

	/**
	 * Outputs results in the original MSFragger TSV format.
	 * @param search The results of a search of an individual spectrum.
	 * @param tsvFile File to contain results.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 */
	static void writeTsv(SpectrumFileProcessor search, File tsvFile, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex){
		// PrintWriter(File) creates or truncates the file. A FileNotFoundException, for example a
		// missing directory, is wrapped unchecked, and no partial output is written.
		try (PrintWriter writer = new PrintWriter(tsvFile)) {
			writeTsvLines(writer, search, searchResults, searchParams, fragmentIndex);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the top N PSMs with KL divergence features to a pin file.
	 * @param pool Thread pool used to build the lines.
	 * @param outPin Path of the pin file.
	 * @param search The results of a search of an individual spectrum.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 * @param massTolPrecursor Value written as abs_ppm for hits without intensity.
	 */
	static void writeKlFeaturesPin(ExecutorService pool, String outPin, SpectrumFileProcessor search, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex, double massTolPrecursor) {
		try {
			// The trailing modification columns come from this one TreeMap. The header and every
			// row walk it in the same sorted key order, so the flags line up with their names.
			TreeMap<String, Float> effectiveMods = filterModMasses(searchParams.variableModMasses);
			// There are at most eight chunks per thread and never more chunks than scans. For
			// example, 4 threads and 1000 scans give 32 chunks, and 0 scans submit no tasks.
			int chunkCount = Math.min(searchParams.numThreads << 3, search.scanCount);

			List<Future<ArrayList<String>>> futures = new ArrayList<>(chunkCount);
			for (int chunk = 0; chunk < chunkCount; ++chunk) {
				final int chunkIndex = chunk;
				futures.add(pool.submit(() -> {
					// The bounds are computed in long so index × scanCount cannot overflow. For
					// 1000 scans in 32 chunks, chunk 0 covers [0, 31) and chunk 1 covers [31, 62),
					// with no gaps or overlaps.
					int startScan = (int) ((long) chunkIndex * search.scanCount / chunkCount);
					int endScan = (int) ((long) (chunkIndex + 1) * search.scanCount / chunkCount);
					// Each task fills only its own list, so tasks never write shared output. They
					// do sort their own spectra's hit lists through selectTopHits.
					ArrayList<String> lines = new ArrayList<>();
					for (int scanIdx = startScan; scanIdx < endScan; ++scanIdx) {
						ArrayList<PeptideMatch> peptideList;
						if ((peptideList = searchResults.peptideHits[scanIdx]) == null || peptideList.size() == 0) {
							continue;
						}
						// sort peptides by hyperscore
						ArrayList<Integer> topHitIndices = selectTopHits(
								peptideList, searchParams.outputReportTopN,
								searchParams.outputMaxExpect, searchParams.minMatchedFragments);
						// matchDetails may be null. localizeOpenMod checks for that before reading
						// it.
						LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail = search.results[scanIdx].matchDetails;
						int numberPrinted = 0;
						for (int k = 0; k < topHitIndices.size(); k++) {
							int i = topHitIndices.get(k);
							float score = peptideList.get(i).hyperscore;
							int matchCount = peptideList.get(i).matchedIons;
							searchParams.ionTypes.size();
							int peptideIndex = peptideList.get(i).index;
							Float modMass = null;
							Integer modPeptIndex = null;
							// An open modification is placed only when massDiffToVariableMod is
							// positive. Otherwise modMass stays null and the peptide is annotated
							// with its search masses alone.
							if (searchParams.massDiffToVariableMod > 0) {
								Object[] info = localizeOpenMod(searchParams, matchDetail, peptideList, i, fragmentIndex, peptideIndex);
								modMass = (Float) info[0];
								modPeptIndex = (Integer) info[1];
							}
							char[] peptChar = peptideList.get(i).sequence.toCharArray();
							// Builds a form such as n[42.0106]PEM[15.9949]K with four decimals.
							// matchModifications later parses this exact bracket format.
							StringBuilder annotatedPep = new StringBuilder(peptChar.length << 1);
							if (peptideList.get(i).nTermShift != 0.0f) {
								annotatedPep.append(String.format("n[%.4f]", peptideList.get(i).nTermShift));
							}
							for (int j = 0; j < peptChar.length; j++) {
								// A nonzero search mass at a position takes precedence, so an open
								// modification is written only at a position that has none.
								if (peptideList.get(i).fragmentMasses[j] != 0) {
									annotatedPep.append(String.format("%c[%.4f]", peptChar[j], peptideList.get(i).fragmentMasses[j]));
								} else if (modMass != null && modPeptIndex.intValue() == j) {
									annotatedPep.append(String.format("%c[%.4f]", peptChar[j], modMass.floatValue()));
								} else {
									annotatedPep.append(peptChar[j]);
								}
							}
							if (peptideList.get(i).cTermShift != 0.0f) {
								annotatedPep.append(String.format("c[%.4f]", peptideList.get(i).cTermShift));
							}
							final int label;
							int targetHit = -1;
							// Label is 1 when any protein for the sequence lacks the decoy prefix,
							// and -1 when all of them have it. The lookup needs proteinMap to be
							// non-null.
							for (ProteinMatch pm : searchResults.proteinMap.get(peptideList.get(i).sequence)) {
								if (!pm.proteinName.startsWith(searchParams.decoyPrefixValue)) {
									targetHit = 1;
									break;
								}
							}
							label = targetHit;
							StringBuilder psm = new StringBuilder();
							// SpecId is the input base name, the scan number twice, then
							// charge_rank. For example, run1.1234.1234.2_1.
							psm.append(MSFragger.splitFileName(search.input.file.getName(), false)[0])
									.append(".").append(search.results[scanIdx].scanNum)
									.append(".").append(search.results[scanIdx].scanNum)
									.append(".").append(peptideList.get(i).charge).append("_").append(numberPrinted+1);
							psm.append("\t").append(label);
							psm.append("\t").append(search.results[scanIdx].scanNum);
							psm.append("\t").append(peptideList.get(i).neutralMass);
							psm.append("\t").append(search.results[scanIdx].retentionTime);
							psm.append("\t").append(numberPrinted+1); // add rank starting from 1
							// When precursorIntensity is positive, its log10, the absolute precursorPpm and
							// |retentionTime - precursorRt| fill log10_intensity, abs_ppm and
							// abs_rt_diff. Otherwise these columns get 0, massTolPrecursor and
							// 0.4.
							if (peptideList.get(i).precursorIntensity > 0.0f) {
								psm.append("\t").append(Math.log10(peptideList.get(i).precursorIntensity));
								psm.append("\t").append(Math.abs(peptideList.get(i).precursorPpm));
								psm.append("\t").append(Math.abs(search.results[scanIdx].retentionTime - peptideList.get(i).precursorRt));
							} else {
								psm.append("\t").append(0);
								psm.append("\t").append(massTolPrecursor);
								psm.append("\t").append(0.4);
							}
							// complementaryIons through isotopeCount fill complementary_ions through isotopes, in
							// header order. A weight of 0 makes the log10_kl columns -Infinity.
							psm.append("\t").append(peptideList.get(i).complementaryIons);
							psm.append("\t").append(peptideList.get(i).ionSeries);
							psm.append("\t").append(peptideList.get(i).fragmentPpm);
							psm.append("\t").append(peptideList.get(i).fragmentRtDeviation);
							psm.append("\t").append(peptideList.get(i).precursorRtDeviation);
							psm.append("\t").append(peptideList.get(i).isotopeCount);
							psm.append("\t").append(Math.log10(peptideList.get(i).isotopeKl));
							psm.append("\t").append(Math.log10(peptideList.get(i).isotopeKlMinus1));
							psm.append("\t").append(Math.log10(peptideList.get(i).isotopeKlMinus2));
							psm.append("\t").append(score);
							psm.append("\t").append(matchCount);
							psm.append("\t").append(peptideList.get(i).sequence.length());
							psm.append("\t").append(fragmentIndex.index.flankSiteCount(peptideIndex));
							psm.append("\t").append(fragmentIndex.index.internalSiteCount(peptideIndex));
							// One-hot charge over seven columns: charges 1 to 6 set their own
							// column, and 7 or more set the last. A charge of 0 leaves all seven
							// at 0.
							for (int c = 0; c < 7; c++) {
								psm.append("\t");
								if (peptideList.get(i).charge == c + 1 || (c == 6 && peptideList.get(i).charge > 7)) {
									psm.append("1");
								} else {
									psm.append("0");
								}
							}
							// One-hot group over four columns. A null group writes all zeros, 1 to
							// 3 take their own column, and any other value goes to group_other,
							// including Integer.MAX_VALUE when no PE tag is found.
							Integer group = groupOf(searchParams, fragmentIndex.index.flankSiteCount(peptideIndex), searchResults.proteinMap, peptideList.get(i).sequence);
							if (group == null) {
								psm.append("\t0\t0\t0\t0");
							} else if (group == 1) {
								psm.append("\t1\t0\t0\t0");
							} else if (group == 2) {
								psm.append("\t0\t1\t0\t0");
							} else if (group == 3) {
								psm.append("\t0\t0\t1\t0");
							} else {
								psm.append("\t0\t0\t0\t1");
							}
							// One 0/1 flag per effectiveMods key, in the same order as the header
							// names.
							int[] modId = matchModifications(annotatedPep.toString(), effectiveMods, searchParams.addNtermPeptide, searchParams.addCtermPeptide, searchParams.addNtermProtein, searchParams.addCtermProtein, searchParams.addMassByAscii);
							for (int m : modId) {
								psm.append("\t").append(m);
							}
							// The Peptide column is prev.annotated.next, for example
							// K.PEM[15.9949]K.A.
							psm.append("\t").append(peptideList.get(i).firstResidue).append(".").append(annotatedPep).append(".").append(peptideList.get(i).lastResidue);

							psm.append("\t");
							// Each mapped protein contributes its name up to the first whitespace
							// followed by a tab, so the line ends with a trailing tab.
							for (ProteinMatch pm : searchResults.proteinMap.get(peptideList.get(i).sequence)) {
								psm.append(pm.proteinName.split("\\s")[0]);
								psm.append("\t");
							}
							lines.add(psm.toString());
							numberPrinted += 1;
							if (numberPrinted >= searchParams.outputReportTopN) {
								break;
							}
						}
					}
					return lines;
				}));
			}

			// accumulate results
			ArrayList<String> allLines = new ArrayList<String>();
			// Results are collected in submission order, which keeps the output in scan order
			// however the tasks finish. A failed task surfaces here as an ExecutionException and
			// is rethrown.
			for (Future<ArrayList<String>> future : futures) {
				allLines.addAll(future.get());
			}

			// FileWriter overwrites any existing file and uses the platform default charset. The
			// header is written before any data line.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outPin))) {
				writer.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tlog10_intensity\tabs_ppm\tabs_rt_diff\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm\tweighted_average_fragment_rt_deviation\tprecursor_rt_deviation\tisotopes\tlog10_kl\tlog10_kl_negative_1\tlog10_kl_negative_2\thyperscore\tmatched_ion_num\tpeptide_length\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
				for (Map.Entry<String, Float> entry : effectiveMods.entrySet()) {
					writer.write("\t" + entry.getKey());
				}
				writer.write("\tPeptide\tProteins\n");

				for (String line : allLines) {
					writer.write(line + "\n");
				}
			}
		} catch (Throwable _ex) {
			// Checked exceptions leave through rethrow without being wrapped.
			throw rethrow(_ex);
		}
	}

	/**
	 * Writes the top N PSMs to a pin file, loading and preprocessing the spectra first if they are not loaded yet.
	 * @param pool Thread pool used for loading and for building the lines.
	 * @param outPin Path of the pin file.
	 * @param search The results of a search of an individual spectrum.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 */
	static void writePin(ExecutorService pool, String outPin, SpectrumFileProcessor search, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex) {
		try {
			// massDiffScores stays null unless the histogram is built below. Only the wide-window
			// and nonzero-offset rows read it.
			float[] massDiffScores = null;
			double binStart = 0.0;
			double binWidth = 0.0;
			// The smoothed histogram of top-hit delta masses is built only for a wide precursor
			// window or nonzero mass offsets. Those are the only modes that read massDiffScores
			// below, so it stays null otherwise.
			if (searchParams.precursorRangeWideFinal || searchParams.nonzeroOffsets) {
				// histogram of the delta masses of the top hits, smoothed with a small kernel
				double[] kernel = {0.25, 0.5, 1.0, 0.5, 0.25};
				// Bins are 1 Da wide for a wide precursor window and a tenth of the upper precursor tolerance
				// otherwise, e.g. 0.005 Da for a 0.05 Da tolerance.
				if (searchParams.precursorRangeWideFinal) {
					binWidth = 1.0;
				} else if (searchParams.precursorMassUnits == 0) {
					binWidth = 0.1 * searchParams.precursorMassUpper;
				} else {
					// A nonzero precursorMassUnits gives a tolerance that is first converted with
					// milliToDouble before taking a tenth.
					binWidth = 0.1 * SearchParams.milliToDouble(searchParams.precursorMassUpper);
				}
				float minOffset = Float.MAX_VALUE;
				// maxOffset starts at -100, so it ends at the largest offset or -100, whichever is
				// larger.
				float maxOffset = -100.0f;
				for (float offset : searchParams.mdpOffsets) {
					if (offset < minOffset) {
						minOffset = offset;
					}
					if (offset > maxOffset) {
						maxOffset = offset;
					}
				}
				double binEnd;
				if (searchParams.precursorMassUnits == 0) {
					// Each bin is centred on a multiple of binWidth. For example, lower -150,
					// upper 500, offsets 0 and width 1 give binStart -151.5 and binEnd 501.5, so a
					// mass error of 0 falls in [-0.5, 0.5).
					binStart = Math.floor((searchParams.precursorMassLower + minOffset - 1.0) / binWidth) * binWidth - binWidth * 0.5;
					binEnd = Math.ceil((searchParams.precursorMassUpper + maxOffset + 1.0) / binWidth) * binWidth + binWidth * 0.5;
				} else {
					binStart = Math.floor((SearchParams.milliToDouble(searchParams.precursorMassLower) + minOffset - 1.0) / binWidth) * binWidth - binWidth * 0.5;
					binEnd = Math.ceil((SearchParams.milliToDouble(searchParams.precursorMassUpper) + maxOffset + 1.0) / binWidth) * binWidth + binWidth * 0.5;
				}
				// The extra bin over the ceiling covers rounding at the top. The example range
				// above gives ceil(653) + 1 = 654 bins.
				int[] binCounts = new int[(int) Math.ceil((binEnd - binStart) / binWidth) + 1];
				for (ArrayList<PeptideMatch> peptideList : searchResults.peptideHits) {
					if (peptideList == null || peptideList.size() == 0) {
						continue;
					}
					// The shared hit lists are sorted in place here, so index 0 is the top hit
					// under PeptideMatch's natural order.
					Collections.sort(peptideList);
					PeptideMatch top = peptideList.get(0);
					// Only each spectrum's top hit counts. It must have rawScore not above 0.01
					// (NaN also passes), matchedIons of at least minMatchedFragments and positive hyperscore.
					// Out-of-range bins are clamped to the first or last bin. The (int) cast
					// truncates toward zero, so values just below binStart still land in bin 0.
					if (!(top.rawScore > 0.01) && top.matchedIons >= searchParams.minMatchedFragments && !(top.hyperscore <= 0.0f)) {
						int bin = (int) ((top.massError - binStart) / binWidth);
						if (bin < 0) {
							binCounts[0]++;
						} else if (bin > binCounts.length - 1) {
							binCounts[binCounts.length - 1]++;
						} else {
							binCounts[bin]++;
						}
					}
				}
				massDiffScores = new float[binCounts.length];
				// Only bins 2 to length-3 get a smoothed value; the first two and last two bins
				// stay 0. For example, counts 0, 2, 4, 2, 0 give the centre bin 2×0.5 + 4×1 +
				// 2×0.5 = 6.
				for (int i = 2; i < massDiffScores.length - 2; i++) {
					for (int j = 0; j < 5; j++) {
						massDiffScores[i] = (float) (massDiffScores[i] + binCounts[i + j - 2] * kernel[j]);
					}
				}
			}
			// Spectra are loaded and preprocessed only once. The list is kept on search.scans, so
			// a later call reuses it unchanged.
			if (search.scans == null) {
				String extension = MSFragger.splitFileName(search.input.file.getAbsolutePath(), false)[1].toLowerCase();
				String baseName = MSFragger.splitFileName(search.input.file.getAbsolutePath(), false)[0];
				search.scans = new ArrayList<>();
				// Extensions other than mzml, mzxml and raw are read only when they contain
				// "mzbin". Any other extension leaves the scan list empty, and every hit then gets
				// zero peak features.
				if (!extension.contentEquals("mzml") && !extension.contentEquals("mzxml") && !extension.contentEquals("raw")) {
					if (extension.contains("mzbin")) {
						for (MZBINFile.MZBINSpectrum spectrum : new MZBINFile(searchParams.numThreads, search.input.file.getAbsolutePath(), true).specs) {
							// Only MS2 spectra whose activation type passes activationFilters are
							// kept. activationMethod is used as an index into
							// ActivationType.valuesArray().
							if (spectrum.msLevel == 2
									&& SearchParams.activationMatches(searchParams.activationFilters, SearchParams.ActivationType.valuesArray()[spectrum.activationMethod], spectrum.msLevel)) {
								Spectrum3 scan = new Spectrum3(spectrum, baseName);
								search.scans.add(scan);
							}
						}
					}
				} else {
					// STRONG storage with autoloading keeps every spectrum in memory while the
					// collection is walked below.
					ScanCollectionDefault scanCollection = new ScanCollectionDefault();
					scanCollection.setDefaultStorageStrategy(StorageStrategy.STRONG);
					scanCollection.isAutoloadSpectra(true);
					AbstractLCMSDataSource source;
					switch (extension) {
						case "mzml":
							source = new MZMLFile(search.input.file.getAbsolutePath());
							break;
						case "mzxml":
							source = new MZXMLFile(search.input.file.getAbsolutePath());
							break;
						case "raw":
							source = new ThermoRawFile(search.input.file.getAbsolutePath());
							break;
						default:
							throw new RuntimeException("Unrecognized file extension: " + extension);
					}
					// Empty scans are dropped by the reader, before the MS level and peak-count
					// checks.
					source.setExcludeEmptyScans(true);
					source.setNumThreadsForParsing(searchParams.numThreads);
					scanCollection.setDataSource(source);
					scanCollection.loadData(LCMSDataSubset.WHOLE_RUN);
					for (IScan scan : scanCollection.getMapNum2scan().values()) {
						ISpectrum spectrum;
						// The spectrum must be MS2, non-null, and have at least
						// minMatchedFragments peaks before the intensity and m/z filter below.
						if (scan.getMsLevel().intValue() == 2 && ((spectrum = scan.fetchSpectrum()) != null
								&& spectrum.getMZs() != null && spectrum.getMZs().length >= searchParams.minMatchedFragments)) {
							SearchParams.ActivationType activation = Spectrum3.getActivationType(scan);
							if (SearchParams.activationMatches(searchParams.activationFilters, activation, scan.getMsLevel().intValue())) {
								byte charge;
								try {
									// The charge is 0 when the precursor or its charge is missing,
									// because the NullPointerException from the chained call is
									// caught.
									charge = scan.getPrecursor().getCharge().byteValue();
								} catch (NullPointerException e) {
									charge = 0;
								}
								// keep only peaks with positive intensity above 10 m/z
								int peakCount = 0;
								float[] mzs = new float[spectrum.getMZs().length];
								float[] intensities = new float[mzs.length];
								for (int i = 0; i < spectrum.getMZs().length; i++) {
									// A peak is kept only when its intensity exceeds 0.001 and its
									// m/z exceeds 10. Kept peaks are packed to the front in their
									// original order.
									if (spectrum.getIntensities()[i] > 0.001 && spectrum.getMZs()[i] > 10.0) {
										mzs[peakCount] = (float) spectrum.getMZs()[i];
										intensities[peakCount] = (float) spectrum.getIntensities()[i];
										peakCount++;
									}
								}
								// The arrays are trimmed to peakCount only when something was
								// dropped. Otherwise the full-length arrays are used as they are.
								if (peakCount < spectrum.getMZs().length) {
									mzs = SpectrumFileProcessor.copyPrefix(mzs, peakCount);
									intensities = SpectrumFileProcessor.copyPrefix(intensities, peakCount);
								}
								double retentionTime = scan.getRt() == null ? 0.0 : scan.getRt().doubleValue();
								int compensationVoltage;
								try {
									// The first compensation voltage is rounded to an int, for
									// example -45.4 gives -45. Having none, or any exception while
									// reading it, gives 0.
									if (!scan.getCompensationVoltages().isEmpty()) {
										compensationVoltage = (int) Math.round(((Double) scan.getCompensationVoltages().get(0))
												.doubleValue());
									} else {
										compensationVoltage = 0;
									}
								} catch (Exception e) {
									compensationVoltage = 0;
								}
								float precursorIntensity;
								try {
									precursorIntensity = scan.getPrecursor().getIntensity().floatValue();
								} catch (NullPointerException e) {
									precursorIntensity = 0.0f;
								}
								float ionMobility;
								try {
									// An ion mobility of -1 marks a scan without one. writePepXml
									// later omits ion_mobility for non-positive values.
									ionMobility = scan.getIm().floatValue();
								} catch (NullPointerException e) {
									ionMobility = -1.0f;
								}
								int parentScanNum;
								try {
									parentScanNum = scan.getPrecursor().getParentScanNum();
								} catch (NullPointerException e) {
									parentScanNum = 0;
								}
								double isolatedMz;
								// The isolated m/z prefers the target m/z and falls back to the
								// monoisotopic one. The run stops with IllegalStateException when
								// a scan has neither.
								if (scan.getPrecursor().getMzTarget() != null) {
									isolatedMz = scan.getPrecursor().getMzTarget();
								} else {
									if (scan.getPrecursor().getMzTargetMono() == null) {
										throw new IllegalStateException("No isolated mz information found");
									}
									isolatedMz = scan.getPrecursor().getMzTargetMono();
								}
								double precursorMz;
								// ISOLATED mode prefers the target m/z. Every other mode prefers
								// the monoisotopic m/z and falls back to the target. Both paths
								// throw when neither value is present.
								if (searchParams.precursorMassModeSetting == SearchParams.PrecursorMassMode.ISOLATED) {
									if (scan.getPrecursor().getMzTarget() != null) {
										precursorMz = scan.getPrecursor().getMzTarget();
									} else {
										if (scan.getPrecursor().getMzTargetMono() == null) {
											throw new IllegalStateException("No precursor mz information found");
										}
										precursorMz = scan.getPrecursor().getMzTargetMono();
									}
								} else if (scan.getPrecursor().getMzTargetMono() != null) {
									precursorMz = scan.getPrecursor().getMzTargetMono();
								} else {
									if (scan.getPrecursor().getMzTarget() == null) {
										throw new IllegalStateException("No precursor mz information found");
									}
									precursorMz = scan.getPrecursor().getMzTarget();
								}
								double windowStart = 0.0;
								double windowEnd = 0.0;
								try {
									// The window bounds stay 0 when the range is absent. Any
									// exception while reading them prints a message and ends the
									// process with status 1.
									if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null
											&& scan.getPrecursor().getMzRangeEnd() != null) {
										windowStart = scan.getPrecursor().getMzRangeStart();
										windowEnd = scan.getPrecursor().getMzRangeEnd();
									}
								} catch (Exception e) {
									System.err.println("There is an error in extracting isolation windows: "
											+ e.getMessage());
									System.exit(1);
								}
								double lowerBound = SearchParams.roundTo2Decimals(windowStart);
								double upperBound = SearchParams.roundTo2Decimals(windowEnd);
								search.scans.add(new Spectrum3(baseName, scan.getNum(), scan.getId(), parentScanNum, charge, (byte) 2, retentionTime,
										isolatedMz, precursorMz, precursorIntensity, ionMobility, activation, Spectrum3.getFilterOrEmpty(scan), mzs, intensities,
										lowerBound, upperBound, compensationVoltage));
							}
						}
					}
					// The reader is closed once every spectrum has been copied into Spectrum3
					// objects.
					source.close();
				}
				// Peak sorting, deisotoping and neutral-loss filtering are skipped when the
				// extension ends with "_calibrated". filterPeaks below still runs either way.
				if (!extension.endsWith("_calibrated")) {
					// Peaks are sorted before deisotoping, which runs on the sorted lists.
					SpectrumFileProcessor.sortPeaksParallel(search.scans, pool, searchParams.numThreads);
					if (searchParams.deisotope > 0) {
						double fragmentTolerance;
						// When fragmentMassUnits is 1, the tolerance is passed unchanged.
						// Otherwise it goes through ceilToMilli first.
						if (searchParams.fragmentMassUnits == 1) {
							fragmentTolerance = searchParams.fragmentMassTolerance;
						} else {
							fragmentTolerance = SearchParams.ceilToMilli(searchParams.fragmentMassTolerance);
						}
						PeakSearch.runParallel(pool, searchParams.numThreads, search.scans, searchParams.deisotope, (float) fragmentTolerance, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
								new float[]{5e-05f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, searchParams.maxCharge, 3000);
					}
					if (searchParams.deneutralloss) {
						double toleranceDa;
						if (searchParams.fragmentMassUnits == 1) {
							toleranceDa = SearchParams.milliToDouble(searchParams.fragmentMassTolerance);
						} else {
							toleranceDa = searchParams.fragmentMassTolerance;
						}
						// The filter tolerance is half the fragment tolerance in Da, but at least
						// 0.005. For example, 0.02 gives 0.01 and 0.004 gives 0.005. The instance
						// is not kept; only the constructor call on the scans is used.
						new PeakFilter(pool, searchParams.numThreads, (float) Math.max(0.005, toleranceDa * 0.5), search.scans);
					}
				}
				// At least four tasks per thread, and about 64 tasks in total for small thread
				// counts. For example, 8 threads give 8 per thread (64 tasks) and 32 threads give
				// 4 per thread (128 tasks).
				int tasksPerThread = Math.max(4, 64 / searchParams.numThreads);
				List<Future<?>> preprocessFutures = new ArrayList<>(searchParams.numThreads * tasksPerThread);
				for (int task = 0; task < searchParams.numThreads * tasksPerThread; task++) {
					// Contiguous slices computed in long, as with the scan chunks. With fewer
					// scans than tasks, some slices are empty.
					int start = (int) ((long) task * search.scans.size() / (searchParams.numThreads * tasksPerThread));
					int end = (int) ((long) (task + 1) * search.scans.size() / (searchParams.numThreads * tasksPerThread));
					preprocessFutures.add(pool.submit(() -> {
						for (int s = start; s < end; s++) {
							if (search.scans.get(s).msLevel == 2) {
								search.scans.get(s).filterPeaks(searchParams, false);
							}
						}
					}));
				}
				// Every filterPeaks task must finish before the scan map below reads the peaks.
				for (Future<?> future : preprocessFutures) {
					future.get();
				}
			}
			// Only spectra with peaks are indexed, keyed by the boxed scanNum. Lookups use
			// PeptideMatch.scan, so both boxed keys must be equal for a hit to find its spectrum.
			Map<Object, Spectrum3> scansByKey = new HashMap<>();
			for (Spectrum3 scan : search.scans) {
				if (scan != null && scan.peakMz != null) {
					scansByKey.put(scan.scanNum, scan);
				}
			}
			// Forward and reverse ion mass offsets are computed once and shared read-only by every
			// task through matchPeaks.
			double[] forwardOffsets = searchParams.getIonMasses(true);
			double[] reverseOffsets = searchParams.getIonMasses(false);
			TreeMap<String, Float> effectiveMods = filterModMasses(searchParams.variableModMasses);
			int chunkCount = Math.min(searchParams.numThreads << 3, search.scanCount);
			List<Future<ArrayList<String>>> futures = new ArrayList<>(chunkCount);
			for (int chunk = 0; chunk < chunkCount; ++chunk) {
				final int chunkIndex = chunk;
				// Copied into final locals so the lambda can capture the histogram fields that
				// were assigned conditionally above.
				final double histogramStart = binStart;
				final double histogramBinWidth = binWidth;
				final float[] histogramScores = massDiffScores;
				futures.add(pool.submit(() -> {
					int startScan = (int) ((long) chunkIndex * search.scanCount / chunkCount);
					int endScan = (int) ((long) (chunkIndex + 1) * search.scanCount / chunkCount);
					ArrayList<String> lines = new ArrayList<>();
					for (int scanIdx = startScan; scanIdx < endScan; ++scanIdx) {
						ArrayList<PeptideMatch> peptideList;
						if ((peptideList = searchResults.peptideHits[scanIdx]) == null || peptideList.size() == 0) {
							continue;
						}
						ArrayList<Integer> topHitIndices = selectTopHits(
								peptideList, searchParams.outputReportTopN,
								searchParams.outputMaxExpect, searchParams.minMatchedFragments);
						// best score of a hit whose sequence is unrelated to the top hit
						float secondBestScore = 0.0f;
						// selectTopHits has just sorted the list, so index 0 is the top hit. A hit
						// is skipped when it is filtered, or when its sequence contains or is
						// contained in the top sequence, for example PEPTIDEK against PEPTIDE.
						// With no candidate the value stays 0, and delta_hyperscore equals
						// hyperscore.
						for (PeptideMatch peptide : peptideList) {
							if (!isFilteredHit(peptide, searchParams.outputMaxExpect, searchParams.minMatchedFragments) && peptide.hyperscore > secondBestScore
									&& !peptide.sequence.contains(peptideList.get(0).sequence)
									&& !peptideList.get(0).sequence.contains(peptide.sequence)) {
								secondBestScore = peptide.hyperscore;
							}
						}
						LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail = search.results[scanIdx].matchDetails;
						int numberPrinted = 0;
						for (int k = 0; k < topHitIndices.size(); k++) {
							int i = topHitIndices.get(k);
							float calcMass = peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass;
							float neutralMass = peptideList.get(i).neutralMass;
							float score = peptideList.get(i).hyperscore;
							// The same expectValue call as in the other writers. The pin file
							// stores its log10 in log10_evalue.
							float expect = search.results[scanIdx].expectValue(score, (peptideList.get(i).packedInfo & 0xff_ffff) > 0);
							int matchCount = peptideList.get(i).matchedIons;
							searchParams.ionTypes.size();
							int peptideIndex = peptideList.get(i).index;
							Float modMass = null;
							Integer modPeptIndex = null;
							if (searchParams.massDiffToVariableMod > 0) {
								Object[] info = localizeOpenMod(searchParams, matchDetail, peptideList, i, fragmentIndex, peptideIndex);
								modMass = (Float) info[0];
								modPeptIndex = (Integer) info[1];
							}
							char[] peptChar = peptideList.get(i).sequence.toCharArray();
							StringBuilder annotatedPep = new StringBuilder(peptChar.length << 1);
							if (peptideList.get(i).nTermShift != 0.0f) {
								annotatedPep.append(String.format("n[%.4f]", peptideList.get(i).nTermShift));
							}
							for (int j = 0; j < peptChar.length; j++) {
								if (peptideList.get(i).fragmentMasses[j] != 0) {
									annotatedPep.append(String.format("%c[%.4f]", peptChar[j], peptideList.get(i).fragmentMasses[j]));
								} else if (modMass != null && modPeptIndex.intValue() == j) {
									annotatedPep.append(String.format("%c[%.4f]", peptChar[j], modMass.floatValue()));
								} else {
									annotatedPep.append(peptChar[j]);
								}
							}
							if (peptideList.get(i).cTermShift != 0.0f) {
								annotatedPep.append(String.format("c[%.4f]", peptideList.get(i).cTermShift));
							}
							// These stay 0 when the spectrum is missing from scansByKey, so a hit
							// without loaded peaks still gets a full line.
							int complementaryIons = 0;
							int ionSeries = 0;
							double weightedPpm = 0.0;
							Spectrum3 scan;
							if ((scan = scansByKey.get(peptideList.get(i).scan)) != null) {
								// Matches the annotated peptide's theoretical fragments against
								// the stored peaks. The summary gives shared peaks, the longest
								// run and the weighted average ppm.
								PeptideTable.MatchSummary features = PeptideTable.matchPeaks(peptChar, peptideList.get(i).fragmentMasses, peptideList.get(i).nTermShift,
										peptideList.get(i).cTermShift, forwardOffsets, reverseOffsets, scan.peakMz, scan.peakIntensities,
										searchParams.fragmentMassTolerance, searchParams.fragmentMassUnits);
								complementaryIons = features.sharedPeaks;
								ionSeries = features.longestRun;
								weightedPpm = features.weightedAveragePpm;
							}
							int label = -1;
							for (ProteinMatch pm : searchResults.proteinMap.get(peptideList.get(i).sequence)) {
								if (!pm.proteinName.startsWith(searchParams.decoyPrefixValue)) {
									label = 1;
									break;
								}
							}
							StringBuilder psm = new StringBuilder();
							psm.append(MSFragger.splitFileName(search.input.file.getName(), false)[0])
									.append(".").append(search.results[scanIdx].scanNum)
									.append(".").append(search.results[scanIdx].scanNum)
									.append(".").append(peptideList.get(i).charge).append("_").append(numberPrinted + 1);
							psm.append("\t").append(label);
							psm.append("\t").append(search.results[scanIdx].scanNum);
							psm.append("\t").append(neutralMass);
							psm.append("\t").append(search.results[scanIdx].retentionTime);
							psm.append("\t").append(numberPrinted + 1);
							psm.append("\t");
							if (searchParams.nonzeroOffsets && !searchParams.precursorRangeWideFinal) {
								// With nonzero mass offsets the nearest configured offset is removed first,
								// and ppm is taken relative to calcMass plus that offset. The
								// isotope window is 1.1 times the upper precursor tolerance,
								// converted with neutralMass when it is in ppm: 10 ppm at 1000 Da
								// gives 0.011 Da.
								float massShift = nearestMassShift(searchParams.mdpOffsets, searchParams.isotopeErrors, (float) peptideList.get(i).massError, true);
								int isotopeOffset = nearestIsotopeOffset(peptideList.get(i).massError - massShift,
										(searchParams.precursorMassUnits == 0 ? searchParams.precursorMassUpper : searchParams.precursorMassUpper * neutralMass * 1e-06) * 1.1);
								psm.append(Math.abs((peptideList.get(i).massError - massShift - 1.0033548f * isotopeOffset)
										* 1E06 / (calcMass + massShift)));
								psm.append("\t");
								psm.append(isotopeOffset);
								psm.append("\t");
								int bin;
								// Uses the same bin formula and end clamping as the histogram
								// build, so a hit reads the smoothed count of its own mass-error
								// bin.
								if ((bin = (int) ((peptideList.get(i).massError - histogramStart) / histogramBinWidth)) < 0) {
									psm.append(histogramScores[0]);
								} else if (bin > histogramScores.length - 1) {
									psm.append(histogramScores[histogramScores.length - 1]);
								} else {
									psm.append(histogramScores[bin]);
								}
							} else if (searchParams.precursorRangeWideFinal) {
								int bin;
								if ((bin = (int) ((peptideList.get(i).massError - histogramStart) / histogramBinWidth)) < 0) {
									psm.append(histogramScores[0]);
								} else if (bin > histogramScores.length - 1) {
									psm.append(histogramScores[histogramScores.length - 1]);
								} else {
									psm.append(histogramScores[bin]);
								}
							} else {
								// Example: massError 1.0050 Da, calcMass 1000 Da and a 0.02 Da
								// tolerance (window 0.022) give isotope offset 1 and abs_ppm
								// |1.0050 - 1.0034| × 1e6 / 1000 = 1.6.
								int isotopeOffset = nearestIsotopeOffset(peptideList.get(i).massError,
										(searchParams.precursorMassUnits == 0 ? searchParams.precursorMassUpper : searchParams.precursorMassUpper * neutralMass * 1e-06) * 1.1);
								psm.append(Math.abs((peptideList.get(i).massError - 1.0033548f * isotopeOffset) * 1E06
										/ calcMass));
								psm.append("\t");
								psm.append(isotopeOffset);
							}
							// A zero expect value prints -Infinity, because Math.log10(0) returns
							// negative infinity.
							psm.append("\t").append(Math.log10(expect));
							psm.append("\t").append(score);
							// delta_hyperscore is score - secondBestScore. For example, 35.0
							// against an unrelated best of 20.0 gives 15.0.
							psm.append("\t").append(score - secondBestScore);
							psm.append("\t").append(matchCount);
							// The three peak-match columns appear only in the default mode. This
							// matches the third header layout.
							if (!searchParams.nonzeroOffsets && !searchParams.precursorRangeWideFinal) {
								psm.append("\t").append(complementaryIons);
								psm.append("\t").append(ionSeries);
								psm.append("\t").append(weightedPpm);
							}
							psm.append("\t").append(peptideList.get(i).sequence.length());
							psm.append("\t").append(fragmentIndex.index.flankSiteCount(peptideIndex));
							psm.append("\t").append(fragmentIndex.index.internalSiteCount(peptideIndex));
							for (int c = 0; c < 7; c++) {
								psm.append("\t");
								if (peptideList.get(i).charge == c + 1 || (c == 6 && peptideList.get(i).charge > 7)) {
									psm.append("1");
								} else {
									psm.append("0");
								}
							}
							Integer group = groupOf(searchParams, fragmentIndex.index.flankSiteCount(peptideIndex), searchResults.proteinMap, peptideList.get(i).sequence);
							if (group == null) {
								psm.append("\t0\t0\t0\t0");
							} else if (group == 1) {
								psm.append("\t1\t0\t0\t0");
							} else if (group == 2) {
								psm.append("\t0\t1\t0\t0");
							} else if (group == 3) {
								psm.append("\t0\t0\t1\t0");
							} else {
								psm.append("\t0\t0\t0\t1");
							}
							int[] modId = matchModifications(annotatedPep.toString(), effectiveMods, searchParams.addNtermPeptide, searchParams.addCtermPeptide, searchParams.addNtermProtein, searchParams.addCtermProtein, searchParams.addMassByAscii);
							for (int m : modId) {
								psm.append("\t").append(m);
							}
							psm.append("\t").append(peptideList.get(i).firstResidue).append(".").append(annotatedPep).append(".").append(peptideList.get(i).lastResidue);
							psm.append("\t");
							for (ProteinMatch pm : searchResults.proteinMap.get(peptideList.get(i).sequence)) {
								psm.append(pm.proteinName.split("\\s")[0]);
								psm.append("\t");
							}
							lines.add(psm.toString());
							numberPrinted += 1;
							if (numberPrinted >= searchParams.outputReportTopN) {
								break;
							}
						}
					}
					return lines;
				}));
			}

			// accumulate results
			ArrayList<String> allLines = new ArrayList<String>();
			for (Future<ArrayList<String>> future : futures) {
				allLines.addAll(future.get());
			}

			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outPin))) {
				// The header is chosen by the same two flags that chose each row's layout above. A
				// change to one side must be made on the other.
				if (searchParams.precursorRangeWideFinal) {
					writer.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tmass_diff_score\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num\tpeptide_length\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
					for (Map.Entry<String, Float> entry : effectiveMods.entrySet()) {
						writer.write("\t" + entry.getKey());
					}
					writer.write("\tPeptide\tProteins\n");
				} else if (searchParams.nonzeroOffsets && !searchParams.precursorRangeWideFinal) {
					writer.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm\tisotope_errors\tmass_diff_score\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num\tpeptide_length\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
					for (Map.Entry<String, Float> entry : effectiveMods.entrySet()) {
						writer.write("\t" + entry.getKey());
					}
					writer.write("\tPeptide\tProteins\n");
				} else {
					writer.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm\tisotope_errors\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm\tpeptide_length\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
					for (Map.Entry<String, Float> entry : effectiveMods.entrySet()) {
						writer.write("\t" + entry.getKey());
					}
					writer.write("\tPeptide\tProteins\n");
				}
				for (String line : allLines) {
					writer.write(line + "\n");
				}
			}
		} catch (Throwable _ex) {
			throw rethrow(_ex);
		}
	}

	/**
	 * Returns the variable modification which best explains a observed mass difference, if one exists.
	 */
	private static Object[] localizeOpenMod(SearchParams params,
			LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail,
			ArrayList<PeptideMatch> peptideList, int i,
			FragmentIndexBuilder fragmentIndex, int peptideIndex) {
		// Both stay null when nothing is localized. Callers treat a null modMass as no open
		// modification.
		Float modMass = null;
		Integer modPeptIndex = null;
		long encoded = peptideList.get(i).encoded;
		// The detail path is used only when the scorer kept an entry for this hit's encoded key.
		if (matchDetail != null && !matchDetail.isEmpty() && matchDetail.containsKey(encoded)) {
			SpectrumScorer.ScoreEntry scoreEntry = matchDetail.get(encoded);
			boolean[] matched = scoreEntry.matched;
			// Takes the first flagged position that has no search mass, and stops one short of
			// matched's length. modMass is the entry's own modMass, not the recomputed delta.
			for (int m = 0; m < matched.length - 1; m++) {
				if (matched[m] && peptideList.get(i).fragmentMasses[m] == 0) {
					modPeptIndex = m;
					modMass = scoreEntry.modMass;
					break;
				}
			}
			if (modPeptIndex == null) {
				// && binds tighter than ||. The delta qualifies with nonzero mass offsets when |delta|
				// exceeds maxDeltaMass + 0.1, or with a wide precursor window when the delta lies
				// outside the exclude ranges.
				if ((params.nonzeroOffsets && !params.precursorRangeWideFinal) && Math.abs(peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass)) > params.maxDeltaMass + 0.1
						|| params.precursorRangeWideFinal && !params.inDeltaMassExcludeRange(peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass))) {
					if (params.restrictOrRemainder) {
						// With restrictOrRemainder set, only positions flagged in this peptide's
						// flagMatrix row may take the delta, and the first one without a search
						// mass wins.
						boolean[] lookup = fragmentIndex.index.flagMatrix[peptideIndex];
						for (int m = 0; m < lookup.length; m++) {
							if (lookup[m] && peptideList.get(i).fragmentMasses[m] == 0) {
								modPeptIndex = m;
								// The delta is measured against the neutral mass of the list's
								// first hit, not hit i. For example, 1079.97 against a calculated
								// 1000.00 gives 79.97.
								float deltaMassMin = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass);
								// In nonzero-offset mode the closest configured offset replaces
								// the raw delta. In every other mode nearestMassShift returns the
								// delta unchanged.
								modMass = nearestMassShift(params.mdpOffsets, params.isotopeErrors, deltaMassMin, (params.nonzeroOffsets && !params.precursorRangeWideFinal));
								break;
							}
						}
					} else {
						// allow all residues to be localized to match delta mass
						for (int m = 0; m < peptideList.get(i).fragmentMasses.length; m++) {
							if (peptideList.get(i).fragmentMasses[m] == 0) {
								modPeptIndex = m;
								float deltaMassMin = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass);
								modMass = nearestMassShift(params.mdpOffsets, params.isotopeErrors, deltaMassMin, (params.nonzeroOffsets && !params.precursorRangeWideFinal));
								break;
							}
						}
					}
				}
			}
		} else {
			// no modification if absolute ppm within delta mass range
			if ((params.nonzeroOffsets && !params.precursorRangeWideFinal) && Math.abs(peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass)) > params.maxDeltaMass + 0.1
					|| params.precursorRangeWideFinal && !params.inDeltaMassExcludeRange(peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass))) {
				if (params.restrictOrRemainder) {
					boolean[] lookup = fragmentIndex.index.flagMatrix[peptideIndex];
					for (int m = 0; m < lookup.length; m++) {
						if (lookup[m] && peptideList.get(i).fragmentMasses[m] == 0) {
							modPeptIndex = m;
							float deltaMassMin = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass);
							modMass = nearestMassShift(params.mdpOffsets, params.isotopeErrors, deltaMassMin, (params.nonzeroOffsets && !params.precursorRangeWideFinal));
							break;
						}
					}
				} else {
					// allow all residues to be localized to match delta mass
					for (int m = 0; m < peptideList.get(i).fragmentMasses.length; m++) {
						if (peptideList.get(i).fragmentMasses[m] == 0) {
							modPeptIndex = m;
							float deltaMassMin = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + params.hydrogenMass + params.ammoniaMass);
							modMass = nearestMassShift(params.mdpOffsets, params.isotopeErrors, deltaMassMin, (params.nonzeroOffsets && !params.precursorRangeWideFinal));
							break;
						}
					}
				}
			}
		}
		// Returns {modMass, modPeptIndex} as Float and Integer. Both are set or both are null.
		return new Object[] { modMass, modPeptIndex };
	}

	// return the variable mod masses used in a search after removing '[' and ']'
	private static TreeMap<String, Float> filterModMasses(TreeMap<String, Float> variableModMasses) {
		// A TreeMap keeps the keys sorted, so the pin columns have a stable order from run to run.
		TreeMap<String, Float> sieveMassList = new TreeMap<>();
		for (Map.Entry<String, Float> entry : variableModMasses.entrySet()) {
			// get rid of bracket elements
			String modString = BRACKET_PATTERN.matcher(entry.getKey()).replaceAll("");
			if (MOD_CHAR_PATTERN.matcher(modString).find()) {
				sieveMassList.put(modString, entry.getValue());
			}
		}
		return sieveMassList;
	}

	// return the matched mod index in the filtered mod masses list using the clean modification names
	private static int[] matchModifications(String annotatedPep, TreeMap<String, Float> effectiveModMasses, float nTermModMass, float cTermModMass, float proteinNTermModMass, float proteinCTermModMass, float[] addMassByAscii) {
		// Keys and values are taken from the same sorted map, so index i pairs a name with its
		// mass.
		String[] modList = effectiveModMasses.keySet().toArray(new String[0]);
		Float[] modMasses = effectiveModMasses.values().toArray(new Float[0]);
		int[] modId = new int[effectiveModMasses.size()];
		// Each match is a position token and its bracketed mass. For example,
		// "n[42.0106]PEM[15.9949]K" gives ('n', 42.0106) and then ('M', 15.9949).
		Matcher mod_pattern = MOD_PATTERN.matcher(annotatedPep);
		while (mod_pattern.find()) {
			char token = mod_pattern.group(1).charAt(0);
			float massDiff = Float.parseFloat(mod_pattern.group(2));
			if (token == 'n') {
				// n-terminal modifications
				for (int i = 0; i < modMasses.length; i++) {
					// An N-terminal flag is set when the variable mass plus the fixed peptide
					// N-term mass is within 0.01 of the annotated mass. For "[^" keys, the fixed
					// protein N-term mass is added too.
					if (modList[i].contains("n^") && Math.abs(modMasses[i] + nTermModMass - massDiff) < 0.01) {
						modId[i] = 1;
					}
					if (modList[i].contains("[^") && Math.abs(modMasses[i] + nTermModMass + proteinNTermModMass - massDiff) < 0.01) {
						modId[i] = 1;
					}
				}
			} else if (token == 'c') {
				// c-terminal modifications
				for (int i = 0; i < modMasses.length; i++) {
					// This mirrors the N-terminal rule with the C-terminal fixed masses.
					if (modList[i].contains("c^") && Math.abs(modMasses[i] + cTermModMass - massDiff) < 0.01) {
						modId[i] = 1;
					}
					if (modList[i].contains("]^") && Math.abs(modMasses[i] + cTermModMass + proteinCTermModMass - massDiff) < 0.01) {
						modId[i] = 1;
					}
				}
			} else {
				// residue-level modifications
				// check each peptide with this residue
				for (int i = 0; i < modMasses.length; i++) {
					// A residue token flags every key that contains that letter and whose mass
					// plus the residue's fixed mass is within 0.01. For example, M with 15.9949
					// and no fixed mass matches M[15.9949].
					if (modList[i].contains(String.valueOf(token)) && Math.abs(modMasses[i] + addMassByAscii[token] - massDiff) < 0.01) {
						modId[i] = 1;
					}
				}
			}
		}
		// Flags are 0 or 1 only. Several matches of the same key still give 1.
		return modId;
	}

	/**
	 * Compute the KL divergence between a Poisson modelled distribution and the experimental distribution of ion matches
	 * @param charge Precursor charge.
	 * @param lowBoundInc First index used (inclusive).
	 * @param upBoundEx Last index used (exclusive).
	 * @param targetMasses Masses from which the Poisson mean is derived.
	 * @param observeInt Observed intensities.
	 * @return KL divergence
	 */
	public static double klDivergence(byte charge, int lowBoundInc, int upBoundEx, double[] targetMasses, float[] observeInt) {
		// The Poisson mean is targetMasses[lowBoundInc] × charge / 1800. For example, a mass of
		// 900 at charge 2 gives lambda 1.0.
		double lambda = (1.0 / 1800) * targetMasses[lowBoundInc] * charge;
		double base = Math.exp(-lambda);
		double sumModeled = 0.0, sumExp = 0.0, kl = 0.0;
		// Modelled and observed values are stored interleaved: slot 2i is modelled and slot 2i+1
		// is observed.
		double[] weights = new double[(upBoundEx - lowBoundInc) << 1];
		double power = 1.0;
		// power holds lambda^i and FACTORIALS holds i!, so the range may span at most 11
		// positions.
		for (int i = 0; i < upBoundEx - lowBoundInc; ++i, power *= lambda) {
			// The Poisson probability of i. With lambda 1.0 the first three terms are 0.3679,
			// 0.3679 and 0.1839.
			double modeled = base * power / FACTORIALS[i];
			double exp = observeInt[i + lowBoundInc];
			// Any observed value below 1e-5 ends the method at once with 1, before the
			// normalization below.
			if (exp < 1e-5f) return 1;
			weights[2 * i] = modeled;
			weights[2 * i + 1] = exp;
			sumModeled += modeled;
			sumExp += exp;
		}
		// KL distance of observed from modelled distribution
		for (int i = 0; i < upBoundEx - lowBoundInc; ++i) {
			// Both series are scaled to sum to 1, then exp × log10(exp / modeled) is summed.
			// Identical shapes give 0.
			double modeled = weights[2 * i] / sumModeled;
			double exp = weights[2 * i + 1] / sumExp;
			kl += exp * Math.log10(exp / modeled);
		}
		// A NaN result is reported as 1, the same value as the missing-intensity case.
		return Double.isNaN(kl) ? 1 : kl;
	}

	/**
	 * Writes one line per hit: scan number, regression intercept and slope, then the histogram, all
	 * separated by spaces. The buffer holds 1 << 24 chars.
	 */
	static void writeScanIndex(SpectrumScorer[] hits, File scanIndex) {
		// The file is overwritten, and any failure, including checked IO errors, is rethrown
		// unchecked.
		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(scanIndex), 1 << 24))) {
			for (SpectrumScorer hit : hits) {
				// printf formats with the default locale, so the decimal separator of the
				// intercept and slope follows it.
				writer.printf("%d %f %f", hit.scanNum, hit.intercept, hit.slope);
				for (int j = 0; j < hit.histogram.length; ++j) {
					writer.printf(" %d", hit.histogram[j]);
				}
				writer.print('\n');
			}
		} catch (Throwable _ex) {
			throw rethrow(_ex);
		}
	}

	/**
	 * Scores the candidate peptides of each spectral hit and returns a collection
	 * of search results.
	 * @param exec An {@code ExecutorService} which provides a thread pool.
	 * @param hits Spectral hits to be scored.
	 * @param searchParams Parameters controlling search.
	 * @param fragmentIndex The index of fragment ions against which searches are made.
	 * @return The results of the search
	 */
	static  SearchResults searchSpectra(ExecutorService exec, SpectrumScorer[] hits, SearchParams searchParams, FragmentIndexBuilder fragmentIndex) {
		try {
			@SuppressWarnings("unchecked")
			final ArrayList<PeptideMatch>[] peptideHits = new ArrayList[hits.length];
			final List<Future<?>> searchFutures = new ArrayList<>(hits.length);
			for (int j = 0; j < hits.length; ++j) {
				final int k = j;
				// check if data is available to match
				if (hits[k].topScores.size == 0) {
					continue;
				}
				// The upper 32 bits of the top key, divided by 128 with integer division, must
				// reach 1. For example, 300 gives 2 and is searched, while 100 gives 0 and is
				// skipped.
				if ((int) (hits[k].topScores.topKey() >> 32) / 128 < 1.0f) {
					continue;
				}
				searchFutures.add(exec.submit(() -> {
					// compute regression for each spectrum to be searched
					hits[k].fitRegression();
					HashSet<Long> decoyTestSet = new HashSet<>();
					ArrayList<PeptideMatch> matchList = new ArrayList<>();
					// Both queues are drained by removeMin, so the hits' queues are empty
					// afterwards. Decoy keys are remembered so that the same key in the target
					// queue is not added a second time.
					while (hits[k].decoyScores != null && hits[k].decoyScores.size > 0) {
						long decoyScore = hits[k].decoyScores.removeMin();
						matchList.add(new PeptideMatch(hits[k].scanNum, decoyScore, hits[k].selectedMz, hits[k].uncalibratedPrecursorMz, true, searchParams, fragmentIndex, hits[k].matchDetails));
						decoyTestSet.add(decoyScore);
					}
					// retrieve all hits from top score queue for extended search
					while (hits[k].topScores.size > 0) {
						long targetScore = hits[k].topScores.removeMin();
						if (!decoyTestSet.contains(targetScore)) {
							matchList.add(new PeptideMatch(hits[k].scanNum, targetScore, hits[k].selectedMz, hits[k].uncalibratedPrecursorMz, false, searchParams, fragmentIndex, hits[k].matchDetails));
						}
					}
					ArrayList<Float> scoreList = new ArrayList<Float>();
					// perform fine search on location of top hits
					for (PeptideMatch peptide : matchList) {
						// computeMatch fills hyperscore and the other fields before rawScore is
						// derived from them.
						peptide.computeMatch();
						peptide.rawScore = hits[k].expectValue(peptide.hyperscore, (peptide.packedInfo & 0xff_ffff) > 0);
						peptide.score = peptide.rawScore;
						if (peptide.accepted) {
							// correct the zero bin spectra if desired
							if (searchParams.zeroBinAcceptExpect > peptide.rawScore) {
								peptide.score /= 1e20;
							} else {
								peptide.score *= searchParams.zeroBinMultExpect;
							}
						}
					}
					// Repeats are removed only when more than one hit is reported and there is
					// more than one match. After sorting, a match is dropped when an earlier one
					// has the same matchedIons, charge and sequence, baseMass within 1e-4, hyperscore within
					// 1e-6 and every fragmentMasses entry within 1e-4. The earliest copy is kept,
					// and the cost grows with the square of the list length.
					if (searchParams.outputReportTopN > 1 && matchList.size() > 1) {
						// check if similar peptide present, conditionally remove repeats
						boolean matchFound = false;
						ArrayList<PeptideMatch> redundantHits = new ArrayList<>(matchList.size() - 1);
						// Sorting first means the inner loop compares each match only with matches
						// that rank before it.
						Collections.sort(matchList);
						for (int m = 1; m < matchList.size(); m++) {
							PeptideMatch outer = matchList.get(m);
							for (int q = 0; q < m; q++) {
								PeptideMatch inner = matchList.get(q);
								matchFound = false;
								if (outer.matchedIons == inner.matchedIons && outer.charge == inner.charge && Math.abs(outer.baseMass - inner.baseMass) < 1e-4 && Math.abs(outer.hyperscore - inner.hyperscore) < 1e-6 && outer.sequence.contentEquals(inner.sequence)) {
									matchFound = true;
									for (int n = 0; n < outer.fragmentMasses.length; n++) {
										if (Math.abs(outer.fragmentMasses[n] - inner.fragmentMasses[n]) > 1e-4f) {
											matchFound = false;
											break;
										}
									}
								}
								if (matchFound) {
									// One earlier copy is enough to mark it redundant. The earlier
									// copy itself stays in the list.
									redundantHits.add(outer);
									break;
								}
							}
						}
						matchList.removeAll(redundantHits);
					}
					ArrayList<PeptideMatch> peptideList = new ArrayList<>();
					for (PeptideMatch peptide : matchList) {
						// The same filter is used later by selectTopHits, so stored lists hold
						// only hits that could be reported.
						if (!isFilteredHit(peptide, searchParams.outputMaxExpect, searchParams.minMatchedFragments)) {
							peptideList.add(peptide);
							scoreList.add(peptide.hyperscore);
						}
					}
					Collections.sort(scoreList);
					Collections.sort(peptideList);
					// Each task writes only its own slot, and the futures are joined before the
					// array is read.
					peptideHits[k] = peptideList;
				}));
			}
			for (Future<?> f : searchFutures) {
				// get rethrows a task's failure as ExecutionException, which leaves through the
				// catch below.
				f.get();
			}
			TreeMultimap<String, ProteinMatch> proteinMap = null;
			if (searchParams.reportAlternativeProteins) {
				// map sequences to proteins
				// take unique peptides and their protein matches
				Multimap<String, String> distinctPeptides = TreeMultimap.create();
				for (ArrayList<PeptideMatch> list : peptideHits) {
					if (list == null) {
						continue;
					}
					for (PeptideMatch peptide : list) {
						if (peptide.sequence.contains("I")) {
							char[] charArray = peptide.sequence.toCharArray();
							for (int i = 0; i < charArray.length; i++) {
								if (charArray[i] == 'I') {
									charArray[i] = 'L';
								}
							}
							distinctPeptides.put(new String(charArray), peptide.sequence);
						} else {
							distinctPeptides.put(peptide.sequence, peptide.sequence);
						}
					}
				}
				char[] proteinSequence = fragmentIndex.index.fasta.sequences.toCharArray();
				// substitute I with L
				for (int m = 0; m < proteinSequence.length; m++) {
					if (proteinSequence[m] == 'I') {
						proteinSequence[m] = 'L';
					}
				}
				String proteinSequenceNoInOut = new String(proteinSequence);
				String[] targetPeptides = distinctPeptides.keySet().toArray(new String[0]);
				// At most two slices per thread and never more slices than peptides. With no
				// peptides no task is submitted and proteinMap stays empty.
				final int taskCount = Math.min(searchParams.numThreads << 1, targetPeptides.length);
				List<Future<TreeMultimap<String, ProteinMatch>>> matchFutures = new ArrayList<>(taskCount);
				for (int i = 0; i < taskCount; i++) {
					final int taskIndex = i;
					matchFutures.add(exec.submit(() -> {
						int startPeptide = (int) ((long) taskIndex * targetPeptides.length / taskCount);
						int endPeptide = (int) ((long) (taskIndex + 1) * targetPeptides.length / taskCount);
						// Aho-Corasick algorithm
						Trie.TrieBuilder build = Trie.builder();
						for (int k = startPeptide; k < endPeptide; ++k) {
							build.addKeyword(targetPeptides[k]);
						}
						Trie peptideTrie = build.build();
						TreeMultimap<String, ProteinMatch> result = TreeMultimap.create();
						peptideTrie.parseText(proteinSequenceNoInOut, emit -> {
							// endIndex is exclusive, one past the last matched residue.
							int startIndex = emit.getStart(), endIndex = emit.getEnd() + 1;
							boolean validPeptide;
							// check for no enzyme condition or if the preceding or ending residues match the list of enzyme digestion residues and the opposite residue is not on the no cut list.
							if (fragmentIndex.index.config.numEnzymeTermini == 0) {
								validPeptide = true;
							} else {
								char preChar = fragmentIndex.index.fasta.headers.charAt(startIndex - 1), ntermChar = fragmentIndex.index.fasta.headers.charAt(startIndex), ctermChar = fragmentIndex.index.fasta.headers.charAt(endIndex - 1), postChar = fragmentIndex.index.fasta.headers.charAt(endIndex);

								if (ntermChar < 'A') {
									ntermChar += 32;
								}

								// protein termini count as valid cut sites
								if (fragmentIndex.index.config.numEnzymeTermini == 2 ? (preChar == '[' && postChar == '[') : (preChar == '[' || postChar == '[')) {
									validPeptide = true;
								} else {
									boolean leftFlag = preChar == '[', rightFlag = postChar == '[';
									for (SearchParams.EnzymeSpec enzyme : fragmentIndex.index.config.enzymes) {
										if (enzyme != null) {
											// check left side
											if (enzyme.cTerm
													? enzyme.cutSites.indexOf(preChar) >= 0 && enzyme.noCutSites.indexOf(ntermChar) < 0
													: enzyme.cutSites.indexOf(ntermChar) >= 0 && enzyme.noCutSites.indexOf(preChar) < 0) {
												leftFlag = true;
											}
											// check right side
											if (enzyme.cTerm
													? enzyme.cutSites.indexOf(ctermChar) >= 0 && enzyme.noCutSites.indexOf(postChar) < 0
													: enzyme.cutSites.indexOf(postChar) >= 0 && enzyme.noCutSites.indexOf(ctermChar) < 0) {
												rightFlag = true;
											}
										}
									}
									// both termini must be valid
									if (fragmentIndex.index.config.numEnzymeTermini == 2) {
										validPeptide = leftFlag && rightFlag;
									} // only single side valid cut site needs to be found
									else if (fragmentIndex.index.config.numEnzymeTermini == 1) {
										validPeptide = rightFlag || leftFlag;
									} // only single C-terminal valid cut site needs to be found
									else {
										validPeptide = fragmentIndex.index.config.numEnzymeTermini == 3 && rightFlag;
									}
								}
							}
							if (validPeptide) {
								String proteinName = fragmentIndex.index.fasta.proteinAt(startIndex);
								// ProteinMatch object stores number of exact enzyme end cleavage sites (0-2),the preceding residue at startIndex in full protein sequence, and the ending residue at endIndex
								int numEnzCutSites;
								// no cleavage
								if (fragmentIndex.index.config.numEnzymeTermini == 0) {
									numEnzCutSites = 0;
								} else {
									char preChar = fragmentIndex.index.fasta.headers.charAt(startIndex - 1);
									char ntermChar = fragmentIndex.index.fasta.headers.charAt(startIndex);
									char ctermChar = fragmentIndex.index.fasta.headers.charAt(endIndex - 1);
									char postChar = fragmentIndex.index.fasta.headers.charAt(endIndex);

									if (ntermChar < 'A') {
										ntermChar += 32;
									}

									// get enzyme cleavage sites of the first two enzymes
									boolean enz1NCut = false, enz1CCut = false, enz2NCut = false, enz2CCut = false;
									SearchParams.EnzymeSpec enzyme1, enzyme2;
									// Only the first two enzymes are checked here, and the first
									// one must exist.
									if ((enzyme1 = fragmentIndex.index.config.enzymes.get(0)).cTerm) {
										if (enzyme1.cutSites.indexOf(preChar) >= 0 && enzyme1.noCutSites.indexOf(ntermChar) < 0) {
											enz1NCut = true;
										}
									} else if (enzyme1.cutSites.indexOf(ntermChar) >= 0 && enzyme1.noCutSites.indexOf(preChar) < 0) {
										enz1NCut = true;
									}
									if (enzyme1.cTerm) {
										if (enzyme1.cutSites.indexOf(ctermChar) >= 0 && enzyme1.noCutSites.indexOf(postChar) < 0) {
											enz1CCut = true;
										}
									} else if (enzyme1.cutSites.indexOf(postChar) >= 0 && enzyme1.noCutSites.indexOf(ctermChar) < 0) {
										enz1CCut = true;
									}
									if (fragmentIndex.index.config.enzymes.size() > 1 && (enzyme2 = fragmentIndex.index.config.enzymes.get(1)) != null) {
										if (enzyme2.cTerm) {
											if (enzyme2.cutSites.indexOf(preChar) >= 0 && enzyme2.noCutSites.indexOf(ntermChar) < 0) {
												enz2NCut = true;
											}
										} else if (enzyme2.cutSites.indexOf(ntermChar) >= 0 && enzyme2.noCutSites.indexOf(preChar) < 0) {
											enz2NCut = true;
										}
									} else {
										enzyme2 = null;
									}
									if (enzyme2 != null) {
										if (enzyme2.cTerm) {
											if (enzyme2.cutSites.indexOf(ctermChar) >= 0 && enzyme2.noCutSites.indexOf(postChar) < 0) {
												enz2CCut = true;
											}
										} else if (enzyme2.cutSites.indexOf(postChar) >= 0 && enzyme2.noCutSites.indexOf(ctermChar) < 0) {
											enz2CCut = true;
										}
									}
									// The count is 0 to 2: one for a valid or protein-end left
									// side and one for the right side.
									numEnzCutSites = 0;
									if (preChar == '[' || enz1NCut || enz2NCut) {
										++numEnzCutSites;
									}
									// for ends
									if (postChar == '[' || enz1CCut || enz2CCut) {
										++numEnzCutSites;
									}
								}
								fragmentIndex.index.countSites(startIndex, endIndex);
								// A preceding 'm' is reported as 'M'. The residue at endIndex
								// becomes the next residue.
								ProteinMatch match = new ProteinMatch(proteinName, numEnzCutSites, fragmentIndex.index.flankBefore(startIndex) == 'm' ? 'M' : fragmentIndex.index.flankBefore(startIndex), fragmentIndex.index.residueAt(endIndex));
								// The match is filed under every original sequence that shares the
								// I/L key. ProteinMatch compares by name only, so one protein name
								// is kept once per sequence.
								for (String s : distinctPeptides.get(emit.getKeyword())) {
									result.put(s, match);
								}
							}
							return true;
						});
						// When result has fewer keys than the slice has peptides, each slice key
						// missing from result is checked. The first one missing prints its
						// sequence and ends the process with status 1.
						if (result.keySet().size() < endPeptide - startPeptide) {
							// no mapped protein for peptide
							for (int k = startPeptide; k < endPeptide; ++k) {
								if (!result.containsKey(targetPeptides[k])) {
									System.err.println("Could not find the mapped protein for peptide " + targetPeptides[k]);
									System.exit(1);
								}
							}
						}
						return result;
					}));
				}
				// Slices are merged in task order into one sorted multimap.
				proteinMap = TreeMultimap.create();
				for (Future<TreeMultimap<String, ProteinMatch>> f : matchFutures) {
					proteinMap.putAll(f.get());
				}
			}

			// proteinMap is null unless reportAlternativeProteins is set. The labels, Proteins
			// columns and TSV alternatives all read it without a null check.
			return new SearchResults(peptideHits, proteinMap);
		} catch (Throwable _ex) {
			throw rethrow(_ex);
		}
	}

	/**
	 * Writes each hit's score histogram as a tab-delimited line.
	 *
	 * @param hits Spectral hits whose histograms are written.
	 * @param path Path to the histogram file
	 */
	static void writeScoreHistograms(SpectrumScorer[] hits, Path path) {
		// The file is overwritten as US-ASCII with one line per hit, and IO errors are rethrown as
		// UncheckedIOException.
		try (BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.US_ASCII)) {
			for (SpectrumScorer hit : hits) {
				String line = Arrays.stream(hit.histogram)
						.mapToObj(String::valueOf)
						.collect(Collectors.joining("\t")) + '\n';
				bw.write(line);
			}

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	// write header for pepXML output file
	private static void writePepXmlHeader(ResultWriter writer, String spectrumFile, String type, String outputFile, SearchParams searchParams) {
		// The base name is the first element of the split file name, reused for msms_run_summary
		// and search_summary.
		String baseFileName = MSFragger.splitFileName(spectrumFile, true)[0];
		writer.writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.writer.print("<?xml-stylesheet type=\"text/xsl\" href=\"pepXML_std.xsl\"?>\n");
		writer.openTag("msms_pipeline_analysis");
		// The date is local time with no zone, formatted to whole seconds.
		writer.addAttribute("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now()));
		writer.addAttribute("summary_xml", outputFile);
		writer.addAttribute("xmlns", "http://regis-web.systemsbiology.net/pepXML");
		writer.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.addAttribute("xsi:schemaLocation", "http://sashimi.sourceforge.net/schema_revision/pepXML/pepXML_v122.xsd");
		writer.writeTag();
		writer.openTag("msms_run_summary");
		writer.addAttribute("base_name", baseFileName);
		writer.addAttribute("raw_data_type", type);
		writer.addAttribute("raw_data", type);
		// note if calibrated
		if (MSFragger.splitFileName(spectrumFile, true)[1].contentEquals("mzBIN_calibrated")) {
			writer.addAttribute("comment", "This pepXML was from calibrated spectra.");
		}
		writer.writeTag();
		// sample enzyme section
		writer.openTag("sample_enzyme");
		writer.addAttribute("name", searchParams.enzymeName);
		writer.writeTag();
		// first enzyme specificity
		writer.emptyTag("specificity");
		SearchParams.EnzymeSpec enzyme = searchParams.enzymes.get(0);
		writer.addAttribute("cut", enzyme.cutSites);
		writer.addAttribute("no_cut", enzyme.noCutSites);
		writer.addAttribute("sense", enzyme.cTerm ? "C" : "N");
		writer.writeTag();
		if (searchParams.enzymes.size() > 1) {
			enzyme = searchParams.enzymes.get(1);
			// second enzyme specificity
			writer.emptyTag("specificity");
			writer.addAttribute("cut", enzyme.cutSites);
			writer.addAttribute("no_cut", enzyme.noCutSites);
			writer.addAttribute("sense", enzyme.cTerm ? "C" : "N");
			writer.writeTag();
		}
		writer.closeTag("sample_enzyme");
		// closeTag followed by writeTag prints "</sample_enzyme>". Every closing tag below follows
		// this pattern.
		writer.writeTag();
		// searching specific info
		writer.openTag("search_summary");
		writer.addAttribute("base_name", baseFileName);
		writer.addAttribute("search_engine", "X! Tandem");
		writer.addAttribute("search_engine_version", "MSFragger-3.8");
		writer.addAttribute("precursor_mass_type", "monoisotopic");
		writer.addAttribute("fragment_mass_type", "monoisotopic");
		writer.addAttribute("search_id", "1");
		writer.writeTag();
		writer.emptyTag("search_database");
		writer.addAttribute("local_path", searchParams.databaseName);
		writer.addAttribute("type", "AA");
		writer.writeTag();
		writer.emptyTag("enzymatic_search_constraint");
		writer.addAttribute("enzyme", "default");
		// The internal cleavage limit comes from the first enzyme alone. The second constraint
		// below uses the second enzyme's limit.
		writer.addAttribute("max_num_internal_cleavages", "" + searchParams.enzymes.get(0).missedCleavages);
		writer.addAttribute("min_number_termini", "" + searchParams.numEnzymeTermini);
		writer.writeTag();
		if (searchParams.enzymes.size() > 1) {
			writer.emptyTag("enzymatic_search_constraint");
			writer.addAttribute("enzyme", "default2");
			writer.addAttribute("max_num_internal_cleavages", "" + searchParams.enzymes.get(1).missedCleavages);
			writer.addAttribute("min_number_termini", "" + searchParams.numEnzymeTermini);
			writer.writeTag();
		}
		for (int i = 0; i < 26; i++) {
			// Each letter A to Z with a nonzero added mass gets a fixed modification. Its mass is
			// residueMassTable plus the added mass, for example a C with 57.02146 added.
			if (searchParams.addMassByAscii[i + 'A'] != 0) {
				writer.emptyTag("aminoacid_modification");
				writer.addAttribute("aminoacid", "" + (char) (i + 'A'));
				writer.addAttribute("massdiff", String.valueOf(searchParams.addMassByAscii[i + 'A']));
				writer.addAttribute("mass", String.valueOf(searchParams.residueMassTable[i] + searchParams.addMassByAscii[i + 'A']));
				writer.addAttribute("variable", "N");
				writer.writeTag();
			}
		}
		if (searchParams.addNtermPeptide != 0) {
			writer.emptyTag("terminal_modification");
			writer.addAttribute("terminus", "N");
			writer.addAttribute("protein_terminus", "N");
			writer.addAttribute("massdiff", String.valueOf(searchParams.addNtermPeptide));
			// The N-terminal mass adds 1.007825 to the shift. For example, 42.0106 gives
			// 43.018425. The C-terminal entries below add 17.002739 + 1.0072764 instead.
			writer.addAttribute("mass", String.valueOf(searchParams.addNtermPeptide + 1.007825f));
			writer.addAttribute("variable", "N");
			writer.writeTag();
		}
		if (searchParams.addCtermPeptide != 0) {
			writer.emptyTag("terminal_modification");
			writer.addAttribute("terminus", "C");
			writer.addAttribute("protein_terminus", "N");
			writer.addAttribute("massdiff", String.valueOf(searchParams.addCtermPeptide));
			writer.addAttribute("mass", String.valueOf(searchParams.addCtermPeptide + 17.002739f + 1.0072764f));
			writer.addAttribute("variable", "N");
			writer.writeTag();
		}
		if (searchParams.addNtermProtein != 0) {
			writer.emptyTag("terminal_modification");
			writer.addAttribute("terminus", "N");
			writer.addAttribute("protein_terminus", "Y");
			writer.addAttribute("massdiff", String.valueOf(searchParams.addNtermProtein));
			writer.addAttribute("mass", String.valueOf(searchParams.addNtermProtein + 1.007825f));
			writer.addAttribute("variable", "N");
			writer.writeTag();
		}
		if (searchParams.addCtermProtein != 0) {
			writer.emptyTag("terminal_modification");
			writer.addAttribute("terminus", "C");
			writer.addAttribute("protein_terminus", "Y");
			writer.addAttribute("massdiff", String.valueOf(searchParams.addCtermProtein));
			writer.addAttribute("mass", String.valueOf(searchParams.addCtermProtein + 17.002739f + 1.0072764f));
			writer.addAttribute("variable", "N");
			writer.writeTag();
		}
		// modMaskList and variableModMassesArray are paired by index, so mask i goes with mass i.
		for (int i = 0; i < searchParams.modMaskList.size(); i++) {
			byte[] varModMasks = searchParams.modMaskList.get(i);
			float varMod = searchParams.variableModMassesArray[i];
			// Four fixed mask entries are tested for '^'. Each one that is set writes one variable
			// terminal modification, adding the matching fixed terminal mass to the mass.
			if (varModMasks[161] == '^') {
				writer.emptyTag("terminal_modification");
				writer.addAttribute("terminus", "N");
				writer.addAttribute("protein_terminus", "N");
				writer.addAttribute("massdiff", String.valueOf(varMod));
				writer.addAttribute("mass", String.valueOf(varMod + 1.007825f + searchParams.addNtermPeptide));
				writer.addAttribute("variable", "Y");
				writer.writeTag();
			}
			if (varModMasks[225] == '^') {
				writer.emptyTag("terminal_modification");
				writer.addAttribute("terminus", "C");
				writer.addAttribute("protein_terminus", "N");
				writer.addAttribute("massdiff", String.valueOf(varMod));
				writer.addAttribute("mass", String.valueOf(varMod + 17.002739f + 1.0072764f + searchParams.addCtermPeptide));
				writer.addAttribute("variable", "Y");
				writer.writeTag();
			}
			if (varModMasks['!'] == '^') {
				writer.emptyTag("terminal_modification");
				writer.addAttribute("terminus", "N");
				writer.addAttribute("protein_terminus", "Y");
				writer.addAttribute("massdiff", String.valueOf(varMod));
				writer.addAttribute("mass", String.valueOf(varMod + 1.007825f + searchParams.addNtermProtein));
				writer.addAttribute("variable", "Y");
				writer.writeTag();
			}
			if (varModMasks['a'] == '^') {
				writer.emptyTag("terminal_modification");
				writer.addAttribute("terminus", "C");
				writer.addAttribute("protein_terminus", "Y");
				writer.addAttribute("massdiff", String.valueOf(varMod));
				writer.addAttribute("mass", String.valueOf(varMod + 17.002739f + 1.0072764f + searchParams.addCtermProtein));
				writer.addAttribute("variable", "Y");
				writer.writeTag();
			}
			// residues with a mass adjustment or fixed modification
			for (int k = 0; k < 26; k++) {
				if (searchParams.residueMassTable[k] != 0.0f || searchParams.addMassByAscii[k + 'A'] != 0.0f) {
					int neighborsSet = 0;
					// Bit m is set when the mask at k + 'A' + NEIGHBOR_OFFSETS[m] holds this
					// residue's own letter. For example, a hit only at offset 0 gives 0x10.
					for (int m = 0; m < NEIGHBOR_OFFSETS.length; m++) {
						if (varModMasks[k + 'A' + NEIGHBOR_OFFSETS[m]] == k + 'A') {
							neighborsSet |= 1 << m;
						}
					}
					if (neighborsSet > 0) {
						writer.emptyTag("aminoacid_modification");
						writer.addAttribute("aminoacid", "" + (char) (k + 'A'));
						writer.addAttribute("massdiff", String.valueOf(searchParams.variableModMassesArray[i]));
						writer.addAttribute("mass", String.valueOf(searchParams.residueMassTable[k] + searchParams.addMassByAscii[k + 'A'] + searchParams.variableModMassesArray[i]));
						writer.addAttribute("variable", "Y");
						// With bit 0x10 set, no terminus attribute is written. Otherwise bits 0x04
						// and 0x08 give peptide_terminus "n", "c" or "nc", and only without them
						// do bits 0x01 and 0x02 give protein_terminus.
						if ((neighborsSet & 0x10) == 0) {
							if ((neighborsSet & 0x0c) > 0) {
								writer.addAttribute("peptide_terminus",
										((neighborsSet & 0x04) > 0 ? "n" : "")
										+ ((neighborsSet & 0x08) > 0 ? "c" : ""));
							} else {
								writer.addAttribute("protein_terminus",
										((neighborsSet & 0x01) > 0 ? "n" : "")
										+ ((neighborsSet & 0x02) > 0 ? "c" : ""));
							}
						}
						writer.writeTag();
					}
				}
			}
		}
		// Each nonzero part of a "/"-separated offset list becomes a variable modification on all
		// 26 letters. For example, "0/79.9663" writes 26 entries for 79.9663. Every part must
		// parse as a float.
		if (searchParams.massOffsetsText.contains("/")) {
			String[] residueMass = searchParams.massOffsetsText.split("/");
			for (String mass : residueMass) {
				if (Math.abs(Float.parseFloat(mass)) > 1e-4) {
					char[] aa = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
					for (char c : aa) {
						writer.emptyTag("aminoacid_modification");
						writer.addAttribute("aminoacid", String.valueOf(c));
						writer.addAttribute("massdiff", mass);
						writer.addAttribute("mass", String.valueOf(searchParams.residueMassTable[c - 'A'] + searchParams.addMassByAscii[c] + Float.parseFloat(mass)));
						writer.addAttribute("variable", "Y");
						writer.writeTag();
					}
				}
			}
		}
		// From here on each setting is echoed as a name/value parameter element, in a fixed order.
		writer.emptyTag("parameter");
		writer.addAttribute("name", "# MSFragger.build");
		writer.addAttribute("value", "MSFragger-3.8");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "database_name");
		writer.addAttribute("value", searchParams.databaseName);
		writer.writeTag();
		if (searchParams.decoyPrefixValue != null) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", "decoy_prefix");
			writer.addAttribute("value", searchParams.decoyPrefixValue);
			writer.writeTag();
		}
		writer.emptyTag("parameter");
		writer.addAttribute("name", "num_threads");
		writer.addAttribute("value", String.valueOf(searchParams.numThreads));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_mass_lower");
		writer.addAttribute("value", String.valueOf(searchParams.precursorMassLower));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_mass_upper");
		writer.addAttribute("value", String.valueOf(searchParams.precursorMassUpper));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_mass_units");
		writer.addAttribute("value", String.valueOf(searchParams.precursorMassUnits));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_true_tolerance");
		writer.addAttribute("value", String.valueOf(searchParams.precursorTrueTolerance));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "data_type");
		writer.addAttribute("value", String.valueOf(searchParams.dataType));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_true_units");
		writer.addAttribute("value", String.valueOf(searchParams.precursorTrueUnits));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "fragment_mass_tolerance");
		writer.addAttribute("value", String.valueOf(searchParams.fragmentMassTolerance));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "fragment_mass_units");
		writer.addAttribute("value", String.valueOf(searchParams.fragmentMassUnits));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "calibrate_mass");
		writer.addAttribute("value", String.valueOf(searchParams.calibrateMass));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "use_all_mods_in_first_search");
		writer.addAttribute("value", searchParams.useAllModsInFirstSearch ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "write_calibrated_mzml");
		writer.addAttribute("value", searchParams.writeCalibratedMgf ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "write_uncalibrated_mgf");
		writer.addAttribute("value", searchParams.writeUncalibratedMgf ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "write_mzbin_all");
		writer.addAttribute("value", searchParams.writeMzbinAll ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "isotope_error");
		writer.addAttribute("value", searchParams.isotopeErrorText);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "mass_offsets");
		writer.addAttribute("value", searchParams.massOffsetsText);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "labile_search_mode");
		writer.addAttribute("value", String.valueOf(searchParams.labileSearchMode));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "restrict_deltamass_to");
		writer.addAttribute("value", searchParams.restrictDeltaMassTo);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_mass_mode");
		writer.addAttribute("value", String.valueOf(searchParams.precursorMassModeSetting));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "intensity_transform");
		writer.addAttribute("value", String.valueOf(searchParams.intensityTransform));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "activation_types");
		writer.addAttribute("value", searchParams.activationTypesText);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "group_variable");
		writer.addAttribute("value", "" + searchParams.groupVariable);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "require_precursor");
		writer.addAttribute("value", searchParams.requirePrecursor ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "reuse_dia_fragment_peaks");
		writer.addAttribute("value", searchParams.reuseDiaFragmentPeaks ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "remove_precursor_peak");
		writer.addAttribute("value", String.valueOf(searchParams.remove_precursor_peak));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "remove_precursor_range");
		// The stored range text is written only when dataType is 0. Other data types write
		// "isolation window".
		writer.addAttribute("value", searchParams.dataType == 0 ? searchParams.removePrecursorRangeText : "isolation window");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "localize_delta_mass");
		writer.addAttribute("value", searchParams.localizeDeltaMass ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "delta_mass_exclude_ranges");
		writer.addAttribute("value", searchParams.deltaMassExcludeRanges);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "fragment_ion_series");
		writer.addAttribute("value", searchParams.fragmentIonSeries);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "ion_series_definitions");
		writer.addAttribute("value", searchParams.ionSeriesDefinitions);
		writer.writeTag();
		if (searchParams.yIonsEnabled) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", "Y_type_masses");
			writer.addAttribute("value", searchParams.yTypeMassesText);
			writer.writeTag();
		}
		if (searchParams.remainderEnabled) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", "remainder_fragment_masses");
			writer.addAttribute("value", searchParams.remainderFragmentMassesText);
			writer.writeTag();
		}
		if (searchParams.labileSearchMode != SearchParams.LabileSearchMode.OFF) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", "diagnostic_intensity_filter");
			writer.addAttribute("value", String.valueOf(searchParams.diagnosticIntensityFilter));
			writer.writeTag();
		}
		if (searchParams.diagnosticIntensityFilter > 0.0) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", "diagnostic_fragments");
			writer.addAttribute("value", searchParams.diagnosticFragmentsText);
			writer.writeTag();
		}

		// The second enzyme is reported only when exactly two enzymes are configured.
		final SearchParams.EnzymeSpec sec = searchParams.enzymes.size() == 2 ? searchParams.enzymes.get(1) : null;

		writer.emptyTag("parameter");
		writer.addAttribute("name", "search_enzyme_name");
		writer.addAttribute("value", searchParams.enzymeName);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "min_sequence_matches");
		writer.addAttribute("value", String.valueOf(searchParams.minSequenceMatches));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "check_spectral_files");
		writer.addAttribute("value", searchParams.checkSpectralFiles ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "search_enzyme_cut_1");
		writer.addAttribute("value", searchParams.enzymes.get(0).cutSites);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "search_enzyme_nocut_1");
		writer.addAttribute("value", searchParams.enzymes.get(0).noCutSites);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "num_enzyme_termini");
		writer.addAttribute("value", String.valueOf(searchParams.numEnzymeTermini));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "allowed_missed_cleavage_1");
		writer.addAttribute("value", String.valueOf(searchParams.enzymes.get(0).missedCleavages));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "search_enzyme_sense_1");
		writer.addAttribute("value", searchParams.enzymes.get(0).cTerm ? "C" : "N");
		writer.writeTag();
		if (sec != null) {
			// second enzyme specifications
			writer.emptyTag("parameter");
			writer.addAttribute("name", "search_enzyme_cut_2");
			writer.addAttribute("value", sec.cutSites);
			writer.writeTag();
			writer.emptyTag("parameter");
			writer.addAttribute("name", "search_enzyme_nocut_2");
			writer.addAttribute("value", sec.noCutSites);
			writer.writeTag();
			writer.emptyTag("parameter");
			writer.addAttribute("name", "allowed_missed_cleavage_2");
			writer.addAttribute("value", String.valueOf(sec.missedCleavages));
			writer.writeTag();
			writer.emptyTag("parameter");
			writer.addAttribute("name", "search_enzyme_sense_2");
			writer.addAttribute("value", sec.cTerm ? "C" : "N");
			writer.writeTag();
		}
		writer.emptyTag("parameter");
		writer.addAttribute("name", "clip_nTerm_M");
		writer.addAttribute("value", searchParams.clipNTermMet ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "allow_multiple_variable_mods_on_residue");
		writer.addAttribute("value", searchParams.allowMultipleVariableModsOnResidue ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "max_variable_mods_per_peptide");
		writer.addAttribute("value", String.valueOf(searchParams.maxVariableModsPerPeptide));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "max_variable_mods_combinations");
		// Written as variableModCombinations minus one.
		writer.addAttribute("value", String.valueOf(searchParams.variableModCombinations - 1));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "mass_diff_to_variable_mod");
		writer.addAttribute("value", String.valueOf(searchParams.massDiffToVariableMod));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "output_format");
		writer.addAttribute("value", searchParams.outputFormat);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "output_report_topN");
		writer.addAttribute("value", String.valueOf(searchParams.outputReportTopN));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "output_max_expect");
		writer.addAttribute("value", String.valueOf(searchParams.outputMaxExpect));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "report_alternative_proteins");
		writer.addAttribute("value", searchParams.reportAlternativeProteins ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "override_charge");
		writer.addAttribute("value", searchParams.overrideCharge ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "precursor_charge");
		writer.addAttribute("value", "" + searchParams.minCharge + " " + searchParams.maxCharge);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "digest_min_length");
		writer.addAttribute("value", String.valueOf(searchParams.digestMinLength));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "digest_max_length");
		writer.addAttribute("value", String.valueOf(searchParams.digestMaxLength));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "digest_mass_range");
		writer.addAttribute("value", searchParams.digestMassLower + " " + searchParams.digestMassUpper);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "max_fragment_charge");
		writer.addAttribute("value", String.valueOf(searchParams.maxFragmentCharge));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "deisotope");
		writer.addAttribute("value", String.valueOf(searchParams.deisotope));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "deneutralloss");
		writer.addAttribute("value", searchParams.deneutralloss ? "1" : "0");
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "track_zero_topN");
		writer.addAttribute("value", String.valueOf(searchParams.trackZeroTopN));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "zero_bin_accept_expect");
		writer.addAttribute("value", String.valueOf(searchParams.zeroBinAcceptExpect));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "zero_bin_mult_expect");
		writer.addAttribute("value", String.valueOf(searchParams.zeroBinMultExpect));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "add_topN_complementary");
		writer.addAttribute("value", String.valueOf(searchParams.addTopNComplementary));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "minimum_peaks");
		writer.addAttribute("value", String.valueOf(searchParams.minimumPeaks));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "use_topN_peaks");
		writer.addAttribute("value", String.valueOf(searchParams.useTopNPeaks));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "min_fragments_modelling");
		writer.addAttribute("value", String.valueOf(searchParams.minFragmentsModelling));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "min_matched_fragments");
		writer.addAttribute("value", String.valueOf(searchParams.minMatchedFragments));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "minimum_ratio");
		writer.addAttribute("value", String.valueOf(searchParams.minimumRatio));
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "clear_mz_range");
		writer.addAttribute("value", "" + searchParams.clearMzLower + " " + searchParams.clearMzUpper);
		writer.writeTag();
		writer.emptyTag("parameter");
		writer.addAttribute("name", "excluded_scan_list_file");
		writer.addAttribute("value", searchParams.excludedScanListFile);
		writer.writeTag();
		for (Map.Entry<String, String> entry : searchParams.variableMods.entrySet()) {
			// Only entries whose key starts with "variable_mod_" are echoed. Other entries in the
			// map are skipped.
			if (entry.getKey().startsWith("variable_mod_")) {
				writer.emptyTag("parameter");
				writer.addAttribute("name", entry.getKey());
				writer.addAttribute("value", entry.getValue());
				writer.writeTag();
			}
		}

		for (Map.Entry<String, String> e : searchParams.addMassEntries.entrySet()) {
			writer.emptyTag("parameter");
			writer.addAttribute("name", e.getKey());
			writer.addAttribute("value", e.getValue());
			writer.writeTag();
		}
		// Ends search_summary. msms_run_summary and msms_pipeline_analysis stay open for the
		// spectrum queries and are closed by the writers.
		writer.closeTag("search_summary");
		writer.writeTag();
	}

	/**
	 * "&" must be replaced first. Otherwise the "&" of entities made by the later replacements
	 * would be escaped again, so "<" would end up as "&amp;lt;". Line breaks become spaces so an
	 * attribute value stays on one line.
	 */
	private static String escapeXml(String content) {
		// Each pattern is a single literal character and no replacement contains '$' or a
		// backslash, so replaceAll acts as a plain text replacement here.
		return content.replaceAll("&", "&amp;").replaceAll(">", "&gt;")
				.replaceAll("<", "&lt;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&apos;").replaceAll("\n", " ")
				.replaceAll("\r", " ");
	}

	/**
	 * Prepares a FASTA description for protein_descr: it flattens line breaks and '|', cuts at a
	 * char code 1, drops a leading '>', and shortens the values of four PEFF keys.
	 */
	private static String cleanDescription(String description) {
		// replace newlines and '|' with spaces first
		description = description.replaceAll("\n", " ").replaceAll("\\|", " ");
		int pos = description.indexOf(1);
		if (pos >= 0) {
			description = description.substring(0, pos);
		}
        if (description.startsWith(">")) {
            description = description.substring(1);
        }
        // shorten PEFF key values up to the next key, or up to the end if the key is the last one
        pos = description.indexOf("\\ModResPsi=");
        // Only the first occurrence of each key is shortened. Its value runs up to the next
        // backslash or the end. For example, "\ModRes=(1|...)\Length=5" becomes "\ModRes=[Mods
        // Found] \Length=5".
        if (pos >= 0) {
            int posEnd = description.indexOf("\\", pos + "\\ModResPsi=".length());
            if (posEnd < 0) {
                posEnd = description.length();
            }
            description = new StringBuilder(description).replace(pos + "\\ModResPsi=".length(), posEnd, "[PSI Mods Found] ").toString();
        }
        pos = description.indexOf("\\ModRes=");
        if (pos >= 0) {
            int posEnd = description.indexOf("\\", pos + "\\ModRes=".length());
            if (posEnd < 0) {
                posEnd = description.length();
            }
            description = new StringBuilder(description).replace(pos + "\\ModRes=".length(), posEnd, "[Mods Found] ").toString();
        }
        pos = description.indexOf("\\VariantSimple=");
        if (pos >= 0) {
            int posEnd = description.indexOf("\\", pos + "\\VariantSimple=".length());
            if (posEnd < 0) {
                posEnd = description.length();
            }
            description = new StringBuilder(description).replace(pos + "\\VariantSimple=".length(), posEnd, "[PEFF Variants Found] ").toString();
        }
        pos = description.indexOf("\\VariantComplex=");
        if (pos >= 0) {
            int posEnd = description.indexOf("\\", pos + "\\VariantComplex=".length());
            if (posEnd < 0) {
                posEnd = description.length();
            }
            description = new StringBuilder(description).replace(pos + "\\VariantComplex=".length(), posEnd, "[PEFF Variants Found] ").toString();
        }
        return description;
	}

	/**
	 * Writes pepXML file from spectral search
	 * @param search The results of a search of an individual spectrum.
	 * @param output Output file to be saved.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 */
	static void writePepXml(SpectrumFileProcessor search, File output, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex) {
		// A 16M-char buffer. try-with-resources flushes and closes it even when a write fails.
		try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(output), 1 << 24))) {
			ResultWriter resultWriter = new ResultWriter(writer);
			// The header must come first: it opens msms_run_summary, which the end of this method
			// closes.
			writePepXmlHeader(resultWriter, search.input.file.getAbsolutePath(), search.input.type, output.getAbsolutePath(), searchParams);

			SpectrumScorer[] hits = search.results;
			// grab peptide hits
			for (int spectrumIndex = 0; spectrumIndex < search.scanCount; spectrumIndex++) {
				ArrayList<PeptideMatch> peptideList;
				if ((peptideList = searchResults.peptideHits[spectrumIndex]) == null || peptideList.size() == 0) {
					continue;
				}
				// sort peptides by hyperscore
				Collections.sort(peptideList);
				// spectrum_query attributes describe the spectrum, but the neutral mass, charge
				// and uncalibrated mass come from the first hit after sorting.
				resultWriter.openTag("spectrum_query");
				resultWriter.addAttribute("spectrum", hits[spectrumIndex].spectrumId);
				// The retention time is written in seconds and the scan number as start and end
				// scan. A zero compensation_voltage and a non-positive ion_mobility are omitted.
				resultWriter.addAttribute("retention_time_sec", String.valueOf(hits[spectrumIndex].retentionTime * 60.0));
				resultWriter.addAttribute("start_scan", String.valueOf(hits[spectrumIndex].scanNum));
				resultWriter.addAttribute("end_scan", String.valueOf(hits[spectrumIndex].scanNum));
				boolean hasIonMob = MSFragger.searchFlag;
				if (hits[spectrumIndex].precursorIonMobility > 0) {
					resultWriter.addAttribute("ion_mobility", String.valueOf(hits[spectrumIndex].precursorIonMobility));
				}
				if (peptideList.get(0).altNeutralMass > 0.0f) {
					resultWriter.addAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(peptideList.get(0).altNeutralMass));
				}
				resultWriter.addAttribute("spectrumNativeID", hits[spectrumIndex].nativeId);
				if (hits[spectrumIndex].compensationVoltage != 0) {
					resultWriter.addAttribute("compensation_voltage", "" + hits[spectrumIndex].compensationVoltage);
				}
				resultWriter.addAttribute("precursor_neutral_mass", "" + peptideList.get(0).neutralMass);
				resultWriter.addAttribute("assumed_charge", "" + peptideList.get(0).charge);
				// index is the 1-based position of the spectrum in search.results.
				resultWriter.addAttribute("index", "" + (spectrumIndex + 1));
				resultWriter.writeTag();
				resultWriter.openTag("search_result");
				resultWriter.writeTag();
				LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail = hits[spectrumIndex].matchDetails;
				// sort peptides by hyperscore
				ArrayList<Integer> topHitIndices = selectTopHits(
						peptideList, searchParams.outputReportTopN,
						searchParams.outputMaxExpect, searchParams.minMatchedFragments);
				int numberPrinted = 0;
				for (int k = 0; k < topHitIndices.size(); k++) {
					int i = topHitIndices.get(k);
					long encoded = peptideList.get(i).encoded;
					int peptideIndex = peptideList.get(i).index, matchedIons = peptideList.get(i).matchedIons;
					float score = peptideList.get(i).hyperscore;
					resultWriter.openTag("search_hit");
					// hit_rank counts printed hits from 1, unlike the TSV rank, which uses the
					// list position.
					resultWriter.addAttribute("hit_rank", "" + (numberPrinted + 1));
					resultWriter.addAttribute("peptide", peptideList.get(i).sequence);
					resultWriter.addAttribute("peptide_prev_aa", "" + peptideList.get(i).firstResidue);
					resultWriter.addAttribute("peptide_next_aa", "" + peptideList.get(i).lastResidue);
					// The first token of the header is the protein id and the rest is the
					// description. Both are escaped before they go into attributes.
					String[] proteinParts = splitProteinHeader(fragmentIndex.index.fasta.proteinAt(peptideList.get(i).peptideStart));
					resultWriter.addAttribute("protein", escapeXml(proteinParts[0]));
					resultWriter.addAttribute("protein_descr", escapeXml(cleanDescription(proteinParts[1])));
					// add all alternative proteins
					List<ProteinMatch> altProteins = searchParams.reportAlternativeProteins ? searchResults.proteinMap.get(peptideList.get(i).sequence).stream()
							.filter(pm -> !pm.proteinName.equals(fragmentIndex.index.fasta.proteinAt(peptideList.get(i).peptideStart)))
							.sorted()
							.collect(Collectors.toList())
							: new ArrayList<ProteinMatch>(0);
					// num_tot_proteins counts the primary protein plus the alternatives. It is 1
					// when alternatives are not reported.
					resultWriter.addAttribute("num_tot_proteins", String.valueOf(1 + altProteins.size()));
					resultWriter.addAttribute("num_matched_ions", "" + matchedIons);
					byte ionTypeCount = (byte) searchParams.ionTypes.size();
					resultWriter.addAttribute("tot_num_ions", String.valueOf((peptideList.get(i).sequence.length() - 1) * ionTypeCount * Math.min(searchParams.maxFragmentCharge, Math.max(1, peptideList.get(i).charge - 1))));
					Float modMass = null;
					Integer modPeptIndex = null;
					if (searchParams.massDiffToVariableMod > 0) {
						Object[] info = localizeOpenMod(searchParams, matchDetail, peptideList, i, fragmentIndex, peptideIndex);
						modMass = (Float) info[0];
						modPeptIndex = (Integer) info[1];
					}
					// Mode 1 adds modMass to the calculated mass and removes it from massdiff.
					// Mode 2 adds it to the calculated mass only. For example, calc 1000, modMass
					// 16 and neutral 1016 give massdiff 0 in mode 1 and 16 in mode 2. Both need
					// dataType 0.
					if (searchParams.massDiffToVariableMod == 1 && searchParams.dataType == 0 && modMass != null) {
						resultWriter.addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass.floatValue()));
						double massDifference = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass.floatValue());
						resultWriter.addAttribute("massdiff", "" + massDifference);
					} else if (searchParams.massDiffToVariableMod == 2 && searchParams.dataType == 0 && modMass != null) {
						resultWriter.addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass.floatValue()));
						double massDifference = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass);
						resultWriter.addAttribute("massdiff", "" + massDifference);
					} else {
						resultWriter.addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass));
						double massDifference = peptideList.get(0).neutralMass - (peptideList.get(i).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass);
						resultWriter.addAttribute("massdiff", "" + massDifference);
					}
					resultWriter.addAttribute("num_tol_term", "" + fragmentIndex.index.flankSiteCount(peptideIndex));
					resultWriter.addAttribute("num_missed_cleavages", "" + fragmentIndex.index.internalSiteCount(peptideIndex));
					// The group attribute is omitted when groupOf returns null.
					Integer group = groupOf(searchParams, fragmentIndex.index.flankSiteCount(peptideIndex), searchResults.proteinMap, peptideList.get(i).sequence);
					if (group != null) {
						resultWriter.addAttribute("group", "" + group);
					}
					resultWriter.addAttribute("is_rejected", "0");
					resultWriter.writeTag();
					// print the additional alternative proteins (primary protein not printed)
					for (ProteinMatch altProtein : altProteins) {
						resultWriter.emptyTag("alternative_protein");
						String[] parts = splitProteinHeader(altProtein.proteinName);
						resultWriter.addAttribute("protein", escapeXml(parts[0]));
						resultWriter.addAttribute("protein_descr", escapeXml(cleanDescription(parts[1])));
						resultWriter.addAttribute("num_tol_term", "" + altProtein.numTolTerm);
						resultWriter.addAttribute("peptide_prev_aa", "" + altProtein.prevAa);
						resultWriter.addAttribute("peptide_next_aa", "" + altProtein.nextAa);
						resultWriter.writeTag();
					}
					// modification_info is written only when a terminal shift, an open
					// modification or any nonzero search mass is present.
					boolean hasModifications = peptideList.get(i).nTermShift != 0.0f || peptideList.get(i).cTermShift != 0.0f;
					if (!hasModifications && (searchParams.massDiffToVariableMod > 0 && modMass != null)) {
						hasModifications = true;
					}
					if (!hasModifications) {
						for (int j = 0; j < peptideList.get(i).fragmentMasses.length; j++) {
							if (peptideList.get(i).fragmentMasses[j] != 0) {
								hasModifications = true;
								break;
							}
						}
					}
					if (hasModifications) {
						StringBuilder modifiedPeptideBuilder = new StringBuilder();
						if (peptideList.get(i).nTermShift != 0.0f) {
							// Terminal masses in modified_peptide are rounded to integers. For
							// example, 42.0106 + 1.007825 gives n[43].
							modifiedPeptideBuilder.append(String.format("n[%d]", Math.round(peptideList.get(i).nTermShift + 1.007825f)));
						}
						for (int j = 0; j < peptideList.get(i).fragmentMasses.length; j++) {
							// A difference from the fixed added mass marks a variable
							// modification. A residue carrying only its fixed mass, such as C with
							// 57.02146, is written as a plain letter unless the open modification
							// sits there.
							float modDifference = peptideList.get(i).fragmentMasses[j] - searchParams.addMassByAscii[peptideList.get(i).sequence.charAt(j)];
							if (Math.abs(modDifference) > 0.0001f && (modMass != null && modPeptIndex.intValue() == j)){
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(i).sequence
										.charAt(j),
										Math.round(modMass + peptideList.get(i).fragmentMasses[j] + searchParams.residueMassTable[peptideList.get(i).sequence
												.charAt(j)
												- 'A'])));
							} else if (Math.abs(modDifference) > 0.0001f) {
								/*
								 * modDifference > 0.0001 means peptideList.get(i).fragmentMasses[j] is a variable modification mass
								 */
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(i).sequence.charAt(j),
										Math.round(peptideList.get(i).fragmentMasses[j]+searchParams.residueMassTable[peptideList.get(i).sequence.charAt(j)
														- 'A'])));
							} else if (modMass != null && modPeptIndex.intValue() == j) {
								// For an open modification on a residue with no variable mass, the
								// value is modMass plus the fixed mass plus the residue mass,
								// rounded.
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(i).sequence.charAt(j),
										Math.round(modMass + searchParams.addMassByAscii[peptideList.get(i).sequence.charAt(j)] + searchParams.residueMassTable[peptideList.get(i).sequence.charAt(j) - 'A'])));
							} else {
								modifiedPeptideBuilder.append(peptideList.get(i).sequence.charAt(j));
							}
						}
						if (peptideList.get(i).cTermShift != 0.0f) {
							modifiedPeptideBuilder.append(String.format("c[%d]", Math.round(peptideList.get(i).cTermShift + 17.002739f + 1.0072764f)));
						}
						resultWriter.openTag("modification_info");
						if (peptideList.get(i).nTermShift != 0.0f) {
							resultWriter.addAttribute("mod_nterm_mass", String.valueOf(peptideList.get(i).nTermShift + 1.007825f));
						}
						if (peptideList.get(i).cTermShift != 0.0f) {
							resultWriter.addAttribute("mod_cterm_mass", String.valueOf(peptideList.get(i).cTermShift + 17.002739f + 1.0072764f));
						}
						resultWriter.addAttribute("modified_peptide", modifiedPeptideBuilder.toString());
						resultWriter.writeTag();
						// Each nonzero search mass gives a mod_aminoacid_mass element. The open
						// modification gives a separate element with source "open search", so one
						// position can get two elements.
						for (int m = 0; m < peptideList.get(i).fragmentMasses.length; m++) {
							if (peptideList.get(i).fragmentMasses[m] != 0) {
								resultWriter.emptyTag("mod_aminoacid_mass");
								resultWriter.addAttribute("position", String.valueOf(m + 1));
								resultWriter.addAttribute("mass", String.valueOf(peptideList.get(i).fragmentMasses[m] + searchParams.residueMassTable[peptideList.get(i).sequence.charAt(m) - 'A']));
								resultWriter.writeTag();
							}
							if (modMass != null && modPeptIndex.intValue() == m) {
								resultWriter.emptyTag("mod_aminoacid_mass");
								resultWriter.addAttribute("position", String.valueOf(m + 1));
								resultWriter.addAttribute("mass", String.valueOf(modMass.floatValue() + searchParams.addMassByAscii[peptideList.get(i).sequence.charAt(m)] + searchParams.residueMassTable[peptideList.get(i).sequence.charAt(m) - 'A']));
								resultWriter.addAttribute("source", "open search");
								resultWriter.writeTag();
							}
						}
						resultWriter.closeTag("modification_info");
						resultWriter.writeTag();
					}
					resultWriter.emptyTag("search_score");
					resultWriter.addAttribute("name", "hyperscore");
					resultWriter.addAttribute("value", "" + score);
					resultWriter.writeTag();
					resultWriter.emptyTag("search_score");
					resultWriter.addAttribute("name", "nextscore");
					// nextscore is the score of the next reported hit, or zero for the last one
					float nextScore = 0.0f;
					if (k + 1 < topHitIndices.size()) {
						nextScore = peptideList.get(topHitIndices.get(k+1)).hyperscore;
					}
					resultWriter.addAttribute("value", "" + nextScore);
					resultWriter.writeTag();
					resultWriter.emptyTag("search_score");
					resultWriter.addAttribute("name", "expect");
					// The expect value is written in %e form, matching the TSV column.
					resultWriter.addAttribute("value", String.format("%e", search.results[spectrumIndex].expectValue(score, (peptideList.get(i).packedInfo & 0xff_ffff) > 0)));
					resultWriter.writeTag();
					if (matchDetail != null && !matchDetail.isEmpty() && matchDetail.containsKey(encoded)) {
						SpectrumScorer.ScoreEntry matchEntry = matchDetail.get(encoded);
						boolean[] matched = matchEntry.matched;
						float noDeltaMass = matchEntry.scoreWithoutDeltaMass, bestWithDeltaMass = matchEntry.bestScoreWithDeltaMass,
								secondBestWithDeltaMass = matchEntry.secondBestScoreWithDeltaMass,
								modDelta = matchEntry.modMass;
						List<Integer> indexList = new ArrayList<Integer>(matched.length);
						// Positions are 1-based, joined with "_", and the last entry of matched is
						// left out. For example, flags at 0 and 2 give "1_3".
						for (int j = 0; j < matched.length - 1; j++) {
							if (matched[j]) {
								indexList.add(j + 1);
							}
						}
						resultWriter.emptyTag("ptm_result");
						resultWriter.addAttribute("ptm_mass", String.valueOf(modDelta));
						String peptide = peptideList.get(i).sequence;
						StringBuilder matchedPeptide = new StringBuilder();
						for (int k1 = 0; k1 < peptide.length(); k1++) {
							char temp = peptide.charAt(k1);
							matchedPeptide.append(matched[k1] ? Character.toLowerCase(temp) : temp);
						}
						resultWriter.addAttribute("localization_peptide", matchedPeptide.toString());
						resultWriter.addAttribute("localization", indexList.stream().map(Object::toString).collect(Collectors.joining("_")));
						resultWriter.addAttribute("score_without_ptm", String.valueOf(noDeltaMass));
						resultWriter.addAttribute("best_score_with_ptm", String.valueOf(bestWithDeltaMass));
						resultWriter.addAttribute("second_best_score_with_ptm", String.valueOf(secondBestWithDeltaMass));
						resultWriter.writeTag();
					}
					resultWriter.closeTag("search_hit");
					resultWriter.writeTag();
					numberPrinted += 1;
					// Stops after outputReportTopN printed hits, before the extra index used for
					// nextscore.
					if (numberPrinted >= searchParams.outputReportTopN) {
						break;
					}
				}
				// Tags are closed in reverse order of opening so the XML nests correctly.
				resultWriter.closeTag("search_result");
				resultWriter.writeTag();
				resultWriter.closeTag("spectrum_query");
				resultWriter.writeTag();
			}
			resultWriter.closeTag("msms_run_summary");
			resultWriter.writeTag();
			resultWriter.closeTag("msms_pipeline_analysis");
			resultWriter.writeTag();
		} catch (Throwable _ex) {
			throw rethrow(_ex);
		}
	}

	/**
	 * Writes ranked pepXML files from spectral search
	 * @param search The results of a search of an individual spectrum.
	 * @param originalName Base name to use for new file.
	 * @param topR Number of PSMs to report per spectrum.
	 * @param searchResults The results of a spectral search.
	 * @param searchParams Parameters controlling the search.
	 * @param fragmentIndex The fragment index used for searches.
	 */
	static void writePepXmlRanks(SpectrumFileProcessor search, String originalName, int topR, SearchResults searchResults, SearchParams searchParams, FragmentIndexBuilder fragmentIndex) {
		// Declared outside the try so the finally block can close any files already opened when a
		// later step fails.
		PrintWriter[] writers = new PrintWriter[topR];
		try {
			ResultWriter[] resultWriters = new ResultWriter[topR];
			for (int k = 0; k < topR; k++) {
				// Files are named originalName_rank1.pepXML up to originalName_rank{topR}.pepXML.
				String name = originalName + "_rank" + (k+1) + ".pepXML";
				writers[k] = new PrintWriter(new BufferedWriter(new FileWriter(name), 1 << 24));
				resultWriters[k] = new ResultWriter(writers[k]);
				writePepXmlHeader(resultWriters[k], search.input.file.getAbsolutePath(), search.input.type, name, searchParams);
			}
			SpectrumScorer[] hits = search.results;
			// grab hits
			for (int i = 0; i < search.scanCount; i++) {
				ArrayList<PeptideMatch> peptideList;
				if ((peptideList = searchResults.peptideHits[i]) == null || peptideList.size() == 0) {
					continue;
				}
				// sort peptides by hyperscore
				ArrayList<Integer> topHitIndices = selectTopHits(
						peptideList, searchParams.outputReportTopN,
						searchParams.outputMaxExpect, searchParams.minMatchedFragments);
				// k counts this spectrum's reported hits. The k-th hit goes to file k as its own
				// spectrum_query with hit_rank 1. For example, hits A, B and C go to the rank1,
				// rank2 and rank3 files.
				int k = 0;
				for (int index = 0; index < topHitIndices.size(); index++) {
					int j = topHitIndices.get(index);
					resultWriters[k].openTag("spectrum_query");
					resultWriters[k].addAttribute("spectrum", hits[i].spectrumId);
					resultWriters[k].addAttribute("retention_time_sec", String.valueOf(hits[i].retentionTime * 60.0));
					resultWriters[k].addAttribute("start_scan", String.valueOf(hits[i].scanNum));
					resultWriters[k].addAttribute("end_scan", String.valueOf(hits[i].scanNum));
					boolean hasIonMob = MSFragger.searchFlag;
					if (hits[i].precursorIonMobility > 0) {
						resultWriters[k].addAttribute("ion_mobility", String.valueOf(hits[i].precursorIonMobility));
					}
					// Unlike writePepXml, the uncalibrated mass, neutral mass and charge come from
					// hit j itself.
					if (peptideList.get(j).altNeutralMass > 0.0f) {
						resultWriters[k].addAttribute("uncalibrated_precursor_neutral_mass", String.valueOf(peptideList.get(j).altNeutralMass));
					}
					resultWriters[k].addAttribute("spectrumNativeID", hits[i].nativeId);
					if (hits[i].compensationVoltage != 0) {
						resultWriters[k].addAttribute("compensation_voltage", "" + hits[i].compensationVoltage);
					}
					resultWriters[k].addAttribute("precursor_neutral_mass", "" + peptideList.get(j).neutralMass);
					resultWriters[k].addAttribute("assumed_charge", "" + peptideList.get(j).charge);
					resultWriters[k].addAttribute("index", "" + (i + 1));
					resultWriters[k].writeTag();
					resultWriters[k].openTag("search_result");
					resultWriters[k].writeTag();
					LongObjectHashMap<SpectrumScorer.ScoreEntry> matchDetail = hits[i].matchDetails;
					long encoded = peptideList.get(j).encoded;
					int peptideIndex = peptideList.get(j).index, matchedIons = peptideList.get(j).matchedIons;
					float score = peptideList.get(j).hyperscore;
					resultWriters[k].openTag("search_hit");
					resultWriters[k].addAttribute("hit_rank", "" + 1);
					resultWriters[k].addAttribute("peptide", peptideList.get(j).sequence);
					resultWriters[k].addAttribute("peptide_prev_aa", "" + peptideList.get(j).firstResidue);
					resultWriters[k].addAttribute("peptide_next_aa", "" + peptideList.get(j).lastResidue);
					String[] proteinColumns = splitProteinHeader(fragmentIndex.index.fasta.proteinAt(peptideList.get(j).peptideStart));
					resultWriters[k].addAttribute("protein", escapeXml(proteinColumns[0]));
					resultWriters[k].addAttribute("protein_descr", escapeXml(cleanDescription(proteinColumns[1])));
					// add all alternative proteins
					List<ProteinMatch> altProteins = searchParams.reportAlternativeProteins ? searchResults.proteinMap.get(peptideList.get(j).sequence).stream()
							.filter(pm -> !pm.proteinName.equals(fragmentIndex.index.fasta.proteinAt(peptideList.get(j).peptideStart)))
							.sorted()
							.collect(Collectors.toList())
							: new ArrayList<ProteinMatch>(0);
					resultWriters[k].addAttribute("num_tot_proteins", String.valueOf(1 + altProteins.size()));
					resultWriters[k].addAttribute("num_matched_ions", "" + matchedIons);
					byte ionTypeCount = (byte) searchParams.ionTypes.size();
					resultWriters[k].addAttribute("tot_num_ions", String.valueOf((peptideList.get(j).sequence.length() - 1) * ionTypeCount * Math.min(searchParams.maxFragmentCharge, Math.max(1, peptideList.get(j).charge - 1))));
					Float modMass = null;
					Integer modPeptIndex = null;
					if (searchParams.massDiffToVariableMod > 0) {
						Object[] info = localizeOpenMod(searchParams, matchDetail, peptideList, j, fragmentIndex, peptideIndex);
						modMass = (Float) info[0];
						modPeptIndex = (Integer) info[1];
					}
					if (searchParams.massDiffToVariableMod == 1 && searchParams.dataType == 0 && modMass != null) {
						resultWriters[k].addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass.floatValue()));
						// massdiff is computed from hit j's own neutral mass, not the first hit's.
						double massDifference = peptideList.get(j).neutralMass - (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass);
						resultWriters[k].addAttribute("massdiff", "" + massDifference);
					} else if (searchParams.massDiffToVariableMod == 2 && searchParams.dataType == 0 && modMass != null) {
						resultWriters[k].addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass + modMass.floatValue()));
						double massDifference = peptideList.get(j).neutralMass - (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass);
						resultWriters[k].addAttribute("massdiff", "" + massDifference);
					} else {
						resultWriters[k].addAttribute("calc_neutral_pep_mass", "" + (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass));
						double massDifference = peptideList.get(j).neutralMass - (peptideList.get(j).baseMass + searchParams.hydrogenMass + searchParams.ammoniaMass);
						resultWriters[k].addAttribute("massdiff", "" + massDifference);
					}
					resultWriters[k].addAttribute("num_tol_term", "" + fragmentIndex.index.flankSiteCount(peptideIndex));
					resultWriters[k].addAttribute("num_missed_cleavages", "" + fragmentIndex.index.internalSiteCount(peptideIndex));
					Integer group = groupOf(searchParams, fragmentIndex.index.flankSiteCount(peptideIndex), searchResults.proteinMap, peptideList.get(j).sequence);
					if (group != null) {
						resultWriters[k].addAttribute("group", "" + group);
					}
					resultWriters[k].addAttribute("is_rejected", "0");
					resultWriters[k].writeTag();
					// print the additional alternative proteins (primary protein not printed)
					for (ProteinMatch altProtein : altProteins) {
						resultWriters[k].emptyTag("alternative_protein");
						String[] parts = splitProteinHeader(altProtein.proteinName);
						resultWriters[k].addAttribute("protein", escapeXml(parts[0]));
						resultWriters[k].addAttribute("protein_descr", escapeXml(cleanDescription(parts[1])));
						resultWriters[k].addAttribute("num_tol_term", "" + altProtein.numTolTerm);
						resultWriters[k].addAttribute("peptide_prev_aa", "" + altProtein.prevAa);
						resultWriters[k].addAttribute("peptide_next_aa", "" + altProtein.nextAa);
						resultWriters[k].writeTag();
					}
					boolean hasModifications = peptideList.get(j).nTermShift != 0.0f || peptideList.get(j).cTermShift != 0.0f;
					if (!hasModifications && (searchParams.massDiffToVariableMod > 0 && modMass != null)) {
						hasModifications = true;
					}
					if (!hasModifications) {
						for (int m = 0; m < peptideList.get(j).fragmentMasses.length; m++) {
							if (peptideList.get(j).fragmentMasses[m] != 0) {
								hasModifications = true;
								break;
							}
						}
					}
					if (hasModifications) {
						StringBuilder modifiedPeptideBuilder = new StringBuilder();
						if (peptideList.get(j).nTermShift != 0.0f) {
							modifiedPeptideBuilder.append(String.format("n[%d]", Math.round(peptideList.get(j).nTermShift + 1.007825f)));
						}
						for (int m = 0; m < peptideList.get(j).fragmentMasses.length; m++) {
							float modDifference = peptideList.get(j).fragmentMasses[m] - searchParams.addMassByAscii[peptideList.get(j).sequence.charAt(m)];
							if (Math.abs(modDifference) > 0.0001f && (modMass != null && modPeptIndex.intValue() == m)) {
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(j).sequence
										.charAt(m),
										Math.round(modMass + peptideList.get(j).fragmentMasses[m] + searchParams.residueMassTable[peptideList.get(j).sequence
												.charAt(m)
												- 'A'])));
							} else if (Math.abs(modDifference) > 0.0001f) {
								/*
								 * modDifference > 0.0001 means peptideList.get(j).fragmentMasses[m] is a variable modification mass
								 */
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(j).sequence.charAt(m),
										Math.round(peptideList.get(j).fragmentMasses[m]+searchParams.residueMassTable[peptideList.get(j).sequence.charAt(m)
																										   - 'A'])));
							} else if (modMass != null && modPeptIndex.intValue() == m) {
								modifiedPeptideBuilder.append(String.format("%c[%d]", peptideList.get(j).sequence.charAt(m),
										Math.round(modMass + searchParams.addMassByAscii[peptideList.get(j).sequence.charAt(m)] + searchParams.residueMassTable[peptideList.get(j).sequence.charAt(m) - 'A'])));
							} else {
								modifiedPeptideBuilder.append(peptideList.get(j).sequence.charAt(m));
							}
						}
						if (peptideList.get(j).cTermShift != 0.0f) {
							modifiedPeptideBuilder.append(String.format("c[%d]", Math.round(peptideList.get(j).cTermShift + 17.002739f + 1.0072764f)));
						}
						resultWriters[k].openTag("modification_info");
						if (peptideList.get(j).nTermShift != 0.0f) {
							resultWriters[k].addAttribute("mod_nterm_mass", "" + (peptideList.get(j).nTermShift + 1.007825f));
						}
						if (peptideList.get(j).cTermShift != 0.0f) {
							resultWriters[k].addAttribute("mod_cterm_mass", "" + (peptideList.get(j).cTermShift + 17.002739f + 1.0072764f));
						}
						resultWriters[k].addAttribute("modified_peptide", modifiedPeptideBuilder.toString());
						resultWriters[k].writeTag();
						for (int m = 0; m < peptideList.get(j).fragmentMasses.length; m++) {
							if (peptideList.get(j).fragmentMasses[m] != 0) {
								resultWriters[k].emptyTag("mod_aminoacid_mass");
								resultWriters[k].addAttribute("position", "" + (m + 1));
								resultWriters[k].addAttribute("mass", "" + (peptideList.get(j).fragmentMasses[m] + searchParams.residueMassTable[peptideList.get(j).sequence.charAt(m) - 'A']));
								resultWriters[k].writeTag();
							}
							if (modMass != null && modPeptIndex.intValue() == m) {
								resultWriters[k].emptyTag("mod_aminoacid_mass");
								resultWriters[k].addAttribute("position", "" + (m + 1));
								resultWriters[k].addAttribute("mass", "" + (modMass.floatValue() + searchParams.addMassByAscii[peptideList.get(j).sequence.charAt(m)] + searchParams.residueMassTable[peptideList.get(j).sequence.charAt(m) - 'A']));
								resultWriters[k].addAttribute("source", "open search");
								resultWriters[k].writeTag();
							}
						}
						resultWriters[k].closeTag("modification_info");
						resultWriters[k].writeTag();
					}
					resultWriters[k].emptyTag("search_score");
					resultWriters[k].addAttribute("name", "hyperscore");
					resultWriters[k].addAttribute("value", "" + score);
					resultWriters[k].writeTag();
					resultWriters[k].emptyTag("search_score");
					resultWriters[k].addAttribute("name", "nextscore");
					// nextscore is the score of the hit at position 16, or of the last hit if there are fewer
					float nextScore = peptideList.get(Math.min(16, peptideList.size() - 1)).hyperscore;
					resultWriters[k].addAttribute("value", "" + nextScore);
					resultWriters[k].writeTag();
					resultWriters[k].emptyTag("search_score");
					resultWriters[k].addAttribute("name", "expect");
					resultWriters[k].addAttribute("value", String.format("%e", search.results[i]
							.expectValue(score, (peptideList.get(j).packedInfo & 0xff_ffff) > 0)));
					resultWriters[k].writeTag();
					if (matchDetail != null && !matchDetail.isEmpty() && matchDetail.containsKey(encoded)) {
						SpectrumScorer.ScoreEntry matchEntry = matchDetail.get(encoded);
						boolean[] matchedIndices = matchEntry.matched;
						float noDeltaMass = matchEntry.scoreWithoutDeltaMass, bestWithDeltaMass = matchEntry.bestScoreWithDeltaMass,
								secondBestWithDeltaMass = matchEntry.secondBestScoreWithDeltaMass,
								modDelta = matchEntry.modMass;
						List<Integer> indexList = new ArrayList<Integer>(matchedIndices.length);
						for (int m = 0; m < matchedIndices.length - 1; m++) {
							if (matchedIndices[m]) {
								indexList.add(m + 1);
							}
						}
						resultWriters[k].emptyTag("ptm_result");
						resultWriters[k].addAttribute("ptm_mass", String.valueOf(modDelta));
						String peptide = peptideList.get(j).sequence;
						StringBuilder matchedPeptide = new StringBuilder();
						for (int k1 = 0; k1 < peptide.length(); k1++) {
							char temp = peptide.charAt(k1);
							matchedPeptide.append(matchedIndices[k1] ? Character.toLowerCase(temp) : temp);
						}
						resultWriters[k].addAttribute("localization_peptide", matchedPeptide.toString());
						resultWriters[k].addAttribute("localization", indexList.stream().map(Object::toString).collect(Collectors.joining("_")));
						resultWriters[k].addAttribute("score_without_ptm", String.valueOf(noDeltaMass));
						resultWriters[k].addAttribute("best_score_with_ptm", String.valueOf(bestWithDeltaMass));
						resultWriters[k].addAttribute("second_best_score_with_ptm", String.valueOf(secondBestWithDeltaMass));
						resultWriters[k].writeTag();
					}
					resultWriters[k].closeTag("search_hit");
					resultWriters[k].writeTag();
					resultWriters[k].closeTag("search_result");
					resultWriters[k].writeTag();
					resultWriters[k].closeTag("spectrum_query");
					resultWriters[k].writeTag();
					// resultWriters has topR entries, so k must stay below topR as well as below
					// outputReportTopN.
					if (++k >= searchParams.outputReportTopN) {
						break;
					}
				}
			}
			// Each file gets its closing tags before its writer is closed. Closing a PrintWriter a
			// second time in finally has no effect.
			for (int k = 0; k < topR; k++) {
				resultWriters[k].closeTag("msms_run_summary");
				resultWriters[k].writeTag();
				resultWriters[k].closeTag("msms_pipeline_analysis");
				resultWriters[k].writeTag();
				writers[k].close();
			}
		} catch (Throwable _ex) {
			// Checked exceptions are rethrown unwrapped after the finally block has closed the
			// files.
			throw rethrow(_ex);
		} finally {
			// On a failure, the rank files opened so far are closed too.
			for (PrintWriter writer : writers) {
				if (writer != null) writer.close();
			}
		}
	}

	// split protein header into first term as protein id and the rest as protein description
	private static String[] splitProteinHeader(String proteinHeader) {
		// Splits on single whitespace characters. For example, "P1 Some protein OS=X" gives {"P1",
		// "Some protein OS=X"}, and a one-token header gives {header, ""}.
		String[] parts = WHITESPACE.split(proteinHeader.trim());
		if (parts.length < 2) {
			return new String[] { proteinHeader.trim(), "" };
		} else {
			StringBuilder proteinDescription = new StringBuilder();
			for (int i = 1; i < parts.length; i++) {
				proteinDescription.append(parts[i].trim()).append(" ");
			}
			return new String[] { parts[0].trim(), proteinDescription.toString().trim() };
		}
	}

	/**
	 * Return the mass offset that, together with an isotope error, lies closest to the mass error; in other modes the mass error itself
	 */
	private static float nearestMassShift(float[] massOffsets, float[] isotopeErrors, float massError, boolean absPpmMode) {
		// select the offset with the smallest distance to the mass error
		if (absPpmMode) {
			// Each offset is paired with each isotope error, and the offset with the smallest
			// |massError - offset - isotope| is returned, without the isotope. For example,
			// offsets {0, 79.9663}, isotope errors {0, 1.0034} and error 80.97 return 79.9663.
			// Empty arrays return 0.
			float deltaMassMin = Float.MAX_VALUE;
			float deltaMass = 0.0f;
			for (float offset : massOffsets) {
				for (float isotopeOffset : isotopeErrors) {
					if (Math.abs(massError - offset - isotopeOffset) < deltaMassMin) {
						deltaMassMin = Math.abs(massError - offset - isotopeOffset);
						deltaMass = offset;
					}
				}
			}
			return deltaMass;
		} else return massError;
	}

	// nearest isotope offset between -6 and 6, or 0 if it is not within delta
	private static int nearestIsotopeOffset(double shift, double delta) {
		// The candidates are i × 1.0033548 for i from -6 to 6. For example, a shift of 2.010 with
		// delta 0.02 is 0.0033 from i = 2 and returns 2. Ties keep the lower i, and a distance of
		// delta or more returns 0.
		double ne = Float.MAX_VALUE;
		int output = 0;
		for (int i = -6; i < 7; i++) {
			double k = Math.abs(shift - i * 1.0033548f);
			if (k < ne) {
				ne = k;
				output = i;
			}
		}
		return (ne < delta) ? output : 0;
	}

	/**
	 * Starts an opening tag with a new empty attribute map. addAttribute and writeTag must follow.
	 */
	private void openTag(String tagName) {
		this.tagMode = 0;
		this.attributes = new HashMap<>();
		this.tagName = tagName;
	}

	/**
	 * Starts a self-closing tag. writeTag prints it with a trailing "/".
	 */
	private void emptyTag(String tagName) {
		this.tagMode = 2;
		this.attributes = new HashMap<>();
		this.tagName = tagName;
	}

	/**
	 * Starts a closing tag. Attributes added before writeTag would still be printed, so callers
	 * add none.
	 */
	private void closeTag(String tagName) {
		this.tagMode = 1;
		this.attributes = new HashMap<>();
		this.tagName = tagName;
	}

	private void addAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	/**
	 * Values are printed as given inside double quotes, so callers escape them first where needed,
	 * as the protein fields do with escapeXml. Every tag ends with a newline.
	 */
	private void writeTag() {
		this.writer.print("<");
		if (this.tagMode == 1) {
			this.writer.print("/");
		}
		this.writer.print(this.tagName);
		for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
			this.writer.printf(" %s=\"%s\"", entry.getKey(), entry.getValue());
		}
		if (this.tagMode == 2) {
			this.writer.print("/");
		}
		this.writer.print(">\n");
	}

	private static ArrayList<Integer> selectTopHits(
			ArrayList<PeptideMatch> peptideList, int topKeep, double maxExpect, int minMatchedFragments) {
		// Sorts the caller's list in place, so the shared hit list keeps this order and the
		// returned indices refer to it.
		Collections.sort(peptideList);

		ArrayList<Integer> topHitIndices = new ArrayList<>(topKeep + 1);
		for (int i = 0; i < peptideList.size(); ++i) {
			PeptideMatch pm = peptideList.get(i);
			if (isFilteredHit(pm, maxExpect, minMatchedFragments)) {
				continue;
			}
			topHitIndices.add(i);
			// Collection stops after topKeep + 1 indices. For example, topKeep 1 gives at most
			// two, and the second only feeds nextscore.
			if (topHitIndices.size() > topKeep) {
				break;
			}
		}
		return topHitIndices;
	}

	/**
	 * A hit is dropped when rawScore exceeds maxExpect, when matchedIons is below minMatchedFragments,
	 * or when hyperscore is zero or negative. The same test is used during scoring, for secondBestScore and
	 * when choosing reported hits, so changing it changes all of them together.
	 */
	private static boolean isFilteredHit(PeptideMatch pm, double maxExpect, int minMatchedFragments) {
		// A NaN rawScore is not greater than maxExpect, so that test alone never drops such a hit.
		if (pm.rawScore > maxExpect || pm.matchedIons < minMatchedFragments || pm.hyperscore <= 0.0f) {
			return true;
		}
		return false;
	}

	private static Integer groupOf(SearchParams searchParams, String flankSiteCount,
			TreeMultimap<String, ProteinMatch> proteinMap, String sequence) {
		// groupVariable 0 gives null, and so does 2 when no protein map exists. Values other than
		// 0, 1 and 2 also give null at the end.
		if (searchParams.groupVariable == 0 || (searchParams.groupVariable == 2 && proteinMap == null)) {
			return null;
		} else if (searchParams.groupVariable == 1) {
			// number of enzymatic termini plus one
			return Integer.parseInt(flankSiteCount) + 1;
		} else if (searchParams.groupVariable == 2) {
			// protein existence level
			int proteinExistenceLevel = Integer.MAX_VALUE;
			Collection<ProteinMatch> proteinMatches = proteinMap.get(sequence);
			for (ProteinMatch proteinMatch : proteinMatches) {
				// For example, a name containing " PE=1 SV=2" gives 1. The smallest level over all
				// mapped proteins wins.
				Matcher matcher = PROTEIN_EXISTENCE_PATTERN.matcher(proteinMatch.proteinName);
				// take the minimum found protein existence level
				if (matcher.find()) {
					int existenceLevel = Integer.parseInt(matcher.group(1));
					if (existenceLevel < proteinExistenceLevel) {
						proteinExistenceLevel = existenceLevel;
					}
				}
			}
			// Integer.MAX_VALUE is returned when no mapped protein has a PE tag, and the pin
			// writers put that in group_other.
			return proteinExistenceLevel;
		}
		return null;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to an inferred type parameter is erased, so the original exception is thrown
		// unchanged. Declaring a RuntimeException return lets callers write "throw rethrow(e)" so
		// the compiler sees the path end.
		throw (T) thrown;
	}

	/**
	 * Holds the search output: per-spectrum hit lists indexed like the spectra, with null for
	 * skipped spectra, and the sequence-to-protein map, which is null unless alternative proteins
	 * were requested.
	 */
	final static class SearchResults {
		final ArrayList<PeptideMatch>[] peptideHits;
		final TreeMultimap<String, ProteinMatch> proteinMap;

		SearchResults(
				ArrayList<PeptideMatch>[] peptideHits,
				TreeMultimap<String, ProteinMatch> proteinMap) {
			this.peptideHits = peptideHits;
			this.proteinMap = proteinMap;
		}
	}

	/**
	 * Equality and order use proteinName only, so TreeMultimap keeps one match per name under a
	 * sequence, and the first one stored keeps its termini count and flanking residues.
	 */
	final static class ProteinMatch implements Comparable<ProteinMatch>{
		public ProteinMatch(String proteinName, int numTolTerm, char prevRes, char nextRes) {
			this.proteinName = proteinName;
			this.numTolTerm = numTolTerm;
			this.prevAa = prevRes;
			this.nextAa = nextRes;
		}

		@Override
		public final boolean equals(Object obj) {
			if(obj instanceof ProteinMatch){
				return proteinName.contentEquals(((ProteinMatch) obj).proteinName);
			} else{
				return false;
			}
		}

		@Override
		public final int compareTo(ProteinMatch another){
			// Compares by name, consistent with equals, which is what the sorted collections here
			// rely on.
			return proteinName.compareTo((another).proteinName);
		}

		final String proteinName;
		/**
		 * The count of enzyme-valid ends, from 0 to 2. It is always 0 when numEnzymeTermini is 0.
		 */
		final int numTolTerm;
		final char prevAa, nextAa;
	}
}

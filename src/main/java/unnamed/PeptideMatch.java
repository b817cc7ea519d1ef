/*
 * Represents one candidate peptide for a scan, unpacked from a long key whose bit fields hold a
 * scaled score, a matched ion count, a charge and a peptide index. The constructor decodes that
 * key and converts both m/z values to neutral masses. computeMatch must run next: it reads the
 * peptide from the index, rebuilds its modification sites, moves terminal masses out of the
 * fragment masses, and sets massError and accepted. Optional ScoreEntry details are looked up by
 * the same key, and compareTo sorts matches through the shared ORDER comparator.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public final class PeptideMatch implements Comparable {
	/**
	 * Ascending score, then higher hyperscore first, then accepted before not accepted, then smaller
	 * absolute mass error, then one with match details before one without, then lower modification
	 * combination number.
	 */
	private static final Comparator<PeptideMatch> ORDER = Comparator
		.comparingDouble((PeptideMatch t1) -> t1.score)
		.thenComparing(t1 -> t1.hyperscore, Comparator.reverseOrder())
		.thenComparing(Function.identity(), (t1, t2) -> {
			if (t1.accepted && !t2.accepted) {
				return -1;
			}
			if (!t1.accepted && t2.accepted) {
				return 1;
			}
			// Before computeMatch, massError and packedInfo are both 0, so two new matches tie
			// here unless only one has details.
			if (Math.abs(t1.massError) == Math.abs(t2.massError)) {
				if (t1.matchInfo != null && t2.matchInfo == null) {
					return -1;
				}
				if (t1.matchInfo == null && t2.matchInfo != null) {
					return 1;
				}
				// The low 24 bits are the modification combination number, so 0, for which no
				// variable modification is placed, sorts before any modified form.
				return Integer.compare(t1.packedInfo & 0xffffff, t2.packedInfo & 0xffffff);
			} else {
				return Double.compare(Math.abs(t1.massError), Math.abs(t2.massError));
			}

		});
	public final int scan;
	public long encoded;
	public final int index;
	public float hyperscore;
	public int matchedIons;
	public final byte charge;
	public float neutralMass;
	public float altNeutralMass;
	public boolean accepted;
	public double rawScore;
	public double score;
	public float nTermShift;
	public float cTermShift;
	public float[] fragmentMasses;
	public int peptideStart;
	public float baseMass;
	char firstResidue;
	char lastResidue;
	public String sequence;
	public double massError;
	public int packedInfo;
	private final SearchParams config;
	private final FragmentIndexBuilder context;
	private final SpectrumScorer.ScoreEntry matchInfo;
	public double isotopeKl = 1.0;
	public double isotopeKlMinus1 = 1.0;
	public double isotopeKlMinus2 = 1.0;
	public double precursorPpm;
	public float precursorIntensity;
	public double precursorRt;
	public double precursorRtStart;
	public double precursorRtEnd;
	public int isotopeCount;
	public int complementaryIons;
	public int ionSeries;
	public double fragmentPpm;
	public double fragmentRtDeviation;
	public double precursorRtDeviation;
	public Set<Integer> excludedPeaks = null;
	public PeptideMatch(int scan, long encoded, float mz, float altMz, boolean accepted, SearchParams config, FragmentIndexBuilder context, LongObjectHashMap<SpectrumScorer.ScoreEntry> matchMap) {
		this.scan = scan;
		this.accepted = accepted;
		this.encoded = encoded;
		// The cast keeps the low 32 bits. For example, a key with index 500, charge 2, 10 matched
		// ions and stored score 12345 decodes to 500, 2, 10 and 12.345.
		this.index = (int) encoded;
		this.matchedIons = (int) (encoded >> 38) & 127;
		// Brings the stored score back to its scale: a stored 12345 gives hyperscore 12.345.
		this.hyperscore = (float) ((encoded >> 45) * 0.001);
		this.charge = (byte) (encoded >> 32 & 0x3fL);
		// With m/z 500.5 at charge 2 this gives (500.5 - 1.0072764) * 2 = 998.98545.
		this.neutralMass = (mz - 1.0072764F) * this.charge;
		this.altNeutralMass = (altMz - 1.0072764F) * this.charge;
		this.config = config;
		this.context = context;
		// This stays null when no map is passed or the key has no stored entry. At equal mass
		// error, ORDER then ranks this match after one that has details.
		this.matchInfo = matchMap == null ? null : matchMap.get(encoded);
	}
	/**
	 * Overwrites every derived field, including accepted. If packedInfo names a combination the
	 * peptide cannot carry, it prints an error and exits the process with status 1.
	 */
	public final void computeMatch() {
		// re-create shifted peptide mass sequence here...
		baseMass = context.index.masses[index];
		massError = neutralMass - (baseMass + config.hydrogenMass + config.ammoniaMass);

		peptideStart = context.index.starts[index];
		packedInfo = context.index.lengths[index];
		sequence = context.index.fasta.sequences.substring(peptideStart, peptideStart + (byte) (packedInfo >>> 24));
		firstResidue = context.index.flankBefore(peptideStart);
		lastResidue = context.index.residueAt(peptideStart + (byte) (packedInfo >>> 24));
		// The returned masses include the terminal additions; the steps after the modification
		// decode take those out into nTermShift and cTermShift.
		fragmentMasses = context.index.scorer.computeFragmentMasses(peptideStart,
				(byte) (packedInfo >>> 24), context.index.data, packedInfo & 0xffffff);

		// decode the variable modification combination into per-residue modification flags
		final byte length = (byte) (packedInfo >>> 24);
		final int modCombination = packedInfo & 0xffffff;
		// sitePositions is a flat table in which row mod starts at length * mod and lists the
		// positions that modification can occupy; siteCounts holds the length of each row.
		final boolean[] occupied = new boolean[length];
		final short[] variableModFlags = new short[length];
		final int[] siteCounts = new int[context.index.scorer.params.modMaskList.size()];
		final int[] comboCounts = new int[context.index.scorer.params.modMaskList.size()];
		final int[] comboIndices = new int[context.index.scorer.params.modMaskList.size()];
		final int[] sitePositions = new int[length * context.index.scorer.params.modMaskList.size()];
		if (modCombination != 0) {
			// collect the positions that each variable modification can occupy
			for (int pos = 0; pos < length; pos++) {
				byte residue = context.index.data[peptideStart + pos];
				boolean lowered = false;
				boolean raised = false;
				// Bytes below 'A' are raised by 32 and bytes above 'Z' are lowered by 32. The mask
				// is then read at both the adjusted byte and the original byte.
				if (residue < 65) {
					lowered = true;
					residue += 32;
				} else if (residue > 90) {
					raised = true;
					residue -= 32;
				}
				for (int mod = 0; mod < context.index.scorer.params.modMaskList.size(); mod++) {
					boolean canCarry = context.index.scorer.params.modMaskList.get(mod)[residue] != 0;
					if (lowered) {
						canCarry |= context.index.scorer.params.modMaskList.get(mod)[residue - 32] != 0;
					}
					if (raised) {
						canCarry |= context.index.scorer.params.modMaskList.get(mod)[residue + 32] != 0;
					}
					// The first position also reads entry residue + 96 and the last position reads
					// entry residue + 160, so each mask carries entries above index 127.
					if (pos == 0) {
						canCarry |= context.index.scorer.params.modMaskList.get(mod)[residue - 32 + 128] != 0;
					}
					if (pos == length - 1) {
						canCarry |= context.index.scorer.params.modMaskList.get(mod)[residue + 32 + 128] != 0;
					}
					if (canCarry) {
						sitePositions[length * mod + siteCounts[mod]++] = pos;
					}
				}
			}
			// The combination count is the product of each modification's count for its number of
			// sites; counts 3 and 4 give 12. A negative count, or a product above 16777214, sets
			// it to -1 and ends the loop.
			int totalCombos = 1;
			for (int mod = 0; mod < context.index.scorer.params.modMaskList.size() && totalCombos > 0; mod++) {
				comboCounts[mod] = context.index.scorer.combinationCounts[mod][siteCounts[mod]];
				if (comboCounts[mod] < 0) {
					totalCombos = -1;
				} else {
					totalCombos *= comboCounts[mod];
				}
				if (totalCombos > 16777214) {
					totalCombos = -1;
				}
			}
			// A nonzero combination number needs more than one combination to exist, so this
			// branch stops the process.
			if (totalCombos <= 1) {
				System.err.println("Error! Requesting modified version of unmodifiable peptide");
				System.exit(1);
			} else {
				int remaining = modCombination;
				boolean legal = true;
				Arrays.fill(occupied, false);
				// split the combination number into one combination index per modification
				for (int mod = 0; mod < context.index.scorer.params.modMaskList.size(); mod++) {
					comboIndices[mod] = remaining % comboCounts[mod];
					remaining /= comboCounts[mod];
				}
				int modTotal = 0;
				for (int mod = 0; mod < context.index.scorer.params.modMaskList.size() && legal; mod++) {
					// low 3 bits: number of sites, then one byte per site index
					long combo = context.index.scorer.combinationTables[mod].get(siteCounts[mod])[comboIndices[mod]];
					int sitesUsed = (int) (combo % 8L);
					// Going over maxVariableModsPerPeptide, or reusing a position without
					// allowMultipleVariableModsOnResidue, makes the combination illegal and ends
					// the process below.
					if ((modTotal += sitesUsed) > context.index.scorer.params.maxVariableModsPerPeptide) {
						legal = false;
					}
					long siteBits = combo / 8L;
					for (int k = 0; k < sitesUsed && legal; k++) {
						int site = (int) (siteBits % 256L);
						int position = sitePositions[mod * length + site];
						if (occupied[position] && !context.index.scorer.params.allowMultipleVariableModsOnResidue) {
							legal = false;
						}
						occupied[position] = true;
						variableModFlags[position] |= 1 << mod;
						siteBits /= 256L;
					}
				}
				if (!legal) {
					System.err.println("Error! Requesting illegal modified peptide due to conflict");
					System.exit(1);
				}
			}
		}

		// The peptide-level additions always apply. The protein-level additions apply only beside
		// a '-' or 'm' N-side flank, or a '-' C-side flank. Each is subtracted from the end
		// fragment mass and added to its shift.
		nTermShift = config.addNtermPeptide;
		if (firstResidue == '-' || firstResidue == 'm') {
			nTermShift += config.addNtermProtein;
		}
		fragmentMasses[0] -= nTermShift;
		cTermShift = config.addCtermPeptide;
		if (lastResidue == '-') {
			cTermShift += config.addCtermProtein;
		}
		fragmentMasses[fragmentMasses.length - 1] -= cTermShift;
		// For each variable modification on the first position, flag bit 4 always moves its mass
		// into nTermShift, and bit 1 does so only beside a '-' or 'm' flank. Bits 8 and 2 do the
		// same at the last position, with bit 2 applying only beside '-'.
		for (int i = 0; i < config.variableModTermFlags.length; i++) {
			if ((variableModFlags[0] & (1 << i)) > 0) {
				if ((config.variableModTermFlags[i] & 4) > 0) {
					fragmentMasses[0] -= config.variableModMassesArray[i];
					nTermShift += config.variableModMassesArray[i];
				}
				if ((config.variableModTermFlags[i] & 1) > 0 && (firstResidue == '-'
						|| firstResidue == 'm')) {
					fragmentMasses[0] -= config.variableModMassesArray[i];
					nTermShift += config.variableModMassesArray[i];
				}
			}
			if ((variableModFlags[variableModFlags.length - 1] & (1 << i)) > 0) {
				if ((config.variableModTermFlags[i] & 8) > 0) {
					fragmentMasses[variableModFlags.length - 1] -= config.variableModMassesArray[i];
					cTermShift += config.variableModMassesArray[i];
				}
				if ((config.variableModTermFlags[i] & 2) > 0 && lastResidue == '-') {
					fragmentMasses[variableModFlags.length - 1] -= config.variableModMassesArray[i];
					cTermShift += config.variableModMassesArray[i];
				}
			}
		}
		// This must stay after the terminal checks, which test for lowercase 'm'.
		if (firstResidue == 'm') {
			firstResidue = 'M';
		}
		for (int k = 0; k < fragmentMasses.length; k++) {
			if (Math.abs(fragmentMasses[k]) < 0.0001) {
				fragmentMasses[k] = 0;
			}
		}
		// When precursorTrueUnits is 0, the absolute error is compared with the tolerance
		// directly. Otherwise the error is in ppm: 0.01 at mass 1000 is 10 ppm and passes any
		// tolerance above 10.
		accepted = false;
		if (config.precursorTrueUnits == 0) {
			if (Math.abs(massError) < config.precursorTrueTolerance) {
				accepted = true;
			}
		} else {
			// Ppm
			if ((Math.abs(massError) * 1000000) / neutralMass < config.precursorTrueTolerance) {
				accepted = true;
			}
		}
	}
	
	@Override
	public final String toString() {
		return String.format("%d %.3f %d %d %.4f %s", this.scan, this.hyperscore, this.matchedIons, this.charge, this.neutralMass, this.sequence);
	}
	public final int compareWith(PeptideMatch t1) {
		return PeptideMatch.ORDER.compare(this, t1);
	}
	@Override
	public final int compareTo(Object o) {
		return this.compareWith((PeptideMatch) o);
	}
}

/*
 * Scores peptide candidates against one spectrum and keeps the best of them as packed long keys.
 * offerCandidate records each candidate's log score in a histogram, then filters the candidate by
 * match counts, modification rules and mass delta. A candidate that passes has its key stored in
 * topScores, and also in decoyScores when the masses agree; a ScoreEntry is added when localizing.
 * fitRegression fits a base-10 log-linear line to the histogram's upper tail once per instance,
 * and expectValue reads scores off that line. writeExpectScores runs the same fit over histogram
 * rows read from a file.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public final class SpectrumScorer {
	/**
	 * Entry i holds ln(i!), built as a running sum in the static block. Entries 0 and 1 stay 0,
	 * and a count of 256 or more falls outside the table.
	 */
	private final static float[] logFactorials = new float[256];
	/**
	 * dataType 1 gives 128 and 4, dataType 2 gives 32 and 4, and any other value gives 16 and 2.
	 * topScores holds max(bucketCount, outputReportTopN * slotSize) keys, for example 16 for
	 * dataType 0 with a top 5.
	 */
	private final int bucketCount;
	private final int slotSize;
	private final SearchParams config;
	int[] histogram = new int[128];
	public int scanNum;
	String nativeId;
	String spectrumId;
	double retentionTime;
	public float selectedMz;
	float precursorIntensity;
	float precursorIonMobility;
	public float uncalibratedPrecursorMz;
	int compensationVoltage;
	public LongList topScores;
	public LongList decoyScores;
	/**
	 * Both stay 0 until fitRegression runs, so before then expectValue gives about 1 for any score
	 * unless dataType is 1.
	 */
	float intercept;
	float slope;
	public LongObjectHashMap<ScoreEntry> matchDetails;
	private int[] cumulativeCounts;
	private int maxBin;
	private int binLimit;
	private boolean computed;

	public SpectrumScorer(SearchParams config) {
		if (config.dataType == 1) {
			this.bucketCount = 128;
			this.slotSize = 4;
		} else if (config.dataType == 2) {
			this.bucketCount = 32;
			this.slotSize = 4;
		} else {
			this.bucketCount = 16;
			this.slotSize = 2;
		}
		this.topScores = new LongList(Math.max(this.bucketCount, config.outputReportTopN * this.slotSize));
		if (config.trackZeroTopN > 0) {
			this.decoyScores = new LongList(config.trackZeroTopN * this.slotSize);
		}
		this.config = config;
	}

	public SpectrumScorer(Spectrum3 sp, SearchParams config) {
		if (config.dataType == 1) {
			this.bucketCount = 128;
			this.slotSize = 4;
		} else if (config.dataType == 2) {
			this.bucketCount = 32;
			this.slotSize = 4;
		} else {
			this.bucketCount = 16;
			this.slotSize = 2;
		}
		this.topScores = new LongList(Math.max(this.bucketCount, config.outputReportTopN * this.slotSize));
		if (config.trackZeroTopN > 0) {
			this.decoyScores = new LongList(config.trackZeroTopN * this.slotSize);
		}
		this.spectrumId = sp.specId;
		this.retentionTime = sp.retentionTime;
		this.selectedMz = (float) sp.selectedMz;
		this.precursorIntensity = sp.precursorIntensity;
		this.precursorIonMobility = sp.precursorIonMobility;
		this.uncalibratedPrecursorMz = sp.uncalibratedPrecursorMz;
		this.compensationVoltage = sp.compensationVoltage;
		this.scanNum = sp.scanNum;
		this.nativeId = sp.nativeId;
		this.config = config;
		// offerCandidate writes to this map whenever its own localizeDeltaMass argument is set and
		// the delta lies outside the exclude range, so that argument needs this flag on.
		this.matchDetails = config.localizeDeltaMass ? new LongObjectHashMap<>() : null;
	}
	/**
	 * Writes one output line of intercept, slope and 1.0E-15 for each tab-separated histogram row.
	 * An input name without the "_scores_histogram.tsv" suffix throws a RuntimeException.
	 */
	public static void writeExpectScores(Path input, SearchParams config) {
		String fileName = input.getFileName().toString();
		if (!fileName.endsWith("_scores_histogram.tsv")) {
			throw new RuntimeException();
		} else {
			// Strips the 21-character suffix, so "run1_scores_histogram.tsv" leads to
			// "run1_expectscore.tsv". Only the file name is kept, so the output path resolves
			// against the working directory.
			String outPrefix = fileName.substring(0, fileName.length() - 21);

			try {
				BufferedReader reader = Files.newBufferedReader(input);

				try {
					try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outPrefix + "_expectscore.tsv"))) {
						String line;
						while ((line = reader.readLine()) != null) {
							String[] toks = line.split("\t");
							SpectrumScorer scorer;
							(scorer = new SpectrumScorer(config)).histogram = new int[toks.length];

							for (int i = 0; i < scorer.histogram.length; i++) {
								scorer.histogram[i] = Integer.parseInt(toks[i]);
							}

							scorer.fitRegression();
							// third column is the minimum expect value
							writer.write(scorer.intercept + "\t" + scorer.slope + "\t" + 1.0E-15D + "\n");
						}
					}
				} catch (Throwable error) {
					if (reader != null) {
						try {
							reader.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					}

					throw error;
				}

				if (reader != null) {
					reader.close();
				}

			} catch (IOException ioError) {
				throw new UncheckedIOException(ioError);
			}
		}
	}
	static {
		double sum = 0.0D;

		for (int i = 2; i < logFactorials.length; i++) {
			sum += Math.log(i);
			logFactorials[i] = (float) sum;
		}

	}
	/**
	 * ln(intensityA/1000) + ln(matchedA!) + ln(intensityB/1000) + ln(matchedB!); matchedA = 3
	 * contributes ln 6, about 1.79.
	 */
	public static float computeLogScore(int matchedA, int matchedB, int intensityA, int intensityB) {
		return (float) MassTemplateTable.ln(intensityA * 0.001D) + logFactorials[matchedA]
			+ (float) MassTemplateTable.ln(intensityB * 0.001D) + logFactorials[matchedB];
	}
	/**
	 * Same as computeLogScore, with offsetB added to intensityB and offsetA added to matchedB.
	 */
	static float computeShiftedLogScore(int matchedA, int matchedB, int intensityA, int intensityB, int offsetA, int offsetB) {
		return (float) MassTemplateTable.ln(intensityA * 0.001D) + logFactorials[matchedA]
			+ (float) MassTemplateTable.ln((intensityB + offsetB) * 0.001D) + logFactorials[matchedB + offsetA];
	}

	/**
	 * dataType 1 ignores the fit and uses e^(15 - score). Otherwise, intercept 3.5 and slope -0.25
	 * at score 30 give 10^-4. A NaN result becomes 100, results are floored at 1e-15, and raw adds
	 * 1e-16 after the floor.
	 */
	public final float expectValue(double score, boolean raw) {
		double expected;
		if (this.config.dataType == 1) {
			expected = Math.exp(15.0D - score);
		} else {
			expected = Math.pow(10.0D, this.intercept + this.slope * score);
		}

		if (Double.isNaN(expected)) {
			return 100.0F;
		} else if (raw) {
			return (float) Math.max(1.0E-15D, expected) + 1.0E-16F;
		} else {
			return (float) Math.max(1.0E-15D, expected);
		}
	}
	/**
	 * Pairs of bins are merged, so with the 0.5-wide bins from offerCandidate each reduced bin
	 * spans one log-score unit, the scale expectValue takes.
	 */
	public final void fitRegression() {
		if (this.computed) {
			;
		} else {
			this.computed = true;
			int max = 0;

			int i;
			for (i = 0; i < this.histogram.length; i++) {
				if (this.histogram[i] > 0) {
					max = i;
				}
			}

			// max is the last nonzero bin; with max 40 the reduced arrays get 22 bins. maxBin
			// becomes the last reduced bin that holds counts.
			this.binLimit = max / 2 + 2;
			int[] histogramTemp = new int[this.binLimit];
			int[] histogramReduced = new int[this.binLimit];

			for (i = 0; i < this.histogram.length; i++) {
				if (this.histogram[i] > 0) {
					histogramReduced[i / 2] += this.histogram[i];
					if (histogramReduced[i / 2] != 0) {
						this.maxBin = i / 2;
					}
				}
			}

			int[] smoothed = new int[this.binLimit];
			int numZeroBins = 0;

			// From index 6 on, the tail is trimmed: the bin just before the first empty bin, and
			// every nonzero bin after it, are capped at 1. From the second empty bin on, every bin
			// is 0.
			for (i = 0; i < this.binLimit; i++) {
				if (i < 6) {
					smoothed[i] = histogramReduced[i];
				} else {
					if (histogramReduced[i] == 0) {
						++numZeroBins;
					}

					if (numZeroBins == 1 && histogramReduced[i - 1] > 1) {
						smoothed[i - 1] = 1;
					}

					if (numZeroBins > 0 && numZeroBins <= 1 && histogramReduced[i] > 1) {
						smoothed[i] = 1;
					} else if (numZeroBins > 1) {
						smoothed[i] = 0;
					} else {
						smoothed[i] = histogramReduced[i];
					}
				}
			}

			max = 0;

			// histogramTemp[j] becomes the sum of smoothed bins j and above, a survival count. The
			// entry at maxBin is then forced to 1.
			for (i = 0; i < smoothed.length; i++) {
				max += smoothed[smoothed.length - i - 1];
				histogramTemp[smoothed.length - i - 1] = max;
			}

			histogramTemp[this.maxBin] = 1;
			this.cumulativeCounts = histogramTemp;
			this.intercept = 3.500000F;
			this.slope = -0.250000F;
			float[] xx = new float[this.binLimit];
			float[] yy = new float[this.binLimit];
			// Fitting starts at the first bin whose survival count is at or below 60% of the
			// total, rounded; a total of 1000 gives a cutoff of 600.
			int cutoff = (int) (0.5D + this.cumulativeCounts[0] * 0.6D);

			int n;
			for (n = 0; n < this.binLimit; n++) {
				if (this.cumulativeCounts[n] <= cutoff) {
					break;
				}
			}

			int count = 0;

			// Collects (bin, log10 count) pairs until the count reaches 1 or the second-to-last
			// bin is reached; n ends just past the last pair.
			while (n < this.binLimit - 1 && this.cumulativeCounts[n] > 1) {
				xx[count] = n;
				yy[count] = (float) Math.log10(this.cumulativeCounts[n]);
				++n;
				++count;
			}

			double sx = 0.0D;
			double sy = 0.0D;
			double sxx = 0.0D;
			double sxy = 0.0D;
			int peak = 0;
			double maxLog = 0.0D;
			// The last pair is dropped, and the fit starts from the pair with the highest log
			// count among those left.
			--count;

			for (int s = 0; s < count; s++) {
				if (yy[s] > maxLog) {
					maxLog = yy[s];
					peak = s;
				}
			}

			for (int s = peak; s < count; s++) {
				sx += xx[s];
				sxx += xx[s] * xx[s];
				sxy += xx[s] * yy[s];
				sy += yy[s];
			}

			count -= peak;
			// Least squares over those pairs. Only the slope survives, because the intercept is
			// reset so that the line reaches 0 at bin n + 1.5: n of 20 with slope -0.5 gives an
			// intercept of 10.75.
			double denom = count * sxx - sx * sx;
			this.intercept = (float) ((sxx * sy - sx * sxy) / denom);
			this.slope = (float) ((count * sxy - sx * sy) / denom);
			this.intercept = (float) (-1.000000D * ((n - 1 + 2.500000D) * this.slope));
			double maxLogPredicted;
			if ((maxLogPredicted = this.intercept + (double) this.slope * this.maxBin) > 0.000000D) {
				maxLogPredicted = 0.000000D;
			}

			// Falls back to slope -0.25, with the same zero crossing, in three cases: the line's
			// value at maxBin, capped at 0, exceeds the fallback line there by more than 2.5; the
			// survival count at bin 0 is under 200; or the denominator is near zero.
			if (maxLogPredicted > -1.000000D * ((n - 1 + 2.500000D) * -0.250000D) + 2.500000D + -0.250000D * this.maxBin
				|| this.cumulativeCounts[0] < 200 || Math.abs(denom) < 1.0E-8D) {
				this.intercept = (float) (-1.000000D * ((n - 1 + 2.500000D) * -0.250000D));
				this.slope = -0.250000F;
			}

		}
	}

	/**
	 * Every call adds to the histogram before any filter runs, so the fit sees rejected candidates
	 * too.
	 */
	final void offerCandidate(int peptideIdx,
														int charge,
														int matchedA,
														int matchedB,
														int intensityA,
														int intensityB,
														float precursorMass,
														float peptideMass,
														int[] peptideLengths,
														int totalMatchedA,
														int totalMatchedB,
														int totalIntensityA,
														int totalIntensityB,
														long[] packedPeaks,
														int packedPeakCount,
														int[] intensities,
														boolean localizeDeltaMass,
														float deltaMass,
														float precursorTolerance,
														boolean[] siteMask,
														PeptideIndexLoader context,
														int precursorIonMatches) {
		int totalMatched = totalMatchedA + totalMatchedB;
		float logScore = computeLogScore(matchedA, matchedB, intensityA, intensityB);
		// A log score of 7.3 lands in bin 14, and any score of 63.5 or above lands in bin 127.
		int histIdx = Math.min(this.histogram.length - 1, (int) (logScore / 0.500000F));
		this.histogram[histIdx]++;
		if (totalMatched < this.config.minMatchedFragments) return;
		if (totalMatched - precursorIonMatches < this.config.minSequenceMatches) return;

		// 修饰位置过滤
		if (this.config.checkModifiedResidues) {
			// 质量差对应某个可变修饰时，跳过含有该修饰残基的肽段
			for (int modIndex = 0; modIndex < this.config.variableModResidues.length; modIndex++) {
				// A modification matches when its delta is within precursorTolerance of deltaMass.
				// The peptide is read from starts[peptideIdx] for the length held in the top byte
				// of its lengths entry.
				if (Math.abs(this.config.variableModDeltas[modIndex] - deltaMass) < precursorTolerance) {
					for (int siteIndex = context.starts[peptideIdx];
							 siteIndex < context.starts[peptideIdx] + (byte) (context.lengths[peptideIdx] >>> 24); siteIndex++) {
						for (byte heavyResidue : this.config.variableModResidues[modIndex]) {
							if (heavyResidue == context.fasta.sequences.charAt(siteIndex)) {
								return;
							}
						}
					}
				}
			}

			// 肽段 N 端为 K 或 R 时的特定质量差
			if (context.fasta.sequences.charAt(context.starts[peptideIdx]) == 'K') {
				// A peptide starting with K is also dropped for any delta below -10.
				if (deltaMass < -10.000000f || Math.abs(deltaMass - 54.940439) < precursorTolerance) {
					return;
				}
			}
			else if (context.fasta.sequences.charAt(context.starts[peptideIdx]) == 'R' && Math.abs(deltaMass - 26.934289) < precursorTolerance) {
				return;
			}

			// 质量差可由可变修饰（含 C13 同位素偏移）解释时，取该肽段的修饰质量
			float[] modifiedFragMasses = null;
			// The loop stops at the first modification mass that fits, so the fragment masses are
			// computed at most once, using the combination number in the low 24 bits.
			for (float varModMass : this.config.variableModMassesArray) {
				if (Math.abs(varModMass) > 1e-05) {
					if (
						Math.abs(varModMass + deltaMass) < precursorTolerance ||
							Math.abs(varModMass + deltaMass - 1.0033548F) < precursorTolerance ||
							Math.abs(varModMass + deltaMass - 1.0033548F - 1.0033548F) < precursorTolerance ||
							(
								(Math.abs(deltaMass - 37.924390f) < precursorTolerance || Math.abs(deltaMass - 27.010914f) < precursorTolerance
							) &&
								Math.abs(varModMass - 15.994900f) < 0.001f)
					) {
						modifiedFragMasses = context.scorer.computeFragmentMasses(context.starts[peptideIdx],
							(byte) (context.lengths[peptideIdx] >>> 24), context.data, context.lengths[peptideIdx] & 0xffffff);
						break;
					}
				}
			}
			if (modifiedFragMasses != null) {
				if (Math.abs(deltaMass - 37.924390f) < precursorTolerance || Math.abs(deltaMass - 27.010914f) < precursorTolerance) {
					for (float fragmentMass : modifiedFragMasses) {
						if (Math.abs(fragmentMass - 15.994900f) < 0.001f) {
							return;
						}
					}
				}

				// Drops the candidate when any of those masses cancels deltaMass, either directly
				// or after one or two 1.0033548 offsets; an entry of 15.9949 with a delta of
				// -15.9949 sums to 0.
				for (float fragmentMass : modifiedFragMasses) {
					if (Math.abs(fragmentMass + deltaMass) < precursorTolerance ||
							Math.abs(fragmentMass + deltaMass - 1.0033548F) < precursorTolerance ||
							Math.abs(fragmentMass + deltaMass - 1.0033548F - 1.0033548F) < precursorTolerance) {
						return;
					}
				}
			}
		}

		boolean modifiedIon = this.config.inDeltaMassExcludeRange(deltaMass);
		// Mass deltas between -1.5 and 3.5 are skipped when localizing, or when offsets
		// are not allowed and the delta is outside the exclude range.
		if ((localizeDeltaMass || !this.config.offsetAllowed && !modifiedIon) && deltaMass > -1.5D && deltaMass < 3.5D) {
			return;
		}
		SpectrumMatcher.MatchResult result = null;
		float fullScore;
		// When the list is full, a candidate whose score from the total counts is still below the
		// lowest kept score returns early. values[0] is read here as the lowest key, and its top
		// bits as a scaled score.
		if (localizeDeltaMass && !modifiedIon) {
			if (this.topScores.size == this.topScores.capacity &&
				computeLogScore(totalMatchedA, totalMatchedB, totalIntensityA, totalIntensityB) < (this.topScores.values[0] >>> 45) * 0.001f) {
				return;
			}
			result = SpectrumMatcher.scoreWindows(peptideIdx, packedPeaks, packedPeakCount,
				(byte) (peptideLengths[peptideIdx] >>> 24), intensities, siteMask, this.config.offsetAllowed);
			fullScore = result.score;
			// From here, totalMatched is the sum of the window result's start, end and charge
			// counts, and start plus end alone must reach minSequenceMatches.
			totalMatched = (result.start + result.end + result.charge);
			int flankMatched = result.start + result.end;
			if (flankMatched < this.config.minSequenceMatches) {
				return;
			}
		} else {
			fullScore = logScore;
		}
		if (totalMatched < this.config.minMatchedFragments) {
			return;
		} else {
			// Scaled by 1000 and capped at 262143, so 12.3456 gives 12345 and any score of 262.143
			// or more gives 262143.
			long scaledScore = Math.min((long) (fullScore * 1000.000000f), 262143L);
			if (charge > 63L) {
				throw new RuntimeException("Charge " + charge + " is larger than the allowed maximum value 63");
			} else {
				if (totalMatched > 127L) {
					totalMatched = 127;
				}

				// packed as score(19 bits) | matched(7 bits) | charge(6 bits) | peptide index
				long score = scaledScore << 45 | (long) totalMatched << 38 | (long) charge << 32 | peptideIdx;
				// With a non-negative peptide index, keys compare by scaled score first. A full
				// list replaces its lowest key only with a strictly greater one, and the removed
				// key's details go with it, so matchDetails follows topScores.
				if (this.topScores.size < this.topScores.capacity) {
					this.topScores.add(score);
					if (localizeDeltaMass && !modifiedIon) {
						this.matchDetails.put(score,
							new ScoreEntry(result.passed,
								result.lowScore,
								result.highScore,
								result.threshold,
								result.maxScore,
								deltaMass));
					}
				} else if (this.topScores.values[0] < score) {
					long removed = this.topScores.removeMin();
					if (this.matchDetails != null) {
						this.matchDetails.remove(removed);
					}

					this.topScores.add(score);
					if (localizeDeltaMass && !modifiedIon) {
						this.matchDetails.put(score,
							new ScoreEntry(result.passed,
								result.lowScore,
								result.highScore,
								result.threshold,
								result.maxScore,
								deltaMass));
					}
				}

				// A second list for candidates whose precursor and peptide masses agree within
				// precursorTolerance.
				if (this.config.trackZeroTopN > 0 && Math.abs(precursorMass - peptideMass) < precursorTolerance) {
					if (this.decoyScores.size < this.decoyScores.capacity) {
						this.decoyScores.add(score);
					} else if (this.decoyScores.values[0] < score) {
						this.decoyScores.removeMin();
						this.decoyScores.add(score);
					}
				}

			}
		}
	}
	/**
	 * The constructor stores highScore as scoreWithoutDeltaMass, threshold as
	 * bestScoreWithDeltaMass and maxScore as secondBestScoreWithDeltaMass.
	 */
	static final class ScoreEntry {
		final boolean[] matched;
		final float lowScore;
		final float scoreWithoutDeltaMass;
		final float bestScoreWithDeltaMass;
		final float secondBestScoreWithDeltaMass;
		final float modMass;

		ScoreEntry(boolean[] passed, float lowScore, float highScore, float threshold, float maxScore, float modMass) {
			this.matched = passed;
			this.lowScore = lowScore;
			this.scoreWithoutDeltaMass = highScore;
			this.bestScoreWithDeltaMass = threshold;
			this.secondBestScoreWithDeltaMass = maxScore;
			this.modMass = modMass;
		}
	}
}

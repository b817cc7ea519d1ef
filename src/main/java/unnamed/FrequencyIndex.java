/*
 * Builds, per compensation voltage, an m/z-binned index of every peak in a set of spectra, then
 * uses it to estimate a peak's refined m/z, ppm shift and retention-time extent. The constructor
 * groups spectra by compensationVoltage, sizes the bins from the largest m/z and the tolerance,
 * and calls buildIndex once per group; buildIndex counts and then scatters packed peak entries in
 * parallel. collectCandidates, and the matching block inside estimateRefined, read that index: for
 * each spectrum near a retention time they keep the brightest peak within tolerance of a target
 * mass. estimate and estimateRefined then smooth that chromatogram, bound a peak around the target
 * time and return an Estimate carrying an intensity-weighted mass shift, or an all-zero Estimate
 * when no peak qualifies. The index is filled only in the constructor and only read afterward.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

/**
 * Every array field is indexed first by a group's position in keys, so index i refers to the same
 * compensation voltage in each of them.
 */
public final class FrequencyIndex
{
	/**
	 * Distinct compensation voltages in ascending order; the estimate methods find a group here by
	 * binary search.
	 */
	public final int[] keys;
	/**
	 * offsets[i][bin] is the number of group i's peaks in that m/z bin, and so the length of
	 * entries[i][bin].
	 */
	private final int[][] offsets;
	/**
	 * entries[i][bin] holds one packed long per peak. Chunks are written in spectrum order, so
	 * each bin is ordered by spectrum index. A bin with no peaks is null.
	 */
	private final long[][][] entries;
	/**
	 * Bins per m/z unit. The bin width 1/scale is tolerance ppm of the largest m/z, widened by
	 * 0.1%: tolerance 10 and a largest m/z of 2000 give a width of about 0.02 and a scale near
	 * 49.95.
	 */
	private final double scale;
	/**
	 * Spectra of each group. lowerBound binary-searches them by retentionTime, so each group must
	 * be in ascending retention time.
	 */
	private final Spectrum3[][] buckets;
	private final int parallelism;
	/**
	 * Scratch counts per group, chunk and bin for buildIndex; after indexing, each cell holds the
	 * end of that chunk's slice of the bin.
	 */
	private final int[][][] counts;
	/**
	 * Largest peak m/z over all spectra, set while grouping and used to derive scale and the bin
	 * count.
	 */
	private double maxValue;

	/**
	 * Result of a peak estimate; the no-argument form, all zero, is returned whenever no peak is
	 * found.
	 */
	public static final class Estimate
		implements Comparable
	{
		public final double mz;
		public final double ppmShift;
		public final float score;
		public final double apexRt;
		public final double rtStart;
		public final double rtEnd;

		/**
		 * FrequencyIndex never writes these fields, so they keep their defaults; the estimate
		 * methods count points in a local variable, not in pointCount.
		 */
		public double weightOne = 1;
		public double weightTwo = 1;
		public double weightThree = 1;
		public boolean flagged = false;
		public int pointCount = 0;

		public Estimate(final float score, final double mz, final double ppmShift,
			final double apexRt, final double rtStart, final double rtEnd)
		{
			this.score = score;
			this.mz = mz;
			this.ppmShift = ppmShift;
			this.apexRt = apexRt;
			this.rtStart = rtStart;
			this.rtEnd = rtEnd;
		}

		public Estimate()
		{
			this.mz = 0;
			this.ppmShift = 0;
			this.score = 0;
			this.apexRt = 0;
			this.rtStart = 0;
			this.rtEnd = 0;
		}

		@Override
		public final String toString()
		{
			// Tab-separated mz, score, apexRt, rtStart and rtEnd; ppmShift and the mutable fields
			// are left out.
			return this.mz + "\t" + this.score + "\t" + this.apexRt + "\t" + this.rtStart + "\t" +
				this.rtEnd;
		}

		/**
		 * Estimates whose m/z lie within 0.001 of each other count as equal. compareTo uses the same margin,
		 * so the two agree.
		 */
		@Override
		public final boolean equals(final Object obj)
		{
			if (obj instanceof Estimate) {
				final Estimate other = (Estimate)obj;
				return Math.abs(this.mz - other.mz) <= 0.001;
			}
			return false;
		}

		/**
		 * Returns 1 when this mz exceeds the other's by more than 0.001, -1 when it is more than
		 * 0.001 below, and otherwise 0, so 500.0005 against 500.0 gives 0. The unchecked cast
		 * throws ClassCastException for any other type.
		 */
		@Override
		public final int compareTo(final Object other2)
		{
			final Estimate other = (Estimate)other2;
			int diff = 0;
			if (this.mz - other.mz > 0.001) {
				diff = 1;
			}
			else if (this.mz - other.mz < -0.001) {
				diff = -1;
			}
			return diff;
		}
	}

	/**
	 * Groups spectra by compensationVoltage and derives scale from the largest m/z and tolerance
	 * (ppm). It then indexes each group in turn on exec, with parallelism setting how many chunks
	 * each group is split into.
	 */
	public FrequencyIndex(final ExecutorService exec, final int parallelism, final Spectrum3[] spectra,
		final double tolerance) {
		this.parallelism = parallelism;

		final TreeSet<Integer> buckets = new TreeSet<Integer>();
		final Multimap<Integer, Spectrum3> spectraByBucket = TreeMultimap.create();
		for (final Spectrum3 spectrum : spectra) {
			for (final float f : spectrum.peakMz) {
				if (f > maxValue) {
					maxValue = f;
				}
			}
			buckets.add(spectrum.compensationVoltage);
			spectraByBucket.put(spectrum.compensationVoltage, spectrum);
		}
		// Set after the loop because it needs the maximum over every spectrum; the float cast
		// rounds it to single precision.
		this.scale = (float) (1 / (tolerance * this.maxValue * 1e-6 * 1.001));
		this.keys = Ints.toArray(buckets);
		Arrays.sort(keys);

		this.offsets = new int[keys.length][];
		counts = new int[keys.length][][];
		this.entries = new long[keys.length][][];
		this.buckets = new Spectrum3[keys.length][];
		for (int i = 0; i < keys.length; ++i) {
			// buckets[i] must be assigned before buildIndex, whose tasks read it.
			this.buckets[i] = spectraByBucket.get(keys[i]).toArray(new Spectrum3[0]);
			buildIndex(exec, i);
		}

	}

	/**
	 * Parallel two-pass counting sort of group i's peaks into m/z bins. The first pass counts
	 * peaks per chunk and bin, and a prefix sum turns those counts into each chunk's start offset
	 * within a bin. The second pass writes packed entries into those disjoint slots, so no two
	 * tasks share a cell and each bin ends up ordered by spectrum index.
	 */
	private void buildIndex(final ExecutorService exec, final int i)  {
		try {
			// One bin per unit of m/z*scale. With the field example, (int) 99900.1 + 1 = 99901
			// bins, the extra one giving the largest m/z its own slot.
			final int maxBucketScale = (int) (this.maxValue * this.scale) + 1;
			// Up to eight chunks per unit of parallelism, never more than there are spectra, so
			// every chunk covers at least one spectrum.
			final int chunks = Math.min(this.parallelism << 3, this.buckets[i].length);
			this.offsets[i] = new int[maxBucketScale];
			counts[i] = new int[chunks][maxBucketScale];
			final List<Future<?>> jobs = new ArrayList<Future<?>>(chunks);
			for (int k = 0; k < chunks; ++k) {
				final int j = k;
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						// Chunk j covers spectra [j*n/chunks, (j+1)*n/chunks), with the long
						// product avoiding int overflow; n = 10 and chunks = 4 give the ranges
						// 0-2, 2-5, 5-7 and 7-10.
						final int start = (int) (((long) j * FrequencyIndex.this.buckets[i].length) / chunks);
						final int end = (int) (((long) (j + 1) * FrequencyIndex.this.buckets[i].length) / chunks);

						for (int l = start; l < end; ++l) {
							for (int k = 0; k < FrequencyIndex.this.buckets[i][l].peakMz.length; ++k) {
								// Each task increments only its own row counts[i][j], so no
								// synchronization is needed.
								++FrequencyIndex.this.counts[i][j][(int) (FrequencyIndex.this.buckets[i][l].peakMz[k] * FrequencyIndex.this.scale)];
							}
						}
					}
				}));
			}
			// All futures must finish before the prefix sum reads counts; get rethrows any task
			// failure.
			for (final Future<?> j : jobs) {
				j.get();
			}

			// Exclusive prefix sum over chunks for each bin: chunk counts 3, 0, 2 become start
			// offsets 0, 3, 3, and the total 5 goes to offsets.
			for (int j = 0; j < maxBucketScale; ++j) {
				int sum = 0;
				for (int k = 0; k < chunks; ++k) {
					final int tmp = counts[i][k][j];
					counts[i][k][j] = sum;
					sum += tmp;
				}
				this.offsets[i][j] = sum;
			}

			this.entries[i] = new long[maxBucketScale][];
			for (int j = 0; j < maxBucketScale; ++j) {
				// Empty bins stay null; readers test for null before searching a bin.
				if (this.offsets[i][j] == 0) {
					this.entries[i][j] = null;
				} else {
					this.entries[i][j] = new long[this.offsets[i][j]];
				}
			}

			jobs.clear();
			for (int k = 0; k < chunks; ++k) {
				final int j = k;
				jobs.add(exec.submit(new Runnable() {
					@Override
					public void run() {
						final int start = (int) (((long) j * FrequencyIndex.this.buckets[i].length) / chunks);
						final int end = (int) (((long) (j + 1) * FrequencyIndex.this.buckets[i].length) / chunks);

						for (int l = start; l < end; ++l) {
							for (int k = 0; k < FrequencyIndex.this.buckets[i][l].peakMz.length; ++k) {
								final int bucket = (int) (FrequencyIndex.this.buckets[i][l].peakMz[k] * FrequencyIndex.this.scale);
								// bucket is the integer part of m/z*scale and decimal the fraction
								// in [0,1). decimal*256-128 maps that fraction onto -128..127 so
								// it fits a signed top byte, and decoders add 128 back.
								final double decimal = FrequencyIndex.this.buckets[i][l].peakMz[k] * FrequencyIndex.this.scale - bucket;
								// packed entry: sub-bucket offset (top 8 bits), spectrum index (24 bits), intensity bits (low 32 bits)
								FrequencyIndex.this.entries[i][bucket][FrequencyIndex.this.counts[i][j][bucket]] = ((long) (decimal * 256. - 128) << 56) | ((long) l << 32) | Float.floatToRawIntBits(FrequencyIndex.this.buckets[i][l].peakIntensities[k]);
								// Advancing this chunk's own cursor keeps its entries in spectrum
								// order inside its reserved slice.
								++FrequencyIndex.this.counts[i][j][bucket];
							}
						}
					}

				}));
			}
			for (final Future<?> j : jobs) {
				j.get();
			}
		} catch (final Throwable t) {
			// Lets checked exceptions from Future.get propagate unchanged without a throws clause.
			throw rethrow(t);
		}

	}

	/**
	 * Returns the index of the first spectrum in group i whose retentionTime is not below rt, or
	 * the group size when none qualifies; the group must be in ascending retention time.
	 */
	private int lowerBound(final double rt, final int i) {
		int first = 0;
		int last = this.buckets[i].length;

		while (first < last) {
			final int mid = (first + last) / 2;
			if (this.buckets[i][mid].retentionTime < rt) {
				first = mid + 1;
			} else {
				last = mid;
			}
		}

		return first;
	}

	/**
	 * Returns the first entry whose spectrum index field (bits 32-55) is not below index, or
	 * arr.length. This relies on buildIndex leaving each bin sorted by spectrum index.
	 */
	private static int lowerBoundByIndex(final long[] arr, final int index) {
		int first = 0;
		int last = arr.length;

		while (first < last) {
			final int mid = (first + last) / 2;
			if (((int) (arr[mid] >> 32) & 0xffffff) < index) {
				first = mid + 1;
			} else {
				last = mid;
			}
		}

		return first;
	}

	/**
	 * Builds a chromatogram for one target mass with one slot per spectrum, centred on
	 * bucketOffset, the first spectrum at or after rt. The half-width end - start is roughly the
	 * number of spectra in rt ± 0.4. Each slot keeps its spectrum's brightest in-tolerance peak,
	 * packed as a signed shift in 1/256-bin units, the spectrum index and the intensity bits.
	 */
	private long[] collectCandidates(final double mass, final double rt, final int i, final double tolerance)
	{
		final int startBucketOffset = this.lowerBound(rt - 0.4, i);
		// start and end are clamped into the group; because lowerBound is monotone, end - start is
		// never negative.
		final int start = Math.max(0, Math.min(startBucketOffset, this.buckets[i].length - 1));
		final int end = Math.min(this.buckets[i].length - 1, this.lowerBound(rt + 0.4, i));
		final int bucketOffset = this.lowerBound(rt, i);

		// Slot p stands for spectrum bucketOffset - (end - start) + p.
		long[] c = new long[2 * (end - start) + 1];

		// Bins covering mass ± tolerance ppm. A bin is at least tolerance ppm of the largest m/z
		// wide, so a mass up to that maximum spans at most three bins. With scale 50, mass 1000
		// and tolerance 10, these are bins 49999 and 50000.
		int bucketStart = (int) (mass * (1 - tolerance * 1e-6) * this.scale);
		final int bucketEnd = (int) (mass * (1 + tolerance * 1e-6) * this.scale);
		// Tolerance expressed in 1/256-bin units, the unit of the stored sub-bin offset; the
		// example above gives about 128.
		final int shiftAllowed = (int) Math.ceil(mass * tolerance * 256.0 * 1e-6 * this.scale);

		for (; bucketStart <= bucketEnd; ++bucketStart) {
			if ((bucketStart >= this.entries[i].length) || (this.entries[i][bucketStart] == null)) {
				continue;
			}
			// Target position within this bin in 1/256 units, which is negative or above 255 for
			// neighbouring bins; in the example it is 256 in bin 49999 and 0 in bin 50000. shift
			// is the entry's offset minus this value, that is, the peak's distance from the target
			// mass.
			final int shidx = (int) (256.0 * (mass * this.scale - bucketStart));
			// idx is the first entry at or after the rt spectrum; a backward walk and then a
			// forward walk start from it and stay within the half-width.
			int idx = lowerBoundByIndex(this.entries[i][bucketStart], bucketOffset);
			int j = idx;
			while (j >= 0) {
				if (j >= this.entries[i][bucketStart].length) {
					--j;
					continue;
				}
				final int index = (int) (this.entries[i][bucketStart][j] >> 32) & 0xffffff;
				if (index > bucketOffset) {
					if (j == 0) {
						break;
					}
					--j; continue;
				} else if ((bucketOffset - index) <= (end - start)) {
					final int shift = (int) (this.entries[i][bucketStart][j] >> 56) + 128 - shidx;
					final int position = (end - start) - (bucketOffset - index);
					// Out-of-tolerance peaks are skipped, and only a strictly brighter peak
					// replaces a slot. When several peaks of one spectrum match, the brightest
					// wins, and the entry at idx, which both walks may visit, changes nothing on
					// its second visit.
					if ((Math.abs(shift) > shiftAllowed)
						|| !(Float.intBitsToFloat((int) c[position]) < Float
							.intBitsToFloat((int) this.entries[i][bucketStart][j]))) {
						--j;
						continue;
					}
					// The computed shift replaces the stored offset in the top byte, so readers
					// take c[j] >> 56 as the signed distance from the target.
					c[position] = ((long) shift << 56) | ((long) index << 32) | (int) this.entries[i][bucketStart][j];
					--j;
				} else {
					// Entries are ordered by spectrum, so the first entry too far back ends the
					// walk.
					break;
				}
			}
			j = idx;
			while (j < this.entries[i][bucketStart].length) {
				final int index = (int) (this.entries[i][bucketStart][j] >> 32) & 0xffffff;
				if (index < bucketOffset) {
					if (j == this.entries[i][bucketStart].length - 1) {
						break;
					}
					++j; continue;
				} else if ((index - bucketOffset) > (end - start)) {
					break;
				}

				final int shift = (int) (this.entries[i][bucketStart][j] >> 56) + 128 - shidx;
				final int position = (index - bucketOffset) + (end - start);
				if ((Math.abs(shift) > shiftAllowed)
					|| !(Float.intBitsToFloat((int) c[position]) < Float
						.intBitsToFloat((int) this.entries[i][bucketStart][j]))) {
					++j;
					continue;
				}
				c[position] = ((long) shift << 56) | ((long) index << 32) | (int) this.entries[i][bucketStart][j];
				++j;
			}
		}

		// Unmatched slots are still zero and each receives its implied spectrum index. Leading
		// slots before spectrum 0 are dropped, and the first slot past the last spectrum cuts off
		// the rest. For bucketOffset 2 and half-width 4, slots 0 and 1 map to spectra -2 and -1
		// and are dropped.
		int newStart = 0;
		int newEnd = c.length;
		for (int j = 0; j < c.length; ++j) {
			if (((c[j] >> 56) != 0) || (((int) (c[j] >> 32) & 0xffffff) != 0)) continue;
			final int index = bucketOffset - (end - start) + j;
			if ((index < 0) || (index >= this.buckets[i].length)) {
				if (index < 0) {
					newStart = Math.max(j + 1, newStart);
					continue;
				}
				newEnd = j;
				break;
			}

			c[j] = (c[j] & ~0xffffff00000000L) | ((index & 0xffffffL) << 32);
		}
		if ((newStart != 0) || (newEnd != c.length)) {
			c = Arrays.copyOfRange(c, newStart, newEnd);
		}

		return c;
	}

	/**
	 * Finds the chromatographic peak of mass near rt in the group for compensationVoltage and
	 * returns its refined m/z, ppm shift, apex and bounds. compensationVoltage must be one of
	 * keys, because a negative binarySearch result would be used as an index.
	 */
	public final Estimate estimate(final double mass, final double rt, final int compensationVoltage,
		final double tolerance)
	{
		final int i = Arrays.binarySearch(this.keys, compensationVoltage);
		final Estimate bestEst = new Estimate();
		long[] c = this.collectCandidates(mass, rt, i, tolerance);
		if (c.length <= 0)
			return bestEst;

		// Slots are in spectrum order, so these are the raw retention times and intensities in
		// time order.
		final double[] rawrt = new double[c.length];
		final float[] rawscores = new float[c.length];
		for (int j = 0; j < c.length; ++j) {
			rawrt[j] = this.buckets[i][(int) (c[j] >> 32) & 0xffffff].retentionTime;
			rawscores[j] = Float.intBitsToFloat((int) c[j]);
		}
		final double[] rrt = new double[rawrt.length];
		final float[] rscores = new float[rawscores.length];
		// PeptideTable.interpolate fills rrt and rscores, which the rest of the method treats as
		// an evenly spaced grid; negative smoothed scores are then clamped to zero.
		PeptideTable.interpolate(rawrt, rawscores, rrt, rscores);
		float[] scores = PeptideTable.smooth(rscores);

		for (int j = 0; j < scores.length; ++j) {
			if (scores[j] < 0)
				scores[j] = 0;
		}
		// rtScale maps a retention time to a grid index. On a grid from 10 to 12 with 21 points it
		// is 10, so rt 11 gives index 10 and rt ± 0.4 lies about four positions to either side.
		final double rtScale = (rrt.length - 1) / (rrt[rrt.length - 1] - rrt[0]);
		final int rttarget = Math.min(rrt.length - 1, Math.max(0, (int) ((rt - rrt[0]) * rtScale)));
		final int lowerTarget = Math.max(0, (int) (((rt - 0.4) - rrt[0]) * rtScale));
		final int upperTarget = Math.min(rscores.length - 1, (int) (((rt + 0.4) - rrt[0]) * rtScale));

		float max = -1;
		float min = Float.MAX_VALUE;
		for (int j = lowerTarget; j <= upperTarget; ++j) {
			if (scores[j] > max)
				max = scores[j];
		}
		for (final float f : scores) {
			if (f < min)
				min = f;
		}
		// After clamping, min is never negative, so this rejects only when no grid point fell
		// within rt ± 0.4 and max stayed at -1.
		if ((max < 0) || (min < 0))
			return bestEst;
		// Only troughs below 30% of the way from min to max can bound the peak: min 0 and max 100
		// give 30.
		final float thresh = 0.30f * (max - min) + min;

		final float[] diffs = new float[scores.length - 1];
		for (int j = 0; j < scores.length - 1; ++j) {
			diffs[j] = scores[j + 1] - scores[j];
		}
		int rightIndex = scores.length - 1;
		int leftIndex = 0;
		// From rttarget outward, the first local minimum under thresh becomes the boundary, where
		// a local minimum is a falling or flat slope followed by a rise with at least one of them
		// strict. Without one, the peak runs to the grid edge.
		for (int j = rttarget; j < diffs.length - 1; ++j) {
			if (((diffs[j] <= 0 && diffs[j + 1] > 0) || (diffs[j] < 0 && diffs[j + 1] >= 0))
				&& (scores[j + 1] < thresh)) {
				rightIndex = j + 1;
				break;
			}
		}
		// The leftward scan starts at rttarget - 1 or earlier, so leftIndex never exceeds
		// rttarget.
		for (int j = Math.min(diffs.length - 2, rttarget - 1); j >= 0; --j) {
			if (((diffs[j] <= 0 && diffs[j + 1] > 0) || (diffs[j] < 0 && diffs[j + 1] >= 0))
				&& (scores[j + 1] < thresh)) {
				leftIndex = j + 1;
				break;
			}
		}
		if ((rightIndex - leftIndex + 1) <= 0)
			return new Estimate();

		float maxScore = -1;
		double maxRrt = -1;
		int maxLoc = -1;
		for (int j = leftIndex; j <= rightIndex; ++j) {
			if (scores[j] > maxScore) {
				maxScore = scores[j];
				maxLoc = j;
				maxRrt = rrt[j];
			}
		}
		// The apex must be positive and lie within 0.4 of rt.
		if ((maxScore <= 0) || (Math.abs(maxRrt - rt) > 0.4))
			return new Estimate();

		// Intensity-weighted mean of the stored shift over raw points inside the peak bounds; only
		// points above 0.001 are counted, and a count of zero yields no estimate.
		double shiftSum = 0;
		double pivotSum = 0;
		int pointCount = 0;
		for (int j = 0; j < rawrt.length; ++j) {
			if ((rawrt[j] >= rrt[leftIndex]) && (rawrt[j] <= rrt[rightIndex])) {
				pivotSum += rawscores[j];
				shiftSum += (c[j] >> 56) * rawscores[j];
				if (rawscores[j] > 0.001) {
					++pointCount;
				}
			}
		}

		if (pointCount <= 0)
			return new Estimate();
		if (pivotSum > 1e-5) {
			// Converts the mean shift from 1/256-bin units to ppm: dividing by 256*scale gives
			// m/z, then dividing by mass and multiplying by 1e6 gives ppm. With scale 50 and mass
			// 1000, a mean of 64 is 0.25 bin, 0.005 m/z and 5 ppm, so mz becomes 1000.005.
			final double shift = (shiftSum / pivotSum) * (1e6) / (mass * 256.0 * this.scale);
			// The score is the apex height above the mean of the two boundary scores.
			final Estimate e = new Estimate((float) (maxScore - ((scores[leftIndex] + scores[rightIndex]) * 0.5)),
				mass * (1.0 + shift * 1e-6), shift, rrt[maxLoc], rrt[leftIndex], rrt[rightIndex]);

			return e;
		}
		return new Estimate();
	}


	/**
	 * Peak bounds chosen by estimateRefined, with start and end as inclusive grid indices, kept
	 * together with the slots and the raw and smoothed curves they came from.
	 */
	static final class Window {
		final int start;
		final int end;

		final long[] entries;
		final double[] rawPositions;
		final double[] gridPositions;
		final float[] rawValues;
		final float[] smoothedValues;
		public Window(final int start, final int end, final long[] entries, final double[] rawPositions, final double[] gridPositions, final float[] rawValues, final float[] smoothedValues) {
			this.start = start;
			this.end = end;
			this.entries = entries;
			this.rawPositions = rawPositions;
			this.gridPositions = gridPositions;
			this.rawValues = rawValues;
			this.smoothedValues = smoothedValues;
		}
	}

	/**
	 * Works like estimate, but counts the window in spectra rather than time, allows ±4 in
	 * retention time and finds plateaus from local extrema. It doubles the half-width
	 * peaksInWindow from 8 while the chosen span touches the edge of the collected slots and the
	 * same m/z bins hold peaks beyond it. Every pass returns except a widening one, so at most
	 * seven passes run. m, r and tol stay fixed, and compensationVoltage must be one of keys.
	 */
	public final Estimate estimateRefined(final double mass, final double rt, final int compensationVoltage,
		 final double tolerance) {
		final int i = Arrays.binarySearch(keys, compensationVoltage);

		double tol = tolerance;
		int peaksInWindow = 8;
		double m = mass;
		double r = rt;

		while (true) {
			// collect candidates within the mass tolerance around (m, r) from compensation voltage bucket i
			final int bucketOffset = this.lowerBound(r, i);
			// 2 * peaksInWindow + 1 slots centred on the rt spectrum; the collection and trimming
			// below follow collectCandidates, with peaksInWindow as the half-width.
			long[] entries = new long[2 * peaksInWindow + 1];
			final int firstBucket = (int) (m * (1 - tol * 1e-6) * this.scale);
			final int bucketEnd = (int) (m * (1 + tol * 1e-6) * this.scale);
			final int shiftAllowed = (int) Math.ceil(m * tol * 256.0 * 1e-6 * this.scale);

			for (int bucketStart = firstBucket; bucketStart <= bucketEnd; ++bucketStart) {
				if ((bucketStart >= this.entries[i].length) || (this.entries[i][bucketStart] == null)) {
					continue;
				}
				final int shidx = (int) (256.0 * (m * this.scale - bucketStart));
				int idx = lowerBoundByIndex(this.entries[i][bucketStart], bucketOffset);
				int j = idx;
				while (j >= 0) {
					if (j >= this.entries[i][bucketStart].length) {
						--j;
						continue;
					}
					final int index = (int) (this.entries[i][bucketStart][j] >> 32) & 0xffffff;
					if (index > bucketOffset) {
						if (j == 0) {
							break;
						}
						--j; continue;
					} else if ((bucketOffset - index) <= peaksInWindow) {
						final int shift = (int) (this.entries[i][bucketStart][j] >> 56) + 128 - shidx;
						final int position = peaksInWindow - (bucketOffset - index);
						if ((Math.abs(shift) > shiftAllowed)
							|| !(Float.intBitsToFloat((int) entries[position]) < Float
								.intBitsToFloat((int) this.entries[i][bucketStart][j]))) {
							--j;
							continue;
						}
						entries[position] = ((long) shift << 56) | ((long) index << 32) | (int) this.entries[i][bucketStart][j];
						--j;
					} else {
						break;
					}
				}
				j = idx;
				while (j < this.entries[i][bucketStart].length) {
					final int index = (int) (this.entries[i][bucketStart][j] >> 32) & 0xffffff;
					if (index < bucketOffset) {
						if (j == this.entries[i][bucketStart].length - 1) {
							break;
						}
						++j; continue;
					} else if ((index - bucketOffset) > peaksInWindow) {
						break;
					}

					final int shift = (int) (this.entries[i][bucketStart][j] >> 56) + 128 - shidx;
					final int position = (index - bucketOffset) + peaksInWindow;
					if ((Math.abs(shift) > shiftAllowed)
						|| !(Float.intBitsToFloat((int) entries[position]) < Float
							.intBitsToFloat((int) this.entries[i][bucketStart][j]))) {
						++j;
						continue;
					}
					entries[position] = ((long) shift << 56) | ((long) index << 32) | (int) this.entries[i][bucketStart][j];
					++j;
				}
			}

			int newStart = 0;
			int newEnd = entries.length;
			for (int j = 0; j < entries.length; ++j) {
				if (((entries[j] >> 56) != 0) || (((int) (entries[j] >> 32) & 0xffffff) != 0)) continue;
				final int index = bucketOffset - (peaksInWindow) + j;
				if ((index < 0) || (index >= this.buckets[i].length)) {
					if (index < 0) {
						newStart = Math.max(j + 1, newStart);
						continue;
					}
					newEnd = j;
					break;
				}

				entries[j] = (entries[j] & ~0xffffff00000000L) | ((index & 0xffffffL) << 32);
			}
			if ((newStart != 0) || (newEnd != entries.length)) {
				entries = Arrays.copyOfRange(entries, newStart, newEnd);
			}

			Window window = null;

			// with fewer than three points no window is built
			if (entries.length >= 3) {
				// gather raw positions and intensities
				final double[] rawPositions = new double[entries.length];
				final float[] rawIntensities = new float[entries.length];
				for (int j = 0; j < entries.length; ++j) {
					rawPositions[j] = this.buckets[i][(int) (entries[j] >> 32) & 0xffffff].retentionTime;
					rawIntensities[j] = Float.intBitsToFloat((int) entries[j]);
				}
				// interpolate onto a regular grid
				final double[] gridPositions = new double[rawPositions.length];
				final float[] gridIntensities = new float[rawIntensities.length];
				PeptideTable.interpolate(rawPositions, rawIntensities, gridPositions, gridIntensities);

				// three-point smoothing
				float[] rI = gridIntensities;
				float[] newIntensities = new float[rI.length];
				if (rI.length > 2) {
					// The kernel weights 0.2740686, 0.4518628 and 0.2740686 sum to 1. The two ends
					// have only one neighbour and so keep about 73% of the weight: values 0, 10, 0
					// become about 2.74, 4.52, 2.74.
					newIntensities[0] = (float) (rI[1] * 0.2740686 + rI[0] * 0.4518628);
					newIntensities[newIntensities.length - 1] = (float) (rI[newIntensities.length - 2] * 0.2740686 + rI[newIntensities.length - 1] * 0.4518628);
					for (int j = 1; j < newIntensities.length - 1; ++j)
						newIntensities[j] = (float) ((rI[j - 1] + rI[j + 1]) * 0.2740686 + rI[j] * 0.4518628);
				} else {
					newIntensities = rI;
				}

				rI = newIntensities;
				// rI and newIntensities are the same array here, so clamping also changes the
				// smoothed values later stored in the Window.
				for (int j = 0; j < rI.length; ++j) {
					if (rI[j] < 0)
						rI[j] = 0;
				}

				// grid index of rt and the indices bounding rt - 4 and rt + 4
				int rtStart;
				final int lowerTarget;
				final int upperTarget;
				{
					// rtStart is rt's insertion point, clamped into the grid. lowerTarget is the
					// last point at or below rt - 4 (possibly -1), and upperTarget the first at or
					// above rt + 4 (possibly the length); both are exclusive limits for choosing
					// the peak. On grid 0..20 with rt 10.5 they are 6 and 15, so extrema 7 to 14
					// are eligible.
					int q = Arrays.binarySearch(gridPositions, rt);
					if (q < 0) q = -1*q - 1;
					rtStart = Math.max(0, Math.min(rI.length - 1, q));
					q = Arrays.binarySearch(gridPositions, rt-4.);
					if (q < 0) q = -1*q - 2;
					lowerTarget = q;
					q = Arrays.binarySearch(gridPositions, rt+4.);
					if (q < 0) q = -1*q - 1;
					upperTarget = q;
				}

				// the slopes of the clean I values
				float[] diffs = new float[rI.length - 1];
				for (int j = 0; j < rI.length - 1; ++j) {
					diffs[j] = rI[j + 1] - rI[j];
				}

				// walk away from rtStart on both sides, recording local maxima until a deep trough ends the plateau
				int rtStartOfPlateau = -1;
				int rtEndOfPlateau = -1;
				IntFloatHashMap extrema = new IntFloatHashMap();
				if (rI[rtStart] > 0) extrema.put(rtStart, rI[rtStart]);
				// lastMaxOrMin holds the latest recorded maximum, starting at rI[rtStart], and is
				// not reset between the rightward and leftward walks.
				double lastMaxOrMin = rI[rtStart];
				// The rightward walk needs at least three slopes after rtStart; otherwise the
				// plateau runs to the end.
				if (rtStart <= diffs.length - 4) {
					for (int j = rtStart + 1; j < diffs.length - 1; ++j) {
						// A local minimum at j is compared with the next local maximum k beyond
						// it, and ends the plateau when it is below half the smaller of the two
						// maxima. After a maximum of 100, a trough of 30 followed by 80 ends it
						// (30 < 40), while a trough of 45 does not.
						if ((diffs[j - 1] <	0 && diffs[j] >= 0) || (diffs[j - 1] <= 0 && diffs[j] > 0)) {
							seek: for (int k = j + 1; k < diffs.length; ++k) {
								if ((diffs[k - 1] > 0 && diffs[k] <= 0) || (diffs[k - 1] >= 0 && diffs[k] < 0)) {
									if (rI[j] < 0.5 * Math.min(lastMaxOrMin, rI[k])) {
										rtEndOfPlateau = j;
									}
									break seek;
								}
							}
						} else if ((diffs[j - 1] > 0 && diffs[j] <= 0) || (diffs[j - 1] >= 0 && diffs[j] < 0)) {
							extrema.put(j, rI[j]);
							lastMaxOrMin = rI[j];
						}
						if (rtEndOfPlateau >= 0) break;
					}
					if (rtEndOfPlateau < 0) {
						rtEndOfPlateau = rI.length - 1;
					}
				} else {
					rtEndOfPlateau = rI.length - 1;
				}
				// The leftward walk mirrors the rightward one down to j = 2 and runs only when
				// rtStart is at least 4.
				if (rtStart >= 4) {
					for (int j = rtStart - 1; j > 1; --j) {
						if ((diffs[j - 1] <	0 && diffs[j] >= 0) || (diffs[j - 1] <= 0 && diffs[j] > 0)) {
							seek: for (int k = j - 1; k > 0; --k) {
								if ((diffs[k - 1] > 0 && diffs[k] <= 0) || (diffs[k - 1] >= 0 && diffs[k] < 0)) {
									if (rI[j] < 0.5 * Math.min(lastMaxOrMin, rI[k])) {
										rtStartOfPlateau = j;
									}
									break seek;
								}
							}
						} else if ((diffs[j - 1] > 0 && diffs[j] <= 0) || (diffs[j - 1] >= 0 && diffs[j] < 0)) {
							extrema.put(j, rI[j]);
							lastMaxOrMin = rI[j];
						}
						if (rtStartOfPlateau >= 0) break;
					}
					if (rtStartOfPlateau < 0) {
						rtStartOfPlateau = 0;
					}
				} else {
					rtStartOfPlateau = 0;
				}
				int peakKey = -1;
				double peakValue = -1;
				int[] second;
				// The highest recorded extremum strictly between lowerTarget and upperTarget
				// becomes the peak.
				if (!extrema.isEmpty()) {
					for (final IntFloatPair p : extrema.keyValuesView()) {
						if (p.getTwo() > peakValue && p.getOne() > lowerTarget && p.getOne() < upperTarget) {
							peakKey = p.getOne();
							peakValue = p.getTwo();
						}
					}
					if (peakKey >= 0) {
						// The sides extend from the peak while values stay at or above 1% of its
						// height, capped at 1 (height 50 gives 0.5, height 500 gives 1), and are
						// kept within the plateau.
						final double cutOff = Math.min(peakValue * 0.01, 1.0d);

						int rightSide = peakKey;
						while (rightSide < rtEndOfPlateau && !(rI[rightSide] < cutOff)) ++rightSide;
						int leftSide = peakKey;
						while (leftSide > rtStartOfPlateau && !(rI[leftSide] < cutOff)) --leftSide;
						leftSide = Math.max(leftSide, rtStartOfPlateau);
						rightSide = Math.min(rightSide, rtEndOfPlateau);
						// The span must cover more than two points and contain rtStart; second
						// holds the peak index, the left bound and an exclusive right bound.
						if (rightSide - leftSide > 1 && rtStart >= leftSide
							&& rtStart <= rightSide) {
							second = new int[] {peakKey, leftSide, rightSide + 1};
						} else {
							second = null;
						}
					} else {
						second = null;
					}
				} else {
					// With no extrema at all, the whole grid is the candidate span.
					second = new int[] {-1, 0, rI.length};
				}

				if (second != null) {
					// Smallest and largest spectrum index of any peak in the target bins.
					final int[] index = indexRange(firstBucket, bucketEnd, this.entries[i]);
					// the peak may reach past the collected points: widen the window and try again
					if ((second[0] == -1 && ((int) (entries[second[1]] >> 32) & 0xffffff) > index[0]
							&& ((int) (entries[second[2] - 1] >> 32) & 0xffffff) < index[1]
						|| second[1] == 0 && ((int) (entries[second[1]] >> 32) & 0xffffff) > index[0]
						|| second[2] == rawIntensities.length && ((int) (entries[second[2] - 1] >> 32) & 0xffffff) < index[1])
						&& peaksInWindow < 512) {
						peaksInWindow = 2 * peaksInWindow;
						continue;
					}
					// The Window end is inclusive, hence second[2] - 1.
					window = new Window(second[1], second[2] - 1, entries, rawPositions,
						gridPositions, rawIntensities,  newIntensities);
				}
			}
			if (window == null) {
				return new Estimate();
			}
			// locate the apex inside the window
			float maxScore = -1;
			double maxRrt = -1;
			for (int j = window.start; j <= window.end; ++j) {
				if (window.smoothedValues[j] > maxScore) {
					maxScore = window.smoothedValues[j];
					maxRrt = window.gridPositions[j];
				}
			}
			if ((maxScore <= 0) || (Math.abs(maxRrt - rt) > 4.)){
				return new Estimate();
			}
			double shiftSum = 0;
			double pivotSum = 0;
			int pointCount = 0;
			// Shift centroid as in estimate, except that at least three points above 0.001 are
			// required.
			for (int j = 0; j < window.rawValues.length; ++j) {
				if ((window.rawPositions[j] >= window.gridPositions[window.start])
					&& (window.rawPositions[j] <= window.gridPositions[window.end])) {
					pivotSum += window.rawValues[j];
					shiftSum += (window.entries[j] >> 56) * window.rawValues[j];
					if (window.rawValues[j] > 0.001) {
						++pointCount;
					}
				}
			}
			if (pointCount < 3) {
				return new Estimate();
			} else if (pivotSum > 1e-5) {
				// Same conversion to ppm as in estimate, using m.
				final double shift = (shiftSum / pivotSum) * (1e6) / (m * 256.0 * this.scale);
				return new Estimate((float) (maxScore - ((window.smoothedValues[window.start] + window.smoothedValues[window.end]) * 0.5)),
					m * (1.0 + shift * 1e-6), shift, maxRrt, window.gridPositions[window.start], window.gridPositions[window.end]);
			} else {
				return new Estimate();
			}
		}
	}


	/**
	 * Returns the spectrum indices of the first and last entry over bins start..end; each bin is
	 * sorted by spectrum index, so these are the smallest and largest. With no non-empty bin it
	 * returns 999999 and -1, which keep every widening test in estimateRefined false for spectrum
	 * indices up to 999999.
	 */
	private static int[] indexRange(final int start, final int end, final long[][] idx) {
		int first = 999999, last = -1;
		for (int i = start; i <= end; ++i) {
			if (i >= idx.length || idx[i] == null) continue;
			if (((int)(idx[i][0] >> 32) & 0xfffff) < first) first =(int) (idx[i][0] >> 32) & 0xfffff;
			if (((int)(idx[i][idx[i].length - 1] >> 32) & 0xfffff) > last) last =(int) (idx[i][idx[i].length - 1] >> 32) & 0xfffff;
		}
		return new int[] {first, last};
	}

	/**
	 * Casts to a type parameter that is inferred as RuntimeException at the call site, so any
	 * Throwable, checked or not, is thrown as is without a throws clause. The declared return type
	 * lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable object) throws T {
		throw (T) object;
	}
}

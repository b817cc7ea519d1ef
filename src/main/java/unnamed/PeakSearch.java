package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

/**
 * Runs peak picking on each spectrum: keeps the largest peaks, then collapses isotopologue
 * packets to their first peak and scales the survivors by charge.
 */
public final class PeakSearch {

	/** Factorials 0! through 10!. */
	private static final int[] factorials = {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800};

	/** Per-thread reusable scratch for the KL test's expected probabilities and real intensities. */
	private static final ThreadLocal<double[]> scratch = ThreadLocal.withInitial(() -> new double[20]);

	/** A candidate isotopologue packet: its charge, the number of peaks and their indices. */
	static final class Candidate {
        /**
         * charge is the charge implied by the packet's spacing, and count is how many entries
         * of positions are in use, in ascending peak index order.
         */
        byte charge;
        byte count = 0;
        /**
         * Six slots. Appends in searchCandidates stop once count reaches maxPacketPeaks, which
         * runParallel passes as 6.
         */
        short[] positions = new short[6];
    }

	public static final class Peaks {
	    public final float[] mz;
        public final float[] intensity;
        Peaks(float[] mz, float[] intensity) {
            this.mz = mz;
            this.intensity = intensity;
        }

        @Override
        public final String toString() {
	        StringBuilder s = new StringBuilder();
	        s.append("mz: " + Arrays.toString(mz) + "\n" +
                    "int:" + Arrays.toString(intensity));
	        return s.toString();
        }
    }

	/** Pool of reusable Candidates so the search doesn't allocate per packet. */
	static final class CandidatePool {
        final ArrayList<Candidate> pool;

        /**
         * Next free Candidate. Every searchCandidates call resets it to 0, so Candidates from an
         * earlier call on this thread are overwritten and must not be held past that call.
         */
        int index = 0;

        CandidatePool() {
            pool = new ArrayList<>();
            for (int i = 0; i < 200; i++) {
                pool.add(new Candidate());
            }
        }
    }

    /**
     * One pool per thread, so concurrent searches on executor threads never hand out the same
     * Candidate.
     */
    private static ThreadLocal<CandidatePool> pool = ThreadLocal.withInitial(CandidatePool::new);

    /** Per-thread reusable buffer of packed (mass, index) values. */
    private static final ThreadLocal<LongArrayList> sortBuffer = ThreadLocal.withInitial(() -> new LongArrayList(4000));

    /**
     * Parallel driver over all spectra: select largest peaks (limit) -> pick peaks
     * (collapse isotopologues + charge scaling). Returns total elapsed seconds.
     */
    public static float runParallel(ExecutorService service, int threads, ArrayList<Spectrum3> spectra,
                                    int maxAssumedCharge, float tolerancePpm, float[] klThresholds,
                                    float[] isotopicMinimum, byte maximumChargeState, int largestPeaks) {
        try {
            long startTime = System.nanoTime();

            ArrayList<ArrayList<Spectrum3>> batches = new ArrayList<>();
            batches.add(new ArrayList<>());
            // For example, 1000 spectra on 4 threads gives 1000 / 128 + 1 = 8 per batch, about 32
            // batches per thread. The +1 keeps the size at least 1 for small inputs.
            int batchSize = (spectra.size() / (threads << 5)) + 1;

            // The lambda appends to batches, so this must stay a sequential, ordered pass. All
            // batches but the last hold exactly batchSize spectra. An empty list still submits one
            // empty batch.
            spectra.stream().forEachOrdered(spectrum -> {
                ArrayList<Spectrum3> batch = batches.get(batches.size() - 1);
                if (batch.size() == batchSize) {
                    batch = new ArrayList<>();
                    batches.add(batch);
                }
                batch.add(spectrum);
            });

            LongAdder sum = new LongAdder();
            ArrayList<Future<?>> futures = new ArrayList<>();

            for (ArrayList<Spectrum3> batch : batches) {
                futures.add(service.submit(() -> {
                    for (Spectrum3 sp : batch) {
                        // Keep only the largest peaks.
                        Peaks pkpks = selectAboveRank(sp.peakMz, sp.peakIntensities, largestPeaks);

                        // Pick peaks (collapse isotopologue packets; scale by charge).
                        pkpks = searchCandidates(maxAssumedCharge, pkpks.mz, pkpks.intensity,
                                tolerancePpm, (byte) 6, klThresholds,
                                5.0, sp.charge, maximumChargeState, true);
                        // Each spectrum is in exactly one batch, so only one task writes its
                        // arrays.
                        sp.peakMz = pkpks.mz;
                        sp.peakIntensities = pkpks.intensity;
                    }

                    sum.add(batch.size());
                }));
            }

            // get rethrows a task's failure wrapped in ExecutionException, which is then rethrown
            // unchecked.
            for (Future<?> future : futures) {
                future.get();
            }

            return (float) (System.nanoTime() - startTime) * 1E-9f;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

	/**
	 * Keeps only peaks whose intensity is above the (limit + 1)-th largest intensity.
	 */
	public static Peaks selectAboveRank(float[] mz, float[] intensity, int limit) {
		// A limit of 0 means no limit. The caller's own arrays come back, not copies.
		if (limit == 0 || limit >= intensity.length) {
			return new Peaks(mz, intensity);
		}
		float[] sortedIntensity = Arrays.copyOf(intensity, intensity.length);
		// Full sort then read the threshold at a fixed index (intensity.length - limit - 1).
		Arrays.sort(sortedIntensity);
		// For example, with 10 peaks and limit 3, selector is 6 (the fourth largest). The strict
		// test below keeps only the peaks above it, at most limit, and fewer on ties, in their
		// original order.
		int selector = sortedIntensity.length - limit - 1;

		FloatArrayList keptMz = new FloatArrayList(intensity.length);
		FloatArrayList keptIntensity = new FloatArrayList(intensity.length);
		for (int n = 0; n < intensity.length; n++) {
			// Strictly greater than the threshold.
			if (sortedIntensity[selector] < intensity[n]) {
				keptMz.add(mz[n]);
				keptIntensity.add(intensity[n]);
			}
		}

		return new Peaks(keptMz.toArray(), keptIntensity.toArray());
	}

	/**
	 * Core isotopologue-packet picker: finds packets of peaks spaced ~1.0034 Da / charge apart,
	 * trims each packet by the KL test, drops all but the first peak of each accepted packet,
	 * and re-emits the survivors sorted by mass.
	 */
	public static Peaks searchCandidates(int maxAssumedCharge, float[] mz, float[] intensity, float tolerancePpm,
	                                     byte maxPacketPeaks, final float[] klThresholds,
	                                     final double minFirstIntensity, byte scanPrecursorCharge,
	                                     byte userInputCharge, boolean keepParent) {
		CandidatePool pool = PeakSearch.pool.get();
		pool.index = 0;

		// Upper bound on the charge: one less than the precursor charge (or the user's maximum
		// charge if the scan precursor charge is unknown), at least 1.
		byte maxCharge = (byte) Math.max(1, (scanPrecursorCharge == 0 ? userInputCharge - 1 : scanPrecursorCharge - 1));

		// With fewer than two peaks no pair exists, so the input arrays are returned unchanged.
		if (mz.length < 2) return new Peaks(mz, intensity);

		// Relative tolerance from ppm.
		float relativeTolerance = (tolerancePpm * 1E-6f);

		// Peak packets are groups of peaks spaced apart by about 1 Da / charge.
		ArrayList<Candidate> containers = new ArrayList<>();

		// Identify all peak pairs spaced by the isotope spacing at some charge.
		for (int u = 0; u < mz.length; u++) {
			// The break below relies on mz being sorted ascending.
			for (int v = u + 1; v < mz.length; v++) {
				double gap = mz[v] - mz[u];
				double tolerance = mz[v] * relativeTolerance;

				if (gap > tolerance + 1.003354787826538) {
					// Spacing only increases from here on, so we can break.
					break;
				} else {
					// Nearest integer charge for this spacing.
					double nearestCharge = 1.003354787826538 / gap + 0.5;
					long charge = (long) nearestCharge;

					// continue, not break: a later v has a wider spacing and may imply an allowed,
					// lower charge.
					if (charge > maxCharge) {
						continue;
					}

					// Get the separation by division.
					float currentSeparation = 1.0033548F / charge;

					// Verify separation falls within tolerance.
					if (Math.abs(currentSeparation - gap) < tolerance) {
						// Extends every same-charge packet whose last peak is u. The pair also
						// always starts its own two-peak Candidate below, so a chain appears once
						// for each of its start peaks.
						for (Candidate s : containers) {
							if (charge == s.charge && s.count < maxPacketPeaks) {
								// Same charge, packet not full, and this pair continues its last peak.
								if (u == s.positions[s.count - 1]) {
									s.positions[s.count++] = (short) v;
								}
							}
						}

						short up = (short) v;
						short down = (short) u;
						byte packetCharge = (byte) charge;

                        Candidate w;

                        if (pool.index == pool.pool.size()) {
                            pool.pool.add(new Candidate());
                        }

                        w = pool.pool.get(pool.index++);
                        w.charge = packetCharge;
                        w.count = 2;
                        w.positions[0] = down;
                        w.positions[1] = up;

						containers.add(w);
					}
				}
			}
		}

		boolean[] removed = new boolean[mz.length];
		short[] originator = new short[mz.length];

		// -1 means no originator.
		Arrays.fill(originator, (short) -1);

		Candidate[] best = new Candidate[mz.length];
		short[] assigned = new short[mz.length];

		// Sort on the first index, then the packet size (largest first), then the charge.
		containers.sort(Comparator.comparingInt((Candidate a) -> a.positions[0]).
				thenComparing(Comparator.comparingInt((Candidate a) -> a.count).reversed()).
				thenComparingInt(a -> a.charge));

		// Iterate through all containers in order of first value and largest size first.
		for (Candidate c : containers) {
			// Trim the packet to the length the KL test accepts.
			c.count = estimateOrder(c.positions, c.count, c.charge, mz, intensity, klThresholds);

			// Only packets with an intense enough first peak that keep more than one peak.
			if (intensity[c.positions[0]] > minFirstIntensity && c.count > 1) {
				// Prune the remaining peaks; remember the first packet that claimed each.
				for (int k = 1; k < c.count; k++) {
					removed[c.positions[k]] = true;

					// Containers are visited by ascending first index, so the earliest-starting
					// packet owns a shared peak.
					if (originator[c.positions[k]] == -1) {
						originator[c.positions[k]] = c.positions[0];
					}
				}

				// Set as best.
				if (best[c.positions[0]] == null || best[c.positions[0]].count < c.count) {
					best[c.positions[0]] = c;
					assigned[c.positions[0]] = c.charge;
				}
			}
		}

		// Peaks that start a packet are kept.
		for (short originatorIndex : originator) {
			if (originatorIndex != -1) {
				removed[originatorIndex] = false;
			}
		}

		Peaks pkpks;

		if (keepParent) {
			pkpks = collectPeaks(maxAssumedCharge, removed, assigned, mz, intensity);
		} else {
			LongArrayList filteredMzAndIntensity = sortBuffer.get();
			filteredMzAndIntensity.clear();

			for (int i = 0; i < mz.length; i++) {
				if (!removed[i]) {
					// Upper 32 bits hold the mass bits and lower 32 bits hold the index. For
					// non-negative floats the bit patterns order like the values, so sorting the
					// longs sorts by mass, with ties broken by index.
					long packed = ((long) Float.floatToRawIntBits(mz[i])) << 32 | ((long) i);
					filteredMzAndIntensity.add(packed);
				}
			}

			filteredMzAndIntensity.sortThis();

			float[] fmz = new float[filteredMzAndIntensity.size()];
			float[] fint = new float[filteredMzAndIntensity.size()];
			for (int i = 0; i < filteredMzAndIntensity.size(); i++) {
				long r = filteredMzAndIntensity.get(i);

				fmz[i] = Float.intBitsToFloat((int) (r >> 32));
				// Casting to int keeps only the lower 32 bits, which is the index.
				fint[i] = intensity[(int) r];
			}

			pkpks = new Peaks(fmz, fint);
		}

		return pkpks;
	}

	/**
	 * Compares growing prefixes of the packet with a Poisson isotope pattern by KL divergence.
	 * Returns the number of peaks before the first prefix whose divergence exceeds its
	 * threshold, or count if none does.
	 */
	private static byte estimateOrder(short[] positions, byte count, byte charge, float[] mz, float[] intensity, float[] klThresholds) {
		// Prefix l has l + 1 peaks, so at least two peaks are always compared.
		for (byte l = 1; l < count; l++) {
            // Poisson rate from the first peak's mass and the packet's charge.
            double lambda = 0.0005555555555555556 * mz[positions[0]] * charge;
            double expNegLambda = Math.exp(-lambda);

            double realSum = 0.0;
            double expectedSum = 0.0;
            double divergence = 0.0;

            // 20 doubles hold 10 (expected, real) pairs, and factorials covers indices 0 to 10.
            // count is at most 6 here.
            double[] workspace = scratch.get();
            double lambdaPower = 1.0;

            for (int i = 0; i <= l; i++) { // For each peak along the series...
                double expectedp = expNegLambda * lambdaPower / factorials[i];
                double realp = intensity[positions[i]];

                workspace[2 * i + 0] = expectedp;
                workspace[2 * i + 1] = realp;

                expectedSum += expectedp;
                realSum += realp;
                lambdaPower *= lambda;
            }

            for (int i = 0; i <= l; i++) { // For each peak along the series...
                double expectedp = workspace[2 * i + 0];
                double realp = workspace[2 * i + 1];

                // Both series are normalised to sum to 1, so only the shapes are compared, not the
                // absolute intensities.
                expectedp = expectedp / expectedSum;
                realp = realp / realSum;

                double ratio = (realp / expectedp);
                // A zero real intensity gives 0 × -Infinity = NaN, as does an all-zero prefix.
                double dlog = realp * Math.log10(ratio);

                divergence += dlog;
            }

            // An undefined divergence counts as 1.0.
            if (Double.isNaN(divergence)) {
                divergence = 1.0;
            }

            // Stop at the first prefix whose divergence exceeds its threshold.
            if (divergence > klThresholds[Math.min(l - 1, klThresholds.length - 1)]) {
                return (byte) l;
            }
		}

		return (byte) count;
	}

	/**
	 * Builds the picked peak list: each surviving peak is scaled to its singly charged mass;
	 * without an assigned charge one entry per charge 1..maxAssumedCharge is emitted, otherwise
	 * only the assigned charge. Sorted by mass on the way out via a packed long array.
	 */
	private static Peaks collectPeaks(int maxAssumedCharge, boolean[] removed, short[] charges, float[] mz, float[] intensity) {
		// Get a clear list.
		LongArrayList filteredMzAndIntensity = sortBuffer.get();
		filteredMzAndIntensity.clear();

		for (int i = 0; i < mz.length; i++) {
			if (!removed[i]) {
				// We store the charge-scaled mass in the top 32 bits and the lookup index in the bottom bits.
				if (charges[i] == 0) {
					// Charge is unknown; assume all charge states up to the biggest are valid.
					for (int d = 1; d <= maxAssumedCharge; d++) {
						// Converts m/z at charge d to the singly charged m/z using the proton
						// mass. For example, 500.5 at charge 2 gives (500.5 - 1.0072764) × 2 +
						// 1.0072764 ≈ 999.9927.
						float amass = (float) (1.0072764F + (mz[i] - 1.0072764F) * d);
						long packed = ((long) Float.floatToRawIntBits(amass)) << 32 | ((long) i);
						filteredMzAndIntensity.add(packed);
					}
				} else {
					// Charge is known.
					float amass = (float) (1.0072764F + (mz[i] - 1.0072764F) * charges[i]);
					long packed = ((long) Float.floatToRawIntBits(amass)) << 32 | ((long) i);
					filteredMzAndIntensity.add(packed);
				}
			}
		}

		// The vertices in mass-space should be sorted regardless of restrictions.
		filteredMzAndIntensity.sortThis();

		float[] fmz = new float[filteredMzAndIntensity.size()];
		float[] fint = new float[filteredMzAndIntensity.size()];
		for (int i = 0; i < filteredMzAndIntensity.size(); i++) {
			long r = filteredMzAndIntensity.get(i);

			fmz[i] = Float.intBitsToFloat((int) (r >> 32));
			fint[i] = intensity[(int) r];
		}

		return new Peaks(fmz, fint);
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is unchecked, and the original throwable is thrown
		// unchanged.
		throw (T) thrown;
	}
}

package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Drops neutral-loss ghost peaks in place mutating spectrum arrays
 */
public final class PeakFilter {

	/**
	 * Filters water and ammonia loss peaks of all spectra in parallel batches.
	 */
	public PeakFilter(ExecutorService service, int threads, float maximumPpmError, ArrayList<Spectrum3> spectra) {
	    try {
		    // For example, 4 threads gives 16 per thread, 64 tasks in all. Above 16 threads it
		    // stays at 4 per thread.
		    int itemsPerBatch = Math.max(4, 64 / threads);
		    List<Future<?>> futures = new ArrayList<>(itemsPerBatch * threads);

		    for (int t = 0; t < itemsPerBatch * threads; t++) {
			    // long avoids int overflow of size × t. The ranges are contiguous and cover 0 to
			    // size exactly, and some are empty when there are fewer spectra than tasks.
			    int start = (int) (((long) spectra.size()) * t / (itemsPerBatch * threads));
			    int end = (int) (((long) spectra.size()) * (t + 1) / (itemsPerBatch * threads));

			    Future<?> rt = service.submit(() -> {
				    for (int i = start; i < end; i++) {
					    Spectrum3 p_ = spectra.get(i);

					    if (p_ != null && p_.peakMz != null && p_.peakMz.length > 0) {
						    filterPeaks(p_, maximumPpmError);
					    }
				    }
			    });

			    futures.add(rt);
		    }

		    for (Future<?> future : futures) {
			    future.get();
		    }
	    } catch (Throwable e) {
		    throw sneakyThrow(e);
	    }

    }

	/**
	 * Removes peaks found at a water or ammonia loss from a more intense peak and replaces
	 * the spectrum's m/z and intensity arrays with the survivors.
	 * */
	public static void filterPeaks(Spectrum3 p_, float maximumPpmError) {
		// Marks go into the copy, so peakMz stays sorted and intact for the binary searches in
		// markSuppressed.
		float[] backup = new float[p_.peakMz.length];
		System.arraycopy(p_.peakMz, 0, backup, 0, backup.length);

		// Mark water and ammonia loss peaks.
		for (int i = 0; i < p_.peakMz.length; i++) {
			markSuppressed(p_, i, 18.010565F, backup, maximumPpmError);
			markSuppressed(p_, i, 17.026548F, backup, maximumPpmError);
		}

		// Count survivors (entries still positive after marking).
		int counter = 0;
		// Marked entries are -1. A peak whose m/z is 0 or below would also be dropped here.
		for (float v : backup) {
			if (v > 0F) {
				counter++;
			}
		}

		// Build the downsized result.
		float[] set1 = new float[counter];
		float[] set2 = new float[counter];
		int index = 0;
		for (int i = 0; i < backup.length; i++) {
			if (backup[i] > 0F) {
				set1[index] = backup[i];
				set2[index] = p_.peakIntensities[i];
				index++;
			}
		}

		p_.peakMz = set1;
		p_.peakIntensities = set2;
	}

	private static void markSuppressed(Spectrum3 p_, int i, float k, float[] backup, float maximumPpmError) {
		// Remove peaks found at delta k of a higher-intensity peak (neutral-loss ghosts).
		int max = Arrays.binarySearch(p_.peakMz, p_.peakMz[i] - k - maximumPpmError);
		int min = Arrays.binarySearch(p_.peakMz, p_.peakMz[i] - k + maximumPpmError);

		// Not found: first index above the lower bound.
		if (max < 0) max = -1 * max - 1;
		// Not found: last index below the upper bound.
		if (min < 0) min = -1 * min - 2;
		// max ends as the first index in the window and min as the last. An empty window leaves
		// max > lim, so nothing is marked. Only peaks strictly less intense than peak i are
		// marked.
		for (int j = max, lim = Math.min(p_.peakMz.length - 1, min); j <= lim; j++) {
			if (p_.peakIntensities[i] > p_.peakIntensities[j]) {
				// Mark as deleted by giving it a negative value.
				backup[j] = -1;
			}
		}
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

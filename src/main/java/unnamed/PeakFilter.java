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
	public PeakFilter(ExecutorService service, int threads, float massTolerance, ArrayList<Spectrum3> spectra) {
	    try {
		    // For example, 4 threads gives 16 per thread, 64 tasks in all. Above 16 threads it
		    // stays at 4 per thread.
		    int tasksPerThread = Math.max(4, 64 / threads);
		    List<Future<?>> futures = new ArrayList<>(tasksPerThread * threads);

		    for (int t = 0; t < tasksPerThread * threads; t++) {
			    // long avoids int overflow of size × t. The ranges are contiguous and cover 0 to
			    // size exactly, and some are empty when there are fewer spectra than tasks.
			    int start = (int) (((long) spectra.size()) * t / (tasksPerThread * threads));
			    int end = (int) (((long) spectra.size()) * (t + 1) / (tasksPerThread * threads));

			    Future<?> future = service.submit(() -> {
				    for (int i = start; i < end; i++) {
					    Spectrum3 spectrum = spectra.get(i);

					    if (spectrum != null && spectrum.peakMz != null && spectrum.peakMz.length > 0) {
						    filterPeaks(spectrum, massTolerance);
					    }
				    }
			    });

			    futures.add(future);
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
	public static void filterPeaks(Spectrum3 spectrum, float massTolerance) {
		// Marks go into the copy, so peakMz stays sorted and intact for the binary searches in
		// markSuppressed.
		float[] markedMz = new float[spectrum.peakMz.length];
		System.arraycopy(spectrum.peakMz, 0, markedMz, 0, markedMz.length);

		// Mark water and ammonia loss peaks.
		for (int i = 0; i < spectrum.peakMz.length; i++) {
			markSuppressed(spectrum, i, 18.010565F, markedMz, massTolerance);
			markSuppressed(spectrum, i, 17.026548F, markedMz, massTolerance);
		}

		// Count survivors (entries still positive after marking).
		int counter = 0;
		// Marked entries are -1. A peak whose m/z is 0 or below would also be dropped here.
		for (float v : markedMz) {
			if (v > 0F) {
				counter++;
			}
		}

		// Build the downsized result.
		float[] keptMz = new float[counter];
		float[] keptIntensities = new float[counter];
		int index = 0;
		for (int i = 0; i < markedMz.length; i++) {
			if (markedMz[i] > 0F) {
				keptMz[index] = markedMz[i];
				keptIntensities[index] = spectrum.peakIntensities[i];
				index++;
			}
		}

		spectrum.peakMz = keptMz;
		spectrum.peakIntensities = keptIntensities;
	}

	private static void markSuppressed(Spectrum3 spectrum, int i, float lossMass, float[] markedMz, float massTolerance) {
		// Remove peaks found at delta lossMass of a higher-intensity peak (neutral-loss ghosts).
		int first = Arrays.binarySearch(spectrum.peakMz, spectrum.peakMz[i] - lossMass - massTolerance);
		int last = Arrays.binarySearch(spectrum.peakMz, spectrum.peakMz[i] - lossMass + massTolerance);

		// Not found: first index above the lower bound.
		if (first < 0) first = -1 * first - 1;
		// Not found: last index below the upper bound.
		if (last < 0) last = -1 * last - 2;
		// first ends as the first index in the window and last as the last. An empty window leaves
		// first > lim, so nothing is marked. Only peaks strictly less intense than peak i are
		// marked.
		for (int j = first, lim = Math.min(spectrum.peakMz.length - 1, last); j <= lim; j++) {
			if (spectrum.peakIntensities[i] > spectrum.peakIntensities[j]) {
				// Mark as deleted by giving it a negative value.
				markedMz[j] = -1;
			}
		}
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

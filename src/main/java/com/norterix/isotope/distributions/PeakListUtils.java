/*
 * Adds up a peak list's intensities, reusing the cached sum of a PeakListDynamic.
 */
package com.norterix.isotope.distributions;

public class PeakListUtils {

    private PeakListUtils() {
    }

    public static double totalProbability(PeakList peakList) {
        if (peakList instanceof PeakListDynamic) {
            return peakList.getSum();
        } else {
            // Stored values are added as they are, whatever the scale.
            double tot = 0;
            for (int i = 0; i < peakList.getLength(); i++) {
                tot += peakList.getValue(i);
            }
            return tot;
        }
    }

}

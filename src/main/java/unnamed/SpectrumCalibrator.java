/*
 * Recalibrates the precursor and fragment m/z values of MS2 spectra using a set of peptide
 * matches, writes the corrected spectra, and reports ppm error statistics before and after
 * correction. The constructor runs four parallel stages on the shared executor. Each stage splits
 * its keys into up to eight chunks per thread and merges the chunk results in submission order.
 * First, when MS1 spectra exist, an MS1 pass measures a per-spectrum precursor ppm shift and an
 * optional isotope offset. A fitting pass over half the matched scan IDs then averages ppm errors
 * into retention-time by m/z grids, a correction pass divides every MS2 m/z by the interpolated
 * error, and an evaluation pass scores the other half. Each stage reads maps or grids built by the
 * one before it, so the order cannot change.
 */
package unnamed;

import edu.umich.andykong.msfragger.MSFragger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.DoubleDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntByteHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.FrequencyIndex.Estimate;
import unnamed.SearchRunner.PeptideMatch;

public final class SpectrumCalibrator {
    /**
     * Shared template table: massToIndex turns a precursor mass into an index into templates,
     * whose peaks give the expected isotope envelope for that mass.
     */
    private static final DefaultAveragineTable averagine = new DefaultAveragineTable();


    /**
     * Despite the Mean/Std names, these four fields hold the median and the median absolute
     * deviation of ppm errors after calibration, computed on the held-out half of the matches.
     */
    public final double precursorMean;
    public final double precursorStd;
    public final double fragmentMean;
    public final double fragmentStd;

    /**
     * The same median and median absolute deviation statistics, measured on the original m/z
     * values of the same held-out matches, so the two sets can be compared.
     */
    public final double uncalibratedPrecursorMean;
    public final double uncalibratedPrecursorStd;
    public final double uncalibratedFragmentMean;
    public final double uncalibratedFragmentStd;

    public SpectrumCalibrator(ExecutorService executorService,
                              String outputPath, Spectrum3[] ms1Spectra,
                              Map<Integer, Spectrum3> ms2Spectra,
                              Map<Integer, PeptideMatch> peptideMap,
                              double[] nTermIonOffsets, double[] cTermIonOffsets, double precursorTol,
                              double fragmentTol, int numThreads, boolean outputMzML, boolean outputMzBin,
                              boolean correctIsotopeErrors, boolean computeGridSingle, boolean deisotope, boolean decharge, boolean deneutralloss) {
        try {
            // Stays null without MS1 spectra; every later stage then skips the MS1-based shift and
            // isotope logic and uses only search deltas.
            FrequencyIndex frequencyIndex = null;
            if (ms1Spectra != null && ms1Spectra.length > 0)
                frequencyIndex = new FrequencyIndex(executorService, numThreads, ms1Spectra, precursorTol);

            Integer[] peptideArray = peptideMap.keySet().toArray(new Integer[0]);
            // Sorting makes the even/odd split below deterministic for a given set of scan IDs.
            Arrays.parallelSort(peptideArray);
            // Sorted positions 0,2,4,... go to the evaluation set and 1,3,5,... to the fitting
            // set, so no match both trains and scores the calibration. With an odd count the last
            // ID is in neither; for example, keys [3,7,9,12,20] give even [3,9] and odd [7,12].
            int[] evenNumberedPeptideArray = new int[peptideArray.length/2];
            int[] oddPeptideArray = new int[peptideArray.length/2];
            for (int i = 0; i < oddPeptideArray.length; i++) {
                evenNumberedPeptideArray[i] = peptideArray[i<<1];
                oddPeptideArray[i] = peptideArray[(i<<1)+1];
            }

            Integer[] ids = ms2Spectra.keySet().toArray(new Integer[0]);
            // Up to eight chunks per thread, but never more chunks than spectra; with no spectra,
            // no task is submitted.
            int numTasks = Math.min(numThreads<<3, ids.length);
            List<Future<Object[]>> tasks = new ArrayList<>(numTasks);
            // Copy into an effectively final local so the lambdas can capture it.
            FrequencyIndex finalFrequencyIndex = frequencyIndex;
            for (int k = 0; k < numTasks; k++) {
                int finalK = k;
                tasks.add(executorService.submit(() -> {
                    IntDoubleHashMap precursorShifts = new IntDoubleHashMap();
                    IntByteHashMap isotopeErrors = new IntByteHashMap();
                    double maxRT = 0;
                    double maxMz = 0;
                    double maxFragmentMz = 0;
                    // Chunk bounds use long arithmetic so k*length cannot overflow int; for
                    // example, 10 IDs in 4 tasks give the ranges [0,2), [2,5), [5,7) and [7,10).
                    int start = (int) (((long)finalK)*ids.length/numTasks);
                    int end = (int) (((long)finalK+1)*ids.length/numTasks);
                    try {
                        for (int i = start; i < end; i++) {
                            Integer id = ids[i];
                            Spectrum3 spectrum3 = ms2Spectra.get(id);
                            double mz = spectrum3.selectedMz;

                            // slot 8 holds the selected peak, lower slots the lighter and higher slots the heavier isotopes
                            Estimate[] estimates = new Estimate[17];
                            for (int i2 = 0; i2 < 17; i2++) {
                                estimates[i2] = new Estimate();
                            }

                            // The charge of the peptide match is preferred over the charge
                            // recorded in the spectrum.
                            int z = peptideMap.containsKey(id)? peptideMap.get(id).charge : spectrum3.charge;
                            // Spectra without a usable charge are skipped entirely, so they also
                            // leave maxMz, maxRT and maxFragmentMz unchanged.
                            if (z <= 0)
                                continue;

                            if (finalFrequencyIndex != null) {
                                boolean findIsotopeError = correctIsotopeErrors;
                                // Isotope-offset search is only attempted when the precursor mass,
                                // computed from m/z and charge, lies between 200 and 15000.
                                if (findIsotopeError && (mz-1.0072764158248901)*z > 15000)
                                    findIsotopeError = false;
                                if (findIsotopeError && (mz-1.0072764158248901)*z < 200)
                                    findIsotopeError = false;
                                int state = 0;
                                // Walks up from the selected peak over at most two heavier isotope
                                // steps of 1.0033548/z each, stopping at the first slot with no
                                // MS1 signal.
                                for (int i2 = 8; i2 < 11; i2++) {
                                    estimates[i2] = finalFrequencyIndex.estimateRefined(mz+(i2-8)*1.0033548f/z, spectrum3.retentionTime, spectrum3.compensationVoltage, precursorTol);
                                    if (estimates[i2].score <= 0)
                                        break;
                                    if (i2 > 8) {
                                        // A drop of more than 5% sets state to falling. A later
                                        // rise of more than 5% after a drop means a second
                                        // envelope has started, so that slot is blanked and the
                                        // walk ends.
                                        if (estimates[i2-1].score > estimates[i2].score*1.05) {
                                            state = -1;
                                        } else if (estimates[i2-1].score < estimates[i2].score*0.95) {
                                            if (state < 0) {
                                                estimates[i2] = new Estimate();
                                                break;
                                            } else {
                                                state = 1;
                                            }
                                        }
                                    }
                                }
                                if (findIsotopeError) {
                                    // Extends the envelope downward to find lighter isotopes.
                                    // state1 starts from how slot 8 compares with slot 9, so a
                                    // rise toward lower slots after a fall toward lower slots ends
                                    // the walk.
                                    if (estimates[8].score > 0) {
                                        int state1 = 0;
                                        if (estimates[8].score > estimates[9].score*1.05) {
                                            state1 = 1;
                                        } else if (estimates[8].score < estimates[9].score*0.95) {
                                            state1 = -1;
                                        }
                                        for (int i2 = 7; i2 >= 0; i2--) {
                                            estimates[i2] = finalFrequencyIndex.estimateRefined(mz+(i2-8)*1.0033548f/z, spectrum3.retentionTime, spectrum3.compensationVoltage, precursorTol);
                                            if (estimates[i2].score <= 0)
                                                break;
                                            // Toward lower slots, a score rising by more than 5%
                                            // after a fall blanks the slot and stops; otherwise
                                            // the direction is recorded for the next step.
                                            if (estimates[i2].score > estimates[i2+1].score*1.05) {
                                                if (state1 < 0) {
                                                    estimates[i2] = new Estimate();
                                                    break;
                                                } else {
                                                    state1 = 1;
                                                }
                                            } else if (estimates[i2].score < estimates[i2+1].score*0.95) {
                                                state1 = -1;
                                            }
                                        }
                                    }
                                    // The upward extension into slots 11 to 16 runs only when the
                                    // first walk reached slot 10; state1 is seeded from the slot 9
                                    // against slot 10 trend.
                                    if (estimates[10].score > 0) {
                                        int state1 = 0;
                                        if (estimates[9].score > estimates[10].score*1.05) {
                                            state1 = -1;
                                        } else if (estimates[9].score < estimates[10].score*0.95) {
                                            state1 = 1;
                                        }
                                        for (int i2 = 11; i2 < 17; i2++) {
                                            estimates[i2] = finalFrequencyIndex.estimateRefined(mz+(i2-8)*1.0033548f/z, spectrum3.retentionTime, spectrum3.compensationVoltage, precursorTol);
                                            if (estimates[i2].score <= 0)
                                                break;
                                            if (estimates[i2-1].score > estimates[i2].score*1.05) {
                                                state1 = -1;
                                            } else if (estimates[i2-1].score < estimates[i2].score*0.95) {
                                                if (state1 < 0) {
                                                    estimates[i2] = new Estimate();
                                                    break;
                                                } else {
                                                    state1 = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                                int isotopeError = 0;
                                if (findIsotopeError) {
                                    // n counts the consecutive detected slots from the selected
                                    // peak upward, so the template is never longer than the
                                    // envelope seen above that peak.
                                    int n = 0;
                                    for (int i2 = 8; i2 < 17; i2++) {
                                        if (estimates[i2].score <= 0)
                                            break;
                                        n++;
                                    }
                                    if (n > 1) {
                                        // correlate the observed isotope envelope with the averagine template at each possible offset
                                        double[] template0;
                                        int idx0;
                                        {
                                            double mass = (mz-1.0072764158248901)*z;
                                            // Only the first min(peakCount, n) template values are
                                            // used, read through getNoise, to build the reference
                                            // shape.
                                            Spectrum2 spectra3 = (idx0 = averagine.massToIndex(mass)) < 0 || idx0 >= averagine.templates.length? null : averagine.templates[idx0];
                                            template0 = new double[Math.min(spectra3.getPeakCount(), n)];
                                            for (int i2 = 0; i2 < template0.length; i2++) {
                                                template0[i2] = spectra3.getNoise(i2);
                                            }
                                        }
                                        // corrs[i] is the correlation when the true monoisotopic
                                        // peak sits i slots below the selected one. The -2 fill
                                        // keeps offsets below the first missing slot from ever
                                        // winning.
                                        double[] corrs = new double[9];
                                        Arrays.fill(corrs, -2);
                                        for (int i2 = 0; i2 < corrs.length; i2++) {
                                            if (estimates[8-i2].score <= 0)
                                                break;
                                            corrs[i2] = PeptideTable.correlation(estimates, 8-i2, template0.length+8-i2, template0);
                                        }
                                        // Starting bestCorr at 0 means only positive correlations
                                        // are considered.
                                        double bestCorr = 0;
                                        int bestOffset = 0;
                                        for (int i2 = 0; i2 < corrs.length; i2++) {
                                            if (corrs[i2] > bestCorr) {
                                                bestCorr = corrs[i2];
                                                bestOffset = i2;
                                            }
                                        }
                                        isotopeError = bestOffset;
                                        // An offset is kept only when it is non-zero and its
                                        // correlation exceeds 0.5; otherwise the spectrum is
                                        // treated as having no isotope error and nothing is stored
                                        // for it.
                                        if (isotopeError == 0 || corrs[bestOffset] <= 0.5) {
                                            isotopeError = 0;
                                        } else {
                                            isotopeErrors.put(id, (byte) isotopeError);
                                        }
                                    }
                                }

                                // Averages the ppm shift of the monoisotopic slot with up to two
                                // following isotopes. The walk stops at the first missing slot or
                                // at one that differs from the monoisotopic shift by 5 ppm or
                                // more. For example, shifts 3.0, 4.0 and 9.0 give (3.0+4.0)/2 =
                                // 3.5.
                                if (estimates[8-isotopeError].score > 0) {
                                    int n = 1;
                                    double avg = estimates[8-isotopeError].ppmShift;
                                    for (int i2 = 1; i2 < 3; i2++) {
                                        if (estimates[8-isotopeError+i2].score <= 0)
                                            break;
                                        if (Math.abs(estimates[8-isotopeError+i2].ppmShift-estimates[8-isotopeError].ppmShift) >= 5)
                                            break;
                                        n++;
                                        avg += estimates[8-isotopeError+i2].ppmShift;
                                    }
                                    precursorShifts.put(id, avg/n);
                                }
                            }


                            if (mz > maxMz)
                                maxMz = mz;
                            if (spectrum3.retentionTime > maxRT)
                                maxRT = spectrum3.retentionTime;
                            // The last peak is taken as the largest fragment m/z, which assumes
                            // peakMz is non-empty and sorted ascending.
                            float[] peaks = ms2Spectra.get(id).peakMz;
                            maxFragmentMz = Math.max(maxFragmentMz, peaks[peaks.length-1]);
                        }
                    } catch (Exception e) {
                        // Any failure inside a chunk terminates the whole JVM with status 1
                        // instead of returning through the Future.
                        System.err.println("There was an error in mass calibration.");
                        System.err.println(e.getMessage());
                        System.exit(1);
                    }
                    return new Object[] {precursorShifts, isotopeErrors, maxRT, maxMz, maxFragmentMz};
                }));
            }
            IntDoubleHashMap precursorMap = new IntDoubleHashMap();
            IntByteHashMap isotopeErrorMap = new IntByteHashMap();
            double maxRT = 0;
            double maxMz = 0;
            double maxFragmentMz = 0;
            // get blocks in submission order, so each map merge and maximum update sees the full
            // result of one chunk at a time.
            for (Future<Object[]> task : tasks) {
                Object[] arr = task.get();
                // Precursor shifts are merged only when a frequency index exists, and isotope
                // offsets only when correctIsotopeErrors is set. Otherwise both maps stay empty and
                // every lookup falls back to 0.
                if (frequencyIndex != null) {
                    IntDoubleHashMap precursorShifts = (IntDoubleHashMap) arr[0];
                    precursorMap.putAll(precursorShifts);
                    if (correctIsotopeErrors) {
                        IntByteHashMap isotopeErrors = (IntByteHashMap) arr[1];
                        isotopeErrorMap.putAll(isotopeErrors);
                    }
                }
                if ((double)arr[2] > maxRT)
                    maxRT = (double) arr[2];
                if ((double)arr[3] > maxMz)
                    maxMz = (double) arr[3];
                if ((double)arr[4] > maxFragmentMz) {
                    maxFragmentMz = (double) arr[4];
                }
            }


            // The fitting pass chunks only the odd-position matches. If there are none, no grid
            // task runs and every grid cell stays 0, which means no correction.
            int numGridTasks = Math.min(numThreads<<3, oddPeptideArray.length);
            List<Future<double[][][]>> gridTasks = new ArrayList<>(numTasks);
            double finalMaxRT = maxRT;
            double finalMaxMz = maxMz;
            double finalMaxFragmentMz = maxFragmentMz;
            for (int k = 0; k < numGridTasks; k++) {
                int finalK = k;
                FrequencyIndex finalFrequencyIndex1 = frequencyIndex;
                gridTasks.add(executorService.submit(() -> {
                    double[][] precursorGrid;
                    double[][] precursorCounts;
                    if (computeGridSingle) {
                        // The sizing matches the 5 min by 200 m/z cells, plus two extra cells so
                        // bilinear spreading into cell i+1 stays in range. For example, maxRT 62
                        // gives 12+2 = 14 rows. Without computeGridSingle a single cell holds one
                        // global mean.
                        precursorGrid = new double[(int) (finalMaxRT * 0.2) + 2][(int) (finalMaxMz * 0.005) + 2];
                        precursorCounts = new double[precursorGrid.length][precursorGrid[0].length];
                    } else {
                        precursorGrid = new double[1][1];
                        precursorCounts = new double[1][1];
                    }
                    double[][] fragmentGrid;
                    double[][] fragmentCounts;
                    fragmentGrid = new double[(int) (finalMaxRT * 0.2) + 2][(int) (finalMaxFragmentMz * 0.005) + 2];
                    fragmentCounts = new double[fragmentGrid.length][fragmentGrid[0].length];
                    int start = (int) (((long)finalK)*oddPeptideArray.length/numGridTasks);
                    int end = (int) (((long)finalK+1)*oddPeptideArray.length/numGridTasks);
                    for (int i = start; i < end; i++) {
                        int index = oddPeptideArray[i];
                        Spectrum3 spectrum3 = ms2Spectra.get(index);
                        PeptideMatch peptideMatch = peptideMap.get(index);
                        // Isotope offsets apply only when correction was requested; otherwise the
                        // offset is 0 and both derived shifts stay 0.
                        byte isotopeError = correctIsotopeErrors? isotopeErrorMap.getIfAbsent(index, (byte) 0) : (byte) 0;

                        double isotopeErrorDa = 0;
                        double isotopeErrorMz = 0;
                        int z = peptideMap.containsKey(index)? peptideMap.get(index).charge : spectrum3.charge;
                        if (z > 0) {
                            isotopeErrorDa = isotopeError*1.0033548f;
                            isotopeErrorMz = isotopeErrorDa/z;
                        }

                        // Without MS1 data the precursor error is the search delta in ppm. The
                        // delta has the mass offset and the isotope shift in Da removed, and is
                        // divided by the peptide mass.
                        if (finalFrequencyIndex1 == null) {
                            double deltaPPM = 1e6*((peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa)/peptideMatch.peptideMass);
                            // Matches are used only when the error is inside the precursor
                            // tolerance in ppm and also under 0.5 Da in absolute terms.
                            if (Math.abs(deltaPPM) < precursorTol &&  Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < 0.5) {
                                if (computeGridSingle) {
                                    accumulateBilinear(spectrum3.retentionTime, spectrum3.selectedMz - isotopeErrorMz, deltaPPM, precursorGrid, precursorCounts);
                                } else {
                                    accumulateDirect(deltaPPM, precursorGrid, precursorCounts);
                                }
                            }
                        } else if (precursorMap.containsKey(index)) {
                            double c = precursorMap.get(index);
                            double deltaPPM = 1e6*((peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa)/peptideMatch.peptideMass) + c;
                            if (Math.abs(deltaPPM) < precursorTol &&  Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < 0.5) {
                                if (computeGridSingle) {
                                    accumulateBilinear(spectrum3.retentionTime, spectrum3.selectedMz - isotopeErrorMz, deltaPPM, precursorGrid, precursorCounts);
                                } else {
                                    accumulateDirect(deltaPPM, precursorGrid, precursorCounts);
                                }
                            }
                        }

                        // Fragment errors are collected only from matches whose precursor delta is
                        // within tolerance, converted to Da at the peptide mass.
                        double deltaInDA = precursorTol*1e-6*peptideMatch.peptideMass;
                        if (Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < deltaInDA && Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < 0.5) {
                            float[] peaks = spectrum3.peakMz;
                            double[] b = PeptideTable.collectIonMasses(peptideMatch.peptide, peptideMatch.modMasses, peptideMatch.nTermShift, peptideMatch.cTermShift, nTermIonOffsets, cTermIonOffsets);
                            // Every observed peak within the fragment tolerance of an ion
                            // contributes, not just the closest one. The error is in ppm relative
                            // to the observed peak, and is spread over the observed retention time
                            // and m/z.
                            for (double mz : b) {
                                for (double v : peaks) {
                                    if (Math.abs(v - mz) < fragmentTol*1e-6*mz && Math.abs(v - mz) < 0.5) {
                                        accumulateBilinear(spectrum3.retentionTime, v, 1e6*(v-mz)/v, fragmentGrid, fragmentCounts);
                                    }
                                }
                            }
                        }
                    }
                    return new double[][][] {precursorGrid, precursorCounts, fragmentGrid, fragmentCounts};
                }));
            }

            // Merge grids sized from the same maxima as the task grids, so cell indices line up
            // element by element.
            double[][] precursorGrid;
            double[][] precursorCounts;
            if (computeGridSingle) {
                precursorGrid = new double[(int) (maxRT * 0.2) + 2][(int) (maxMz * 0.005) + 2];
                precursorCounts = new double[precursorGrid.length][precursorGrid[0].length];
            } else {
                precursorGrid = new double[1][1];
                precursorCounts = new double[1][1];
            }
            double[][] fragmentGrid;
            double[][] fragmentCounts;
            fragmentGrid = new double[(int) (maxRT * 0.2) + 2][(int) (maxFragmentMz * 0.005) + 2];
            fragmentCounts = new double[fragmentGrid.length][fragmentGrid[0].length];
            for (Future<double[][][]> future : gridTasks) {
                double[][][] grids = future.get();
                for (int k = 0; k < precursorGrid.length; k++) {
                    for (int l = 0; l < precursorGrid[0].length; l++) {
                        precursorGrid[k][l] += grids[0][k][l];
                        precursorCounts[k][l] += grids[1][k][l];
                    }
                }
                for (int k = 0; k < fragmentGrid.length; k++) {
                    for (int l = 0; l < fragmentGrid[0].length; l++) {
                        fragmentGrid[k][l] += grids[2][k][l];
                        fragmentCounts[k][l] += grids[3][k][l];
                    }
                }
            }
            // Turns the weighted sums into weighted mean ppm errors; cells with no weight stay 0.
            divideInPlace(precursorGrid, precursorCounts);
            divideInPlace(fragmentGrid, fragmentCounts);



            // This name becomes the source file of every calibrated spectrum and the MS1 location
            // passed to the mzML writer.
            String newFileName = MSFragger.splitFileName(outputPath, false)[0];
            List<Future<Object[]>> calibrationTasks = new ArrayList<>(numTasks);
            for (int k = 0; k < numTasks; k++) {
                int finalK = k;
                calibrationTasks.add(executorService.submit(() -> {
                    IntObjectHashMap<Spectrum3> calibratedSelected = new IntObjectHashMap<>();
                    IntObjectHashMap<Spectrum3> calibratedSpectra = new IntObjectHashMap<>();
                    int start = (int) (((long)finalK)*ids.length/numTasks);
                    int end = (int) (((long)finalK+1)*ids.length/numTasks);
                    for (int j = start; j < end; j++) {
                        Spectrum3 spectrum3 = ms2Spectra.get(ids[j]);
                        byte isotopeError = correctIsotopeErrors? isotopeErrorMap.getIfAbsent(ids[j], (byte) 0) : (byte) 0;
                        double isotopeErrorMz = 0;
                        int z = peptideMap.containsKey(ids[j])? peptideMap.get(ids[j]).charge : spectrum3.charge;
                        if (z > 0)
                            isotopeErrorMz = isotopeError*1.0033548f/z;
                        // Only MS2 spectra are calibrated; other levels in ms2Spectra are left out
                        // of both output maps.
                        if (spectrum3.msLevel == 2) {
                            // Without a grid, the single global mean error is applied to every
                            // precursor.
                            double c = precursorGrid[0][0];
                            if (computeGridSingle)
                                c = interpolate(spectrum3.retentionTime, spectrum3.selectedMz, precursorGrid);
                            // The correction subtracts the MS1 shift stored for this scan number,
                            // then divides out the remaining ppm error. For example, m/z 500 with
                            // c = 4 and no shift becomes 500/1.000004, about 499.998.
                            double newMz = (spectrum3.selectedMz - isotopeErrorMz)/(1+(c-precursorMap.getIfAbsent(spectrum3.scanNum, 0))*1e-6);

                            // Fragment peaks are divided by their own interpolated ppm error at
                            // the spectrum's retention time.
                            float[] newPeakMz2 = new float[spectrum3.peakMz.length];
                            for (int i1 = 0; i1 < spectrum3.peakMz.length; i1++) {
                                double d = interpolate(spectrum3.retentionTime, spectrum3.peakMz[i1], fragmentGrid);
                                newPeakMz2[i1] = (float) (spectrum3.peakMz[i1]/(1+d*1e-6));
                            }
                            // This copy, built from the processed peaks, is kept for the
                            // evaluation pass.
                            Spectrum3 calibrated = new Spectrum3(newFileName, spectrum3.scanNum, spectrum3.nativeId, spectrum3.parentScanNum,
                                    spectrum3.charge, spectrum3.msLevel, spectrum3.retentionTime, spectrum3.isolatedMz,
                                    newMz, spectrum3.precursorIntensity,
                                    spectrum3.precursorIonMobility, spectrum3.activationMethod,
                                    spectrum3.filterString, newPeakMz2, spectrum3.peakIntensities,
                                    spectrum3.isolationLow, spectrum3.isolationHigh,
                                    spectrum3.compensationVoltage);
                            calibratedSelected.put(spectrum3.scanNum, calibrated);


                            // A second copy is built from the raw peaks and raw intensities, and
                            // this copy is the one that is written out.
                            newPeakMz2 = new float[spectrum3.rawPeakMz.length];
                            for (int i1 = 0; i1 < spectrum3.rawPeakMz.length; i1++) {
                                double d = interpolate(spectrum3.retentionTime, spectrum3.rawPeakMz[i1], fragmentGrid);
                                newPeakMz2[i1] = (float) (spectrum3.rawPeakMz[i1]/(1+d*1e-6));
                            }
                            calibrated = new Spectrum3(newFileName, spectrum3.scanNum, spectrum3.nativeId, spectrum3.parentScanNum,
                                    spectrum3.charge, spectrum3.msLevel, spectrum3.retentionTime, spectrum3.isolatedMz,
                                    newMz, spectrum3.precursorIntensity,
                                    spectrum3.precursorIonMobility, spectrum3.activationMethod,
                                    spectrum3.filterString, newPeakMz2, spectrum3.rawPeakIntensities,
                                    spectrum3.isolationLow, spectrum3.isolationHigh,
                                    spectrum3.compensationVoltage);
                            // Records the precursor m/z before calibration, with only the isotope
                            // shift removed; writeMgf emits it when it is positive.
                            calibrated.uncalibratedPrecursorMz = (float) (spectrum3.selectedMz - isotopeErrorMz);
                            calibratedSpectra.put(spectrum3.scanNum, calibrated);
                        }
                    }
                    return new Object[] {calibratedSelected, calibratedSpectra};
                }));
            }

            IntObjectHashMap<Spectrum3> calibratedSelected = new IntObjectHashMap<>();
            IntObjectHashMap<Spectrum3> calibratedSpectra = new IntObjectHashMap<>();
            for (Future<Object[]> task : calibrationTasks) {
                Object[] arr = task.get();
                IntObjectHashMap<Spectrum3> calibratedSelected0 = (IntObjectHashMap<Spectrum3>) arr[0];
                calibratedSelected.putAll(calibratedSelected0);
                IntObjectHashMap<Spectrum3> calibratedSpectra0 = (IntObjectHashMap<Spectrum3>) arr[1];
                calibratedSpectra.putAll(calibratedSpectra0);
            }
            // The raw-peak calibrated MS2 spectra are written first as the calibrated mzBIN file.
            List mzBinSpectra = new ArrayList<>(calibratedSpectra.size());
            for (Spectrum3 spectrum3 : calibratedSpectra.values()) {
                mzBinSpectra.add(spectrum3.toMzBinSpectrum());
            }
            MZBINFile mzbinFile1 = new MZBINFile(MSFragger.splitFileName(outputPath, true)[0] + ".mzBIN_calibrated",
                    mzBinSpectra, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
            mzbinFile1.writeMZBIN();
            if (outputMzML) {
                String file = MSFragger.splitFileName(outputPath, true)[0];
                writeMzml(file, newFileName, file + "_calibrated.mzML", calibratedSpectra.values(), numThreads, true, deisotope, decharge, deneutralloss);
            }
            if (outputMzBin) {
                // MS1 spectra are recalibrated in place, so ms1Spectra's peak arrays are replaced.
                // The shift looked up here is the one stored under scanNum+1.
                if (ms1Spectra != null) {
                    for (Spectrum3 spectrum3 : ms1Spectra) {
                        float[] newPeakMz2 = new float[spectrum3.peakMz.length];
                        for (int i1 = 0; i1 < spectrum3.peakMz.length; i1++) {
                            double c = precursorGrid[0][0];
                            if (computeGridSingle)
                                c = interpolate(spectrum3.retentionTime, spectrum3.peakMz[i1], precursorGrid);
                            double d = (c- precursorMap.getIfAbsent(spectrum3.scanNum+1, 0));
                            newPeakMz2[i1] = (float) (spectrum3.peakMz[i1]/(1+d*1e-6));
                        }
                        spectrum3.peakMz = newPeakMz2;
                        // MS1 spectra are appended to the same list that already holds the MS2
                        // spectra, so the combined file contains both levels after sorting.
                        mzBinSpectra.add(spectrum3.toMzBinSpectrum());
                    }
                    Collections.sort(mzBinSpectra);
                }
                MZBINFile mzbinFile = new MZBINFile(MSFragger.splitFileName(outputPath, true)[0] + ".mzBIN_all",
                        mzBinSpectra, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName());
                mzbinFile.writeMZBIN();
            }


            // The evaluation pass uses only the even-position matches, which were kept out of grid
            // fitting.
            int numErrorTasks = Math.min(numThreads<<3, evenNumberedPeptideArray.length);
            List<Future<Object[]>> errorTasks = new ArrayList<>(numErrorTasks);
            for (int k = 0; k < numErrorTasks; k++) {
                int finalK = k;
                errorTasks.add(executorService.submit(() -> {
                    int start = (int) (((long)finalK)*evenNumberedPeptideArray.length/numErrorTasks);
                    int end = (int) (((long)finalK+1)*evenNumberedPeptideArray.length/numErrorTasks);
                    DoubleArrayList scoresPrecursor = new DoubleArrayList(end-start);
                    // The capacity of 100 per match is only a presize for fragment errors; the
                    // lists grow if more are needed.
                    DoubleArrayList scoresFragment = new DoubleArrayList((end-start)*100);
                    DoubleArrayList scoresPrecursorUncalibrated = new DoubleArrayList(end-start);
                    DoubleArrayList scoresFragmentUncalibrated = new DoubleArrayList((end-start)*100);
                    for (int j = start; j < end; j++) {
                        Spectrum3 spectrum3 = ms2Spectra.get(evenNumberedPeptideArray[j]);
                        byte isotopeError = correctIsotopeErrors? isotopeErrorMap.getIfAbsent(evenNumberedPeptideArray[j], (byte) 0) : (byte) 0;
                        double isotopeErrorMz = 0;
                        double isotopeErrorDa = 0;
                        int z = peptideMap.containsKey(evenNumberedPeptideArray[j])? peptideMap.get(evenNumberedPeptideArray[j]).charge : spectrum3.charge;
                        if (z > 0) {
                            isotopeErrorDa = isotopeError*1.0033548f;
                            isotopeErrorMz = isotopeErrorDa/z;
                        }
                        PeptideMatch peptideMatch = peptideMap.get(evenNumberedPeptideArray[j]);
                        double deltaInDA = precursorTol*1e-6*peptideMatch.peptideMass;
                        if (Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < deltaInDA && Math.abs(peptideMatch.deltaMass-peptideMatch.massOffset - isotopeErrorDa) < 0.5) {
                            // The processed-peak calibrated copy is used, and its selectedMz
                            // already has the isotope shift removed, so the isotope shift is
                            // subtracted only on the uncalibrated side.
                            Spectrum3 calibrated = calibratedSelected.get(evenNumberedPeptideArray[j]);
                            // Theoretical m/z: the peptide mass divided by charge, plus 1.0072764,
                            // as used for both the before and after errors.
                            double theoretical = (peptideMatch.peptideMass/peptideMatch.charge+1.0072764f);
                            scoresPrecursorUncalibrated.add(1e6*(spectrum3.selectedMz-peptideMatch.massOffset/peptideMatch.charge- isotopeErrorMz-theoretical)/theoretical);
                            scoresPrecursor.add(1e6*(calibrated.selectedMz-peptideMatch.massOffset/peptideMatch.charge-theoretical)/theoretical);
                            double[] b = PeptideTable.collectIonMasses(peptideMatch.peptide, peptideMatch.modMasses, peptideMatch.nTermShift, peptideMatch.cTermShift, nTermIonOffsets, cTermIonOffsets);
                            // Each theoretical ion contributes at most one error per spectrum: the
                            // closest peak within tolerance, before and after calibration.
                            DoubleDoubleHashMap scoreMap = nearestErrors(b, spectrum3.peakMz, fragmentTol);
                            DoubleDoubleHashMap scoreMap2 = nearestErrors(b, calibrated.peakMz, fragmentTol);
                            scoresFragment.addAll(scoreMap2.values());
                            scoresFragmentUncalibrated.addAll(scoreMap.values());
                        }
                    }
                    return new Object[] {scoresPrecursor, scoresFragment, scoresPrecursorUncalibrated, scoresFragmentUncalibrated};
                }));
            }
            DoubleArrayList scoresPrecursor = new DoubleArrayList(peptideMap.size());
            DoubleArrayList scoresFragment = new DoubleArrayList(peptideMap.size()*100);
            DoubleArrayList scoresPrecursorUncalibrated = new DoubleArrayList(peptideMap.size());
            DoubleArrayList scoresFragmentUncalibrated = new DoubleArrayList(peptideMap.size()*100);
            for (Future<Object[]> task : errorTasks) {
                Object[] arr = task.get();
                scoresPrecursor.addAll((DoubleArrayList) arr[0]);
                scoresFragment.addAll((DoubleArrayList) arr[1]);
                scoresPrecursorUncalibrated.addAll((DoubleArrayList) arr[2]);
                scoresFragmentUncalibrated.addAll((DoubleArrayList) arr[3]);
            }

            // Medians and median absolute deviations give robust centre and spread values that
            // fragment outliers cannot pull far.
            this.precursorMean = PeptideTable.median(scoresPrecursor);
            this.precursorStd = PeptideTable.medianAbsoluteDeviation(scoresPrecursor, precursorMean);
            this.fragmentMean = PeptideTable.median(scoresFragment);
            this.fragmentStd = PeptideTable.medianAbsoluteDeviation(scoresFragment, fragmentMean);

            this.uncalibratedPrecursorMean = PeptideTable.median(scoresPrecursorUncalibrated);
            this.uncalibratedPrecursorStd = PeptideTable.medianAbsoluteDeviation(scoresPrecursorUncalibrated, uncalibratedPrecursorMean);
            this.uncalibratedFragmentMean = PeptideTable.median(scoresFragmentUncalibrated);
            this.uncalibratedFragmentStd = PeptideTable.medianAbsoluteDeviation(scoresFragmentUncalibrated, uncalibratedFragmentMean);
        } catch (Throwable t) {
            // Any checked or unchecked failure, including ExecutionException from a task, is
            // rethrown unchanged without a throws clause.
            throw sneakyThrow(t);
        }
    }

    // spreads the score over the four neighbouring cells of a 5 min x 200 m/z grid
    static void accumulateBilinear(double rt, double mz, double score, double[][] grid, double[][] counts) {
        // For example, rt 12.5 and m/z 650 give i=2, rtOff=0.5, j=3, mzOff=0.25. The weights are
        // 0.375 and 0.125 for each rt neighbour, and they sum to 1. Both i+1 and j+1 must lie
        // inside the grid.
        int i = (int) (rt*0.2);
        int j = (int) (mz*0.005);
        double rtOff = rt*0.2-i;
        double mzOff = mz*0.005-j;
        double[] rtWeights = new double[] {1-rtOff, rtOff};
        double[] mzWeights = new double[] {1-mzOff, mzOff};
        for (int k = 0; k < 2; k++) {
            for (int m = 0; m < 2; m++) {
                grid[i+k][j+m] += rtWeights[k]*mzWeights[m]*score;
                counts[i+k][j+m] += rtWeights[k]*mzWeights[m];
            }
        }
    }

    /**
     * Single-cell form: a plain sum and count, whose quotient after divideInPlace is the global
     * mean.
     */
    static void accumulateDirect(double score, double[][] grid, double[][] counts) {
        grid[0][0] += score;
        counts[0][0]++;
    }

    // bilinear lookup in the grid; points outside of it get no correction
    static double interpolate(double rt, double mz, double[][] grid) {
        // A point whose cell would need i+1 or j+1 beyond the grid falls through to 0.
        int i = ((int) (rt*0.2));
        int j = ((int) (mz*0.005));
        if (i <= grid.length-2 && j <= grid[0].length-2) {
            double rtOff = rt*0.2-i;
            double mzOff = mz*0.005-j;
            double[] rtWeights = new double[] {1-rtOff, rtOff};
            double[] mzWeights = new double[] {1-mzOff, mzOff};
            double sum = 0;

            for (int k = 0; k < 2; k++) {
                for (int m = 0; m < 2; m++) {
                    // Weights are the same as in accumulateBilinear, so reading back a cell filled
                    // by a single point recovers its value at that point.
                    sum += rtWeights[k]*mzWeights[m]*grid[i + k][j + m];
                }
            }
            return sum;
        }
        return 0;
    }


    /**
     * For each theoretical mass, keeps the signed ppm error of the observed peak with the smallest
     * absolute error, inside both the ppm tolerance and 0.5 Da. For example, peaks at 3 and -1 ppm
     * keep -1. Equal theoretical masses share one key.
     */
    static DoubleDoubleHashMap nearestErrors(double[] theoretical, float[] observed, double tolerancePPM) {
        DoubleDoubleHashMap errors = new DoubleDoubleHashMap();
        for (int i = 0; i < theoretical.length; i++) {
            for (float v : observed) {
                double score = 1e6 * (v - theoretical[i]) / theoretical[i];
                if (Math.abs(score) < tolerancePPM && Math.abs(v - theoretical[i]) < 0.5) {
                    if (!errors.containsKey(theoretical[i]) || Math.abs(score) < Math.abs(errors.get(theoretical[i]))) {
                        errors.put(theoretical[i], score);
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Cells with zero count are left unchanged, which is 0 for a freshly allocated grid. The rows
     * are assumed to be of equal length.
     */
    static void divideInPlace(double[][] grid, double[][] counts) {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                if (counts[i][j] != 0)
                    grid[i][j] /= counts[i][j];
            }
        }
    }


    /**
     * Converts each spectrum with toScan(false) and writes one mzML file. The processing method
     * gets calibration, deisotoping and decharging CV terms and a neutral-loss parameter, each
     * added only when its flag is set.
     */
    public static void writeMzml(String dPath, String ms1Location, String out, Collection<Spectrum3> spectra, int numThreads, boolean isCal,
                                 boolean deisotope, boolean decharge, boolean deneutralloss) {
        try {
            List<IScan> result2 = new ArrayList<>(spectra.size());
            spectra.forEach(spectrum -> result2.add(spectrum.toScan(false)));


            ArrayList<MsSoftware> softwareList = new ArrayList<>(1);
            softwareList.add(new MsSoftware("MSFragger", "3.8"));
            MZMLWriter.ProcessingMethod method = new MZMLWriter.ProcessingMethod(0, "MSFragger");
            method.addParams("MSFragger conversion", "");
            if (isCal)
                method.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
            if (deisotope)
                method.addCvParams(PSIMSCV.MS_DEISOTOPE);
            if (decharge)
                method.addCvParams(PSIMSCV.MS_DECHARGING);
            if (deneutralloss)
                method.addParams("deneutrallossing", "");

            ArrayList methodList = new ArrayList<>(1);
            methodList.add(method.processingMethodType);


            HashMap<String, Instrument> instrumentMap = new HashMap<>();
            // A single placeholder instrument under the key "unknown" is passed to the writer.
            instrumentMap.put("unknown", new Instrument());
            MZMLWriter mzmlWriter = new MZMLWriter(softwareList, "MSFragger", methodList, numThreads, true);
            mzmlWriter.writeMzML(dPath, ms1Location, "MS:1000768", result2.toArray(new IScan[0]), out, null, instrumentMap);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes one MGF block per spectrum, ordered by Spectrum3's natural order, on a sorted copy so
     * the caller's collection is untouched.
     */
    public static void writeMgf(String out, Collection<Spectrum3> spectra) {
        ArrayList<Spectrum3> spectra2 = new ArrayList<>(spectra);
        Collections.sort(spectra2);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(out))) {
            for (Spectrum3 spectrum : spectra2) {
                writer.write("BEGIN IONS\n");
                writer.write("TITLE="+spectrum.specId+"\n");
                writer.write("CHARGE="+spectrum.charge+"+\n");
                // RTINSECONDS is retentionTime times 60, so retentionTime is read as minutes.
                writer.write("RTINSECONDS="+spectrum.retentionTime*60+"\n");
                writer.write("SCANS="+spectrum.scanNum+"\n");
                writer.write("PEPMASS="+spectrum.selectedMz+" "+spectrum.precursorIntensity+"\n");
                // Ion mobility, uncalibrated precursor m/z and compensation voltage lines appear
                // only when their values are set, meaning positive or non-zero.
                if (spectrum.precursorIonMobility > 0)
                    writer.write("1/K0="+spectrum.precursorIonMobility+"\n");
                if (spectrum.uncalibratedPrecursorMz > 0)
                    writer.write("UNCALIBRATEDPRECURSORMZ="+spectrum.uncalibratedPrecursorMz+"\n");
                if (spectrum.compensationVoltage != 0)
                    writer.write("COMPENSATIONVOLTAGE="+spectrum.compensationVoltage+"\n");
                // Peaks are written as m/z and intensity pairs, which requires peakIntensities to
                // be at least as long as peakMz.
                for (int i = 0; i < spectrum.peakMz.length; i++) {
                    writer.write(spectrum.peakMz[i]+" "+spectrum.peakIntensities[i]+"\n");
                }
                writer.write("END IONS\n");

            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

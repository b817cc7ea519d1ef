package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Real time searcher.
 */
public final class RealTimeSearcher implements Runnable {
    /**
     * Search settings. They also decide how the two fragment tolerances below are derived.
     */
    private final SearchParams params;
    private final SpectrumMatcher database;
    private final ConcurrentLinkedQueue<SearchJob> requests;
    private final float tolerance;
    private final float massWindow;
    volatile boolean stopped = false;

    /**
     * Creates a real time searcher that takes scan requests from one concurrent queue and puts each result into the
     * queue of the call that sent its request.
     */
    public RealTimeSearcher(final SearchParams params,
                            final SpectrumMatcher database,
                            final ConcurrentLinkedQueue<SearchJob> requests) {
        this.params = params;
        this.database = database;
        this.requests = requests;
        // When fragmentMassUnits is 1, tolerance is the raw setting and massWindow is its
        // milliToDouble conversion. Otherwise massWindow is the raw setting and tolerance is
        // ceilToMilli of it.
        if (this.params.fragmentMassUnits == 1) {
            this.tolerance = (float) this.params.fragmentMassTolerance;
        } else {
            this.tolerance = (float) SearchParams.ceilToMilli(this.params.fragmentMassTolerance);
        }

        if (this.params.fragmentMassUnits == 1) {
            this.massWindow = (float) SearchParams.milliToDouble(this.params.fragmentMassTolerance);
        } else {
            this.massWindow = (float) this.params.fragmentMassTolerance;
        }

    }

    /**
     * Searches a single spectrum in real time.
     */
    public final ResultReply searchSpectrum(final SearchJob job) {
        if (this.params.deisotope > 0) {
            // Up to 3000 peaks pass this stage when dataType > 0, and 1000 when it is 0.
            final PeakSearch.Peaks originalPeaks = PeakSearch.selectAboveRank(
                    job.message.peakMz,
                    job.message.peakIntensities,
                    this.params.dataType > 0 ? 3000 : 1000);

            final PeakSearch.Peaks extractedPeaks =
                    PeakSearch.searchCandidates(this.params.deisotope,
                            originalPeaks.mz,
                            originalPeaks.intensity,
                            this.params.dataType > 0 ? this.tolerance : 100,
                            (byte) 6,
                            new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                            5.0,
                            job.message.charge,
                            this.params.maxCharge,
                            true);

            // The job's own peak arrays are replaced, so the loss filter and scoring below see
            // only the extracted peaks.
            job.message.peakMz = extractedPeaks.mz;
            job.message.peakIntensities = extractedPeaks.intensity;
        }

        if (this.params.deneutralloss) {
            // The window is half the fragment mass window but never below 0.005. A massWindow of
            // 0.02 gives 0.01, and 0.004 gives 0.005.
            PeakFilter.filterPeaks(job.message, (float) Math.max(0.005, 0.5 * this.massWindow));
        }

        final SpectrumScorer scorer = SpectrumFileProcessor.scoreScan(this.params, this.database, job.message);
        // With no candidate scored, the status 2 reply at the end is returned.
        if (scorer.topScores.size > 0) {
            final PeptideMatch match = new PeptideMatch(scorer.scanNum, scorer.topScores.topKey(), scorer.selectedMz, scorer.uncalibratedPrecursorMz,
                    false, this.params, this.database.index, scorer.matchDetails);
            match.computeMatch();
            scorer.fitRegression();
            // The low 24 bits of packedInfo pick the second argument to expectValue.
            final float ev = scorer.expectValue(match.hyperscore, (match.packedInfo & 0xffffff) > 0);
            // Only matches with an expect value below 10 produce a status 0 reply. Weaker matches
            // fall through to the status 2 reply.
            if (ev < 10.0f) {
                // The error is the observed neutral mass minus the indexed peptide mass, shifted
                // by the two terminal groups (H and OH).
                final float calculatedMass = this.database.index.index.masses[match.index] + this.params.hydrogenMass + this.params.ammoniaMass;
                final float error = match.neutralMass - calculatedMass;
                final String protein = this.database.index.index.fasta.proteinAt(match.peptideStart);

                final ResultReply.Builder message = ResultReply.newBuilder()
                        .setStatus(0)
                        .setScanNum(job.message.scanNum)
                        .setHyperscore(match.hyperscore)
                        .setExpect(ev)
                        .setPeptideSequence(match.sequence)
                        .setMassDiff(error)
                        .setNTermMass(match.nTermShift)
                        .setCTermMass(match.cTermShift)
                        .setIsDecoy(protein.startsWith(this.params.decoyPrefixValue))
                        .setProteins("");
                for (final float sample : match.fragmentMasses) {
                    message.addModMasses(sample);
                }
                return message.build();
            }
        }
        return ResultReply.newBuilder().setScanNum(job.message.scanNum).setStatus(2).build();
    }

    @Override
    public final void run() {
        // Keeps polling until stopped is set. One result is queued per request, on the queue of
        // the call that sent it, except when searching that request throws.
        while (!this.stopped) {
            final SearchJob request = this.requests.poll();
            if (request != null) {
                try {
                    final ResultReply message = searchSpectrum(request);
                    request.results.add(message);
                } catch (final Exception e) {
                    // A failed request is only logged. No reply is queued for it, and the loop
                    // goes on with the next one.
                    System.err.println("Something was wrong in search spectrum "
                            + request.message.scanNum + " in real time: " + e.getMessage());
                }
            } else {
                try {
                    // Sleeps 1 ms when the queue is empty so the poll loop does not spin at full
                    // speed.
                    Thread.sleep(1L);
                } catch (final Exception e) {
                    System.err.println("Something was wrong in waiting for the scan requests: " + e.getMessage());
                }
            }
        }

    }
}

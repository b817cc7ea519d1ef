/*
 * Serves both RPCs of RealTimeServerGrpc. The constructor starts numThreads RealTimeSearcher
 * threads that share pendingRequests, plus one searcher that is never started and that searchSync
 * calls directly. searchAsync wraps each valid type 0 message in a SearchJob that points at the
 * call's own result queue. Auto-request is off, so the stream reads one message at a time:
 * ReadyHandler pulls a message when the call becomes ready, and onNext either pulls the next one
 * or hands that duty back.
 */
package unnamed;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Streamed spectra are queued for background workers. Results wait in their call's own queue until
 * that client sends a type 1 request.
 */
public final class RealTimeServerImpl extends RealTimeServerGrpc.RealTimeServerImplBase {

    /**
     * A single queue shared by every worker and every async call. Jobs from all clients mix here,
     * and each job carries its own result queue.
     */
    final ConcurrentLinkedQueue<SearchJob> pendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * Never run on a thread of its own, so a sync search runs on the thread that delivered the
     * call and skips pendingRequests.
     */
    private final RealTimeSearcher sharedWorker;

    final RealTimeSearcher[] workers;

    /**
     * A numThreads of 0 starts no worker, and a negative value throws NegativeArraySizeException.
     */
    public RealTimeServerImpl(SearchParams params, SpectrumMatcher scorer) {
        workers = new RealTimeSearcher[params.numThreads];
        for (int i = 0; i < params.numThreads; i++){
            workers[i] = new RealTimeSearcher(params, scorer, pendingRequests);
            new Thread(workers[i]).start();
        }

        sharedWorker = new RealTimeSearcher(params, scorer, pendingRequests);
    }

    @Override
    public final void searchSync(ScanRequest request, StreamObserver<ResultReply> responseObserver) {
        try {
            // One loop index reads both lists, so the counts must match. For example, 3 mz and 3
            // intensity values give two arrays of length 3, while 3 and 2 fail the call.
            if (request != null && request.getMzCount() == request.getIntensityCount()) {
                int scanNum = request.scanNum;
                float[] mz = new float[request.getMzCount()];
                float[] intensity = new float[request.getIntensityCount()];
                for (int i = 0; i < mz.length; i++) {
                    mz[i] = request.getMz(i);
                    intensity[i] = request.getIntensity(i);
                }
                SearchJob newJob = new SearchJob(scanNum, request.charge, request.precursorMz, mz, intensity, request.isolationWindowLowerMz, request.isolationWindowUpperMz);
                responseObserver.onNext(sharedWorker.searchSpectrum(newJob));
                responseObserver.onCompleted();
            }
            else if (request != null) {
                responseObserver.onError(new Exception("The mz and intensity counts of the request differ."));
            }
            else{
                responseObserver.onError(new Exception("Got an NULL request."));
                responseObserver.onCompleted();
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            responseObserver.onError(ex);
        }
    }

    @Override
    public final StreamObserver<ScanRequest> searchAsync(StreamObserver<ResultReply> observer) {
        // The cast holds for server calls. Once auto-request is disabled, messages arrive only
        // after an explicit request.
        ServerCallStreamObserver<ResultReply> serverCallStreamObserver =
                (ServerCallStreamObserver<ResultReply>) observer;
        serverCallStreamObserver.disableAutoRequest();
        ReadyHandler onReadyHandler = new ReadyHandler(serverCallStreamObserver);
        serverCallStreamObserver.setOnReadyHandler(onReadyHandler);
        ConcurrentLinkedQueue<ResultReply> responses = new ConcurrentLinkedQueue<>();
        return new StreamObserver<ScanRequest>() {
            @Override
            public final void onError(Throwable throwable) {
                System.err.println(throwable.getMessage());
                observer.onCompleted();
            }

            @Override
            public final void onCompleted() {
                observer.onCompleted();
            }

            @Override
            public final void onNext(ScanRequest scanRequest) {
                try {
                    // type 0 queues a spectrum for the workers, type 1 sends back the finished results
                    if (scanRequest != null && scanRequest.type == 0 && scanRequest.getMzCount() == scanRequest.getIntensityCount()) {
                        int scanNum = scanRequest.scanNum;
                        float[] mz = new float[scanRequest.getMzCount()];
                        float[] intensity = new float[scanRequest.getIntensityCount()];
                        for (int i = 0; i < mz.length; i++) {
                            mz[i] = scanRequest.getMz(i);
                            intensity[i] = scanRequest.getIntensity(i);
                        }
                        SearchJob newJob = new SearchJob(scanNum, scanRequest.charge, scanRequest.precursorMz, mz, intensity, scanRequest.isolationWindowLowerMz, scanRequest.isolationWindowUpperMz);
                        // The job is only enqueued here. Its result comes back later through
                        // this call's responses.
                        newJob.results = responses;
                        pendingRequests.add(newJob);
                    }
                    else if(scanRequest != null && scanRequest.type == 1){
                        // Drains only what is queued right now. With two results waiting, both are
                        // sent, and one that lands after the loop waits for the next type 1.
                        for (ResultReply response; (response = responses.poll()) != null; ) {
                            observer.onNext(response);
                        }
                    }
                    else{
                        // Reached for a null request, a type other than 0 or 1, or a type 0
                        // request whose counts differ.
                        observer.onError(new Exception("Got an NULL request, the request type is incorrect or the mz and intensity counts differ."));
                    }
                    // Keeps exactly one request outstanding. If the call is ready, the next
                    // message is asked for here and requestPending stays true; otherwise the flag
                    // is cleared so ReadyHandler asks later.
                    if (serverCallStreamObserver.isReady()) {
                        serverCallStreamObserver.request(1);
                    } else {
                        onReadyHandler.requestPending = false;
                    }
                } catch (Exception ex) {
                    // Printed and swallowed. An exception thrown before the request step leaves no
                    // next message requested from here.
                    System.err.println(ex.getMessage());
                }
            }
        };
    }

}

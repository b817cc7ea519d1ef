/*
 * Runs a gRPC search service: the constructor builds a fragment index and a matcher, and start
 * binds a Netty server at the given host and port and registers a JVM shutdown hook that stops
 * workers and releases resources. Construction must finish before start, since start hands the
 * matcher built there to the service.
 */
package unnamed;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SearchServer {

    private final SearchParams config;
    private final String host;
    private final int port;

    private final FragmentIndexBuilder index;
    private final ExecutorService executor;
    private SpectrumMatcher searcher;

    public Server server;


    public SearchServer(SearchParams config, String host, int port) {
        this.config = config;
        this.host = host;
        this.port = port;

        SearchRunner.printParameters(config);
        // This pool builds the index and is shut down by the hook set up in start.
        this.executor = Executors.newFixedThreadPool(config.numThreads);

        // Builds the index, loads piece 0 and creates the matcher in that order; any failure
        // prints the message and exits the process with status 1, so no instance is returned
        // without a matcher.
        this.index = new FragmentIndexBuilder2(config);
        try {
            this.index.buildIndex(this.executor, false);
            this.index.loadPiece(this.executor, 0);
            this.searcher = new SpectrumMatcher(this.index, config);
        } catch (Exception e) {
            System.err.printf("Something was wrong in building index for real time searching: %s", e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Binds, starts the server and returns. Start failures are printed and rethrown, and the
     * shutdown hook is registered only after a successful start.
     */
    public final void start() {
        try {
            RealTimeServerImpl j1 = new RealTimeServerImpl(this.config, searcher);
            server = NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                    .addService(j1)
                    .build().start();

            System.out.println("Server started, listening on " + host + ":" + port);
            // At JVM exit the hook releases the index data, sets stopped on each non-null worker,
            // then stops the server with a 3-second grace period, forcing it if the wait throws.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.err.println("*** shutting down gRPC server since JVM is shutting down");
                if (index != null) index.releaseBinData();

                if (j1.workers != null) {
                    for (RealTimeSearcher worker : j1.workers) {
                        if (worker != null) worker.stopped = true;
                    }
                }

                if (server != null) {
                    try {
                        server.shutdown().awaitTermination(3L, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        server.shutdownNow();
                    }
                }

                // The pool gets two 10-second waits, the second after shutdownNow; a timeout on
                // the second wait or any exception ends in a final shutdownNow.
                try {
                    executor.shutdown();
                    if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                        if (!executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                            throw new Exception("Thread pool did not terminate normally.");
                        }
                    }
                } catch (Exception e) {
                    executor.shutdownNow();
                }

                System.err.println("*** server shut down");
            }));

        } catch (Exception e) {
            System.err.println("Something was wrong in the MFragger real time searcher: " + e.getMessage());
            throw new IllegalStateException(e);
        }
    }
}

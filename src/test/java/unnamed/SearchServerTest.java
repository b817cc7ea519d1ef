/*
 * Starts the search server as a child JVM on a free loopback port and waits for its log to report
 * startup. It then makes a valid and an invalid blocking unary call, and two concurrent
 * bidirectional-streaming calls. Requests are built with DynamicMessage from the descriptor and
 * reparsed into ScanRequest, so fields are addressed only by their schema names. Finally it starts
 * a second server in-process on the port the child still holds. The finally block closes the
 * channel and kills the child even when an assertion fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real-time search server, started as a user starts it, answers sync and async calls over gRPC. */
class SearchServerTest {

    /** A ScanRequest for the spectrum, built from the descriptor; dropIntensity leaves one intensity out. */
    private static ScanRequest request(SyntheticData.Spec s, boolean dropIntensity) throws Exception {
        // The fields are set by schema name. Parsing the serialized bytes then gives the generated
        // ScanRequest type that the call stubs need.
        Descriptors.Descriptor d = RealTimeProto.scanRequestDescriptor;
        DynamicMessage.Builder b = DynamicMessage.newBuilder(d)
                .setField(d.findFieldByName("scanNum"), s.scan)
                .setField(d.findFieldByName("precursorMz"), (float) s.precursorMz)
                .setField(d.findFieldByName("charge"), s.charge);
        for (int i = 0; i < s.mz.length; i++) {
            b.addRepeatedField(d.findFieldByName("mz"), (float) s.mz[i]);
            // With dropIntensity the first intensity is skipped, so intensity holds one value
            // fewer than mz. The server must reject that call, as asserted below.
            if (!dropIntensity || i > 0) b.addRepeatedField(d.findFieldByName("intensity"), (float) s.intensity[i]);
        }
        return ScanRequest.getDefaultInstance().getParserForType().parseFrom(b.build().toByteArray());
    }

    /** A type 1 request: it asks for the results of the spectra this call has sent. */
    private static ScanRequest drainRequest() throws Exception {
        Descriptors.Descriptor d = RealTimeProto.scanRequestDescriptor;
        // Only type is set; every other field keeps its default.
        return ScanRequest.getDefaultInstance().getParserForType()
                .parseFrom(DynamicMessage.newBuilder(d).setField(d.findFieldByName("type"), 1).build().toByteArray());
    }

    /** Opens an async call whose replies go to got; done counts down when the server ends the call. */
    private static StreamObserver<ScanRequest> asyncCall(ManagedChannel channel, List<ResultReply> got, CountDownLatch done) {
        // Replies arrive on a gRPC thread, hence the CopyOnWriteArrayList. Error and completion
        // both count down, so await only shows that the call ended, not how.
        return ClientCalls.asyncBidiStreamingCall(channel.newCall(RealTimeServerGrpc.getSearchAsyncMethod(), CallOptions.DEFAULT),
                new StreamObserver<ResultReply>() {
                    public void onNext(ResultReply m) { got.add(m); }
                    public void onError(Throwable t) { done.countDown(); }
                    public void onCompleted() { done.countDown(); }
                });
    }

    @Test
    void searchesOverGrpc(@TempDir Path dir) throws Exception {
        int port;
        // Port 0 lets the OS pick a free loopback port. The socket is closed before the server
        // starts so that the child can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Path log = dir.resolve("out.log");
        // The child runs the same JDK and class path as the test. Its combined output goes to
        // out.log, which also serves as the readiness signal.
        Process server = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "edu.umich.andykong.msfragger.MSFragger",
                "--server", SyntheticData.params(dir).toString(), "127.0.0.1", String.valueOf(port)))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        try {
            // Polls for up to 600 × 100 ms = 60 s, failing at once with the log contents if the
            // child exits.
            for (int i = 0; i < 600 && !Files.readString(log).contains("Server started"); i++) {
                assertTrue(server.isAlive(), Files.readString(log));
                Thread.sleep(100);
            }
            SyntheticData.Spec spec = SyntheticData.spectra(0).get(0);
            // A client generated from the schema names the call after the schema's own service.
            MethodDescriptor<ScanRequest, ResultReply> schemaSync = RealTimeServerGrpc.getSearchSyncMethod().toBuilder()
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(
                            RealTimeProto.getDescriptor().findServiceByName("RealTimeServer").getFullName(), "RealTimeSearcherSync"))
                    .build();
            // The call uses the rebuilt descriptor, so the server must answer under the schema's
            // service name.
            ResultReply reply = ClientCalls.blockingUnaryCall(channel, schemaSync, CallOptions.DEFAULT, request(spec, false));
            Descriptors.Descriptor d = RealTimeProto.resultReplyDescriptor;
            // The reply is reparsed dynamically so that its fields can be read by name.
            DynamicMessage r = DynamicMessage.parseFrom(d, reply.toByteArray());
            assertEquals(spec.scan, r.getField(d.findFieldByName("scanNum")));
            assertEquals(spec.peptide, r.getField(d.findFieldByName("peptideSequence")));
            assertTrue((float) r.getField(d.findFieldByName("hyperscore")) > 20, r.getAllFields().toString());
            assertTrue((float) r.getField(d.findFieldByName("expect")) < 1e-3, r.getAllFields().toString());
            assertEquals(false, r.getField(d.findFieldByName("isDecoy")));

            // The unequal mz and intensity lists must end in an error status rather than a result.
            assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(channel,
                    schemaSync, CallOptions.DEFAULT, request(spec, true)));

            // Two async clients: a type 1 request hands back only its own call's results.
            List<ResultReply> gotA = new CopyOnWriteArrayList<>(), gotB = new CopyOnWriteArrayList<>();
            CountDownLatch doneA = new CountDownLatch(1), doneB = new CountDownLatch(1);
            StreamObserver<ScanRequest> callA = asyncCall(channel, gotA, doneA), callB = asyncCall(channel, gotB, doneB);
            callA.onNext(request(spec, false));
            // Gives A's spectrum time to be searched before B asks, so B's empty result shows that
            // results are kept per call.
            Thread.sleep(1000);
            callB.onNext(drainRequest());
            callB.onCompleted();
            assertTrue(doneB.await(30, TimeUnit.SECONDS));
            // A asks again every 100 ms, up to 100 times, until its one result arrives.
            for (int i = 0; i < 100 && gotA.isEmpty(); i++) {
                callA.onNext(drainRequest());
                Thread.sleep(100);
            }
            callA.onCompleted();
            assertTrue(doneA.await(30, TimeUnit.SECONDS));
            assertEquals(List.of(), gotB);
            assertEquals(1, gotA.size());
            assertEquals(spec.scan, DynamicMessage.parseFrom(d, gotA.get(0).toByteArray()).getField(d.findFieldByName("scanNum")));

            // A second server on the same port fails on the bind itself, not later on a null server.
            Path second = Files.createDirectory(dir.resolve("second"));
            // The exit code must be 1. The second server uses its own directory and params but the
            // child's port.
            assertEquals(1, SyntheticData.runMain(second, "--server", SyntheticData.params(second).toString(), "127.0.0.1", String.valueOf(port)));
            String secondLog = Files.readString(second.resolve("out.log"));
            assertTrue(secondLog.contains("Failed to bind") && !secondLog.contains("NullPointerException"), secondLog);
        } finally {
            channel.shutdownNow();
            server.destroyForcibly().waitFor();
        }
    }
}

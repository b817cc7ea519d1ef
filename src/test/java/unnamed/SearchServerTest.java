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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real-time search server, started as a user starts it, answers a sync call over gRPC. */
class SearchServerTest {

    /** A ScanRequest for the spectrum, built from the descriptor; dropIntensity leaves one intensity out. */
    private static PeakList2 request(SyntheticData.Spec s, boolean dropIntensity) throws Exception {
        Descriptors.Descriptor d = RealTimeProto.scanRequestDescriptor;
        DynamicMessage.Builder b = DynamicMessage.newBuilder(d)
                .setField(d.findFieldByName("scanNum"), s.scan)
                .setField(d.findFieldByName("precursorMz"), (float) s.precursorMz)
                .setField(d.findFieldByName("charge"), s.charge);
        for (int i = 0; i < s.mz.length; i++) {
            b.addRepeatedField(d.findFieldByName("mz"), (float) s.mz[i]);
            if (!dropIntensity || i > 0) b.addRepeatedField(d.findFieldByName("intensity"), (float) s.intensity[i]);
        }
        return PeakList2.getDefaultInstance().getParserForType().parseFrom(b.build().toByteArray());
    }

    @Test
    void syncSearchNamesThePeptide(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Path log = dir.resolve("out.log");
        Process server = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "edu.umich.andykong.msfragger.MSFragger",
                "--server", SyntheticData.params(dir).toString(), "127.0.0.1", String.valueOf(port)))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        try {
            for (int i = 0; i < 600 && !Files.readString(log).contains("Server started"); i++) {
                assertTrue(server.isAlive(), Files.readString(log));
                Thread.sleep(100);
            }
            SyntheticData.Spec spec = SyntheticData.spectra(0).get(0);
            // A client generated from the schema names the call after the schema's own service.
            MethodDescriptor<PeakList2, SettingsMessage> schemaSync = RealTimeServerGrpc.getSearchSyncMethod().toBuilder()
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(
                            RealTimeProto.getDescriptor().findServiceByName("RealTimeServer").getFullName(), "RealTimeSearcherSync"))
                    .build();
            SettingsMessage reply = ClientCalls.blockingUnaryCall(channel, schemaSync, CallOptions.DEFAULT, request(spec, false));
            Descriptors.Descriptor d = RealTimeProto.resultReplyDescriptor;
            DynamicMessage r = DynamicMessage.parseFrom(d, reply.toByteArray());
            assertEquals(spec.scan, r.getField(d.findFieldByName("scanNum")));
            assertEquals(spec.peptide, r.getField(d.findFieldByName("peptideSequence")));
            assertTrue((float) r.getField(d.findFieldByName("hyperscore")) > 20, r.getAllFields().toString());
            assertTrue((float) r.getField(d.findFieldByName("expect")) < 1e-3, r.getAllFields().toString());
            assertEquals(false, r.getField(d.findFieldByName("isDecoy")));

            assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(channel,
                    schemaSync, CallOptions.DEFAULT, request(spec, true)));
        } finally {
            channel.shutdownNow();
            server.destroyForcibly().waitFor();
        }
    }
}

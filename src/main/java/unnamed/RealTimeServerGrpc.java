/*
 * Defines a gRPC service with two calls that each take a ScanRequest and answer with a
 * ResultReply: one bidirectional streaming call and one unary call, both using protobuf
 * marshallers. The method and service descriptors are built lazily and cached in volatile static
 * fields, using double-checked locking on the class object. RealTimeServerImplBase.bindService
 * pairs each method descriptor with a MethodHandlers instance tagged by a method id. gRPC calls
 * that handler, which switches on the id to reach searchSync or searchAsync. The descriptor
 * suppliers let the descriptors find their protobuf schema in RealTimeProto by service and method
 * name.
 */
package unnamed;

@io.grpc.stub.annotations.GrpcGenerated
public final class RealTimeServerGrpc {

  /**
   * Only static members are used, so instances are blocked.
   */
  private RealTimeServerGrpc() {}

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<unnamed.ScanRequest,
      unnamed.ResultReply> getSearchAsyncMethod;

  /**
   * Builds the bidirectional streaming descriptor on first use and caches it. The volatile field
   * is read once into a local, and only a null read takes the class lock, so later calls never
   * lock.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "edu.umich.devgroup.msfragger.realtimesearch.RealTimeServer/RealTimeSearcherAsync",
      requestType = unnamed.ScanRequest.class,
      responseType = unnamed.ResultReply.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<unnamed.ScanRequest,
      unnamed.ResultReply> getSearchAsyncMethod() {
    io.grpc.MethodDescriptor<unnamed.ScanRequest, unnamed.ResultReply> getSearchAsyncMethod;
    if ((getSearchAsyncMethod = RealTimeServerGrpc.getSearchAsyncMethod) == null) {
      synchronized (RealTimeServerGrpc.class) {
        // Checked again under the lock because another thread may have built the descriptor in
        // between; without this, two different descriptors could be published.
        if ((getSearchAsyncMethod = RealTimeServerGrpc.getSearchAsyncMethod) == null) {
          // The chained assignment stores the descriptor in the volatile field and the local at
          // once, so the method returns what it published. The full name joins the service and
          // method names with a slash.
          RealTimeServerGrpc.getSearchAsyncMethod = getSearchAsyncMethod =
              io.grpc.MethodDescriptor.<unnamed.ScanRequest, unnamed.ResultReply>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "edu.umich.devgroup.msfragger.realtimesearch.RealTimeServer", "RealTimeSearcherAsync"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  unnamed.ScanRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  unnamed.ResultReply.getDefaultInstance()))
              .setSchemaDescriptor(new RealTimeServerMethodDescriptorSupplier("RealTimeSearcherAsync"))
              .build();
        }
      }
    }
    return getSearchAsyncMethod;
  }

  private static volatile io.grpc.MethodDescriptor<unnamed.ScanRequest,
      unnamed.ResultReply> getSearchSyncMethod;

  /**
   * Built lazily under the same lock as the streaming descriptor, but with UNARY type: one
   * ScanRequest in, one ResultReply out.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = "edu.umich.devgroup.msfragger.realtimesearch.RealTimeServer/RealTimeSearcherSync",
      requestType = unnamed.ScanRequest.class,
      responseType = unnamed.ResultReply.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<unnamed.ScanRequest,
      unnamed.ResultReply> getSearchSyncMethod() {
    io.grpc.MethodDescriptor<unnamed.ScanRequest, unnamed.ResultReply> getSearchSyncMethod;
    if ((getSearchSyncMethod = RealTimeServerGrpc.getSearchSyncMethod) == null) {
      synchronized (RealTimeServerGrpc.class) {
        if ((getSearchSyncMethod = RealTimeServerGrpc.getSearchSyncMethod) == null) {
          RealTimeServerGrpc.getSearchSyncMethod = getSearchSyncMethod =
              io.grpc.MethodDescriptor.<unnamed.ScanRequest, unnamed.ResultReply>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "edu.umich.devgroup.msfragger.realtimesearch.RealTimeServer", "RealTimeSearcherSync"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  unnamed.ScanRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  unnamed.ResultReply.getDefaultInstance()))
              .setSchemaDescriptor(new RealTimeServerMethodDescriptorSupplier("RealTimeSearcherSync"))
              .build();
        }
      }
    }
    return getSearchSyncMethod;
  }

  /**
   * Subclasses override searchAsync and searchSync. The defaults end the call with an
   * UNIMPLEMENTED status, so a method that is not overridden is still bound but fails each call.
   */
  public static abstract class RealTimeServerImplBase implements io.grpc.BindableService {

    public io.grpc.stub.StreamObserver<unnamed.ScanRequest> searchAsync(
        io.grpc.stub.StreamObserver<unnamed.ResultReply> responseObserver) {
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getSearchAsyncMethod(), responseObserver);
    }

    public void searchSync(unnamed.ScanRequest request,
        io.grpc.stub.StreamObserver<unnamed.ResultReply> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSearchSyncMethod(), responseObserver);
    }

    /**
     * Final, so every subclass binds the same way. asyncBidiStreamingCall and asyncUnaryCall each
     * call the matching invoke overload of MethodHandlers with the id given here, so a swapped id
     * ends in AssertionError.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getSearchAsyncMethod(),
            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
              new MethodHandlers<
                unnamed.ScanRequest,
                unnamed.ResultReply>(
                  this, METHODID_SEARCH_ASYNC)))
          .addMethod(
            getSearchSyncMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                unnamed.ScanRequest,
                unnamed.ResultReply>(
                  this, METHODID_SEARCH_SYNC)))
          .build();
    }
  }

  /**
   * These ids only pick a branch in MethodHandlers, so their values just need to differ.
   */
  private static final int METHODID_SEARCH_SYNC = 0;
  private static final int METHODID_SEARCH_ASYNC = 1;

  /**
   * One class serves every call shape. invoke(request, observer) covers unary and server-streaming
   * calls, and invoke(observer) covers client-streaming and bidirectional calls.
   */
  static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final RealTimeServerImplBase serviceImpl;
    private final int methodId;

    MethodHandlers(RealTimeServerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, the unary binding passes id 0, which reaches searchSync. Any other id throws
      // AssertionError.
      switch (methodId) {
        case METHODID_SEARCH_SYNC:
          serviceImpl.searchSync((unnamed.ScanRequest) request,
              (io.grpc.stub.StreamObserver<unnamed.ResultReply>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Returns searchAsync's request observer, and gRPC feeds each incoming ScanRequest of the
      // stream to its onNext.
      switch (methodId) {
        case METHODID_SEARCH_ASYNC:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.searchAsync(
              (io.grpc.stub.StreamObserver<unnamed.ResultReply>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Both lookups go through RealTimeProto's file descriptor. findServiceByName returns null if the
   * file has no service named RealTimeServer.
   */
  static abstract class RealTimeServerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RealTimeServerBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return unnamed.RealTimeProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("RealTimeServer");
    }
  }

  /**
   * Adds nothing to the base; it is the schema attached to the whole service descriptor.
   */
  static final class RealTimeServerFileDescriptorSupplier
      extends RealTimeServerBaseDescriptorSupplier {
    RealTimeServerFileDescriptorSupplier() {}
  }

  /**
   * Looks up one method's protobuf descriptor by the stored name, which must match the name used
   * when its MethodDescriptor was built.
   */
  static final class RealTimeServerMethodDescriptorSupplier
      extends RealTimeServerBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final String methodName;

    RealTimeServerMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked build, adding both method descriptors. Their getters lock the
   * same class object, and because Java monitors are reentrant this does not deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RealTimeServerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder("edu.umich.devgroup.msfragger.realtimesearch.RealTimeServer")
              .setSchemaDescriptor(new RealTimeServerFileDescriptorSupplier())
              .addMethod(getSearchAsyncMethod())
              .addMethod(getSearchSyncMethod())
              .build();
        }
      }
    }
    return result;
  }
}

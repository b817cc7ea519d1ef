/*
 * Acts as the stream's on-ready callback and asks for one more message only when the call is ready
 * and no request is already outstanding.
 */
package unnamed;

import io.grpc.stub.ServerCallStreamObserver;

final class ReadyHandler implements Runnable {
    private ServerCallStreamObserver observer;

    boolean requestPending;

    ReadyHandler(ServerCallStreamObserver observer){
        this.observer = observer;
        this.requestPending = false;
    }
    public final void run(){
        if (observer.isReady() && !requestPending){
            requestPending = true;
            observer.request(1);
        }
    }

}

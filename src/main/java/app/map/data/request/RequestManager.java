package app.map.data.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs data requests one after another on a background thread.
 */
public class RequestManager {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The receiver (a plot loader) is told that loading starts with the message, then the request
     * is queued. The tag only names the request in logs.
     */
    public DataRequest enqueue(String tag, PlotRequestReceiver receiver, int messageRes, DataRequest.Params params) {
        DataRequest request = new DataRequest(params, receiver);
        receiver.onStart(messageRes);
        executor.execute(request);
        return request;
    }

    /**
     * A receiver that is told when its request is queued.
     */
    public interface PlotRequestReceiver extends DataRequest.Receiver {
        void onStart(int messageRes);
    }
}

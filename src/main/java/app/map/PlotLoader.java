package app.map;

import android.os.Handler;
import android.os.Looper;

import app.map.data.request.RequestManager;

import com.sylerio.plaguemanagement.RouteMapBase;

import common.app.utils.ConnectivityUtils;

/**
 * Hands the outcome of a plot-info request to the map's callbacks on the main thread, each with
 * the request id it was built with: the GeoJSON text (or -1 for a refused request) to onResult,
 * a network error to onError, and the end of the request to onFinish.
 */
public abstract class PlotLoader implements RequestManager.PlotRequestReceiver {

    public final RouteMapBase context;
    public final ConnectivityUtils.ResultCallback onResult;
    public final long requestId;
    public final ConnectivityUtils.ResultCallback onError;
    public final ConnectivityUtils.ResultCallback onFinish;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public PlotLoader(RouteMapBase context, ConnectivityUtils.ResultCallback onResult, long requestId,
                      ConnectivityUtils.ResultCallback onError, ConnectivityUtils.ResultCallback onFinish) {
        this.context = context;
        this.onResult = onResult;
        this.requestId = requestId;
        this.onError = onError;
        this.onFinish = onFinish;
    }

    public void deliver(final ConnectivityUtils.ResultCallback callback, final Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(data, requestId);
            }
        });
    }

    @Override
    public void onStart(final int messageRes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.showLoadingIndicator(context.getString(messageRes));
            }
        });
    }

    @Override
    public void onData(String body) {
        deliver(onResult, body);
    }

    @Override
    public void onFailure(int status) {
        deliver(onResult, Integer.valueOf(-1));
    }

    @Override
    public void onError(Exception e) {
        deliver(onError, e);
    }

    @Override
    public void onFinish() {
        deliver(onFinish, null);
    }
}

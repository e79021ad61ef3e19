/*
 * A PlotLoader that adds nothing: its constructor passes the map, the three callbacks and the
 * request id unchanged to PlotLoader.
 */
package app.map;

import com.sylerio.plaguemanagement.RouteMapBase;

import common.app.utils.ConnectivityUtils;

/**
 * Loader of the plots layer's request.
 */
public class OnlinePlotLoader extends PlotLoader {

    public OnlinePlotLoader(RouteMapBase context, ConnectivityUtils.ResultCallback onResult, long requestId,
                            ConnectivityUtils.ResultCallback onError, ConnectivityUtils.ResultCallback onFinish) {
        super(context, onResult, requestId, onError, onFinish);
    }
}

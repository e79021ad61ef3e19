/*
 * A PlotLoader with no behaviour of its own: the constructor passes the map, the three callbacks
 * and the request id unchanged to PlotLoader.
 */
package app.map;

import com.sylerio.plaguemanagement.RouteMapBase;

import common.app.utils.ConnectivityUtils;

/**
 * Loader of the enclosures (and any other) layer's request.
 */
public class OfflinePlotLoader extends PlotLoader {

    public OfflinePlotLoader(RouteMapBase context, ConnectivityUtils.ResultCallback onResult, long requestId,
                             ConnectivityUtils.ResultCallback onError, ConnectivityUtils.ResultCallback onFinish) {
        super(context, onResult, requestId, onError, onFinish);
    }
}

package com.sylerio.plaguemanagement;

import android.os.Bundle;

import app.map.facade.LocatorController;

/**
 * The route map screen. It runs inside RouteMapActivity, which starts its loading once the map is
 * set up; its locator follows the user's position for the location tools.
 */
public class RouteMap extends RouteMapBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            controller = new LocatorController(this);
        }
    }
}

// Stand-in for the outside map library com.android.gsl_map_lib: a feature (id, geometry,
// attributes) with selection, touch, marker, style and maptip state. Nothing is drawn.
package com.android.gsl_map_lib;

import android.graphics.Paint;

import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.List;

public class Feature {

    public enum TouchPriority {
        LOW,
        NORMAL,
        HIGH
    }

    public enum MaptipPositioning {
        ONTOUCH,
        CENTROID
    }

    private static long lastGeneratedId = 1000000000000L;

    protected String _id;
    protected Geometry _geometry;
    protected NameValueList _attributes;
    protected boolean _drawBorder = false;
    protected boolean _selected = false;
    protected boolean _selectable = true;
    protected boolean _navigable = true;
    protected boolean _touchable = false;
    protected boolean _visible = true;
    protected int _touchingTolerance = 0;
    protected TouchPriority _touchPriority = TouchPriority.NORMAL;
    protected Vector _layer;
    protected Marker _iconImage;
    protected Marker _selectedIconImage;
    protected List<Paint> _styles = new ArrayList<Paint>();
    protected Paint _selectedStyle = new Paint();
    protected String _mapTip;
    protected Coordinates _mapTipCoordinates;

    public Feature(String id, Geometry geometry, NameValueList attributes) {
        this._id = id;
        this._geometry = geometry;
        this._attributes = (attributes != null) ? attributes : new NameValueList();
        this._styles.add(new Paint());
    }

    /** The id is generated: a positive number above any stored record id. */
    public Feature(Geometry geometry, NameValueList attributes) {
        this(nextId(), geometry, attributes);
    }

    private static synchronized String nextId() {
        return "" + (++lastGeneratedId);
    }

    public String getId() {
        return _id;
    }

    public Geometry getGeometry() {
        return _geometry;
    }

    /** The new geometry is taken into the layer's map projection. */
    public void setGeometry(Geometry geometry) {
        if (geometry != null && _layer != null && _layer.getMap() != null) geometry.changeProjection(_layer.getMap().getProjection());
        this._geometry = geometry;
    }

    public Object getAttributeValue(String name) {
        return _attributes.getValue(name);
    }

    public void setAttribute(String name, Object value) {
        _attributes.addValue(name, value);
    }

    public Extent getBounds() {
        return (_geometry != null) ? _geometry.getBounds() : null;
    }

    public void setTouchable(boolean touchable) {
        this._touchable = touchable;
    }

    public boolean getTouchable() {
        return _touchable;
    }

    public boolean getSelectable() {
        return _selectable;
    }

    public void setSelectable(boolean selectable) {
        this._selectable = selectable;
    }

    public boolean getNavigable() {
        return _navigable;
    }

    public void setNavigable(boolean navigable) {
        this._navigable = navigable;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void select() {
        _selected = true;
    }

    public void unselect() {
        _selected = false;
        _mapTip = null;
    }

    public Vector getLayer() {
        return _layer;
    }

    public void setLayer(Vector layer) {
        this._layer = layer;
    }

    public void setVisibility(boolean visible) {
        this._visible = visible;
    }

    public boolean getVisibility() {
        return _visible;
    }

    public Marker getUnselectedMarker() {
        return _iconImage;
    }

    public Marker getCurrentMarker() {
        return (_selected && _selectedIconImage != null) ? _selectedIconImage : _iconImage;
    }

    public void setIconImage(Marker marker) {
        this._iconImage = marker;
    }

    public void setSelectedIconImage(Marker marker) {
        this._selectedIconImage = marker;
    }

    public Paint getSelectedStyle() {
        return _selectedStyle;
    }

    public void setSelectedStyle(Paint style) {
        this._selectedStyle = (style != null) ? style : new Paint();
    }

    public Paint getStyle(int i) {
        return _styles.get(i);
    }

    public int getNumStyles() {
        return _styles.size();
    }

    public void setStyle(Paint style) {
        _styles.clear();
        _styles.add((style != null) ? style : new Paint());
    }

    public void setTouchingTolerance(int tolerance) {
        this._touchingTolerance = tolerance;
    }

    public int getTouchingTolerance() {
        return _touchingTolerance;
    }

    public void setDrawBorder(boolean drawBorder) {
        this._drawBorder = drawBorder;
    }

    public void setTouchPriority(TouchPriority priority) {
        this._touchPriority = priority;
    }

    public TouchPriority getTouchPriority() {
        return _touchPriority;
    }

    /** The maptip is the feature's attributes as text while it is shown, else null. */
    public Object getMapTip() {
        return _mapTip;
    }

    public void showMaptip() {
        updateMaptip();
    }

    public void updateMaptip() {
        StringBuilder b = new StringBuilder();
        for (String name : _attributes.getNames()) {
            if (b.length() > 0) b.append('\n');
            b.append(name).append(": ").append(_attributes.getValue(name));
        }
        _mapTip = b.toString();
    }

    public void hideMaptip() {
        _mapTip = null;
    }

    public void destroyMapTip() {
        _mapTip = null;
        _mapTipCoordinates = null;
    }

    public void setMaptipCoordinates(Coordinates coordinates, boolean show) {
        this._mapTipCoordinates = coordinates;
        if (show) showMaptip();
    }
}

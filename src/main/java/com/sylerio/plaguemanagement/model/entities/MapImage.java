/*
 * Stores an offline map picture as Base64 text, with its pixel size and a GeoJSON geometry string.
 * getBoundingGeometry parses that string and walks its nested coordinates recursively to the
 * minimum and maximum x and y. getBitmap decodes the picture anew on each call. Jackson skips both
 * derived values.
 */
package com.sylerio.plaguemanagement.model.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offline map image: the picture (Base64), its size in pixels and the GeoJSON polygon it
 * covers, in EPSG:900913.
 */
@JsonIgnoreProperties(value = { "ID", "lazyLoaded",
		"parent", "status", "validationResult",
		"validationResultString" }, ignoreUnknown = true)
public class MapImage extends Entity {

	@TableField(datatype = 3, name = "swofi_id")
	public Long id;

	@TableField(datatype = 7, name = "db_bounding_geometry")
	private String dbBoundingGeometry;

	@TableField(datatype = 2, name = "width")
	private Integer width;

	@TableField(datatype = 2, name = "height")
	private Integer height;

	@TableField(datatype = 7, name = "image")
	private String image;

	/** The area an image covers. */
	public static class BoundingGeometry {

		/**
		 * Order is [minX, minY, maxX, maxY], held as the array passed in.
		 */
		private final double[] boundingBox;

		BoundingGeometry(double[] boundingBox) {
			this.boundingBox = boundingBox;
		}

		/** [minX, minY, maxX, maxY] */
		public double[] getBoundingBox() {
			return boundingBox;
		}
	}

	public Long getId() {
		return id;
	}

	public String getDbBoundingGeometry() {
		return dbBoundingGeometry;
	}

	/**
	 * The extent of every coordinate of dbBoundingGeometry, or null without one.
	 */
	@JsonIgnore
	public BoundingGeometry getBoundingGeometry() {
		if (dbBoundingGeometry == null || dbBoundingGeometry.isEmpty()) return null;
		try {
			// The box starts inverted so the first point sets all four values; with no points, for
			// example empty coordinates, it stays inverted, with minX equal to Double.MAX_VALUE.
			double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			addCoordinates(new JSONObject(dbBoundingGeometry).getJSONArray("coordinates"), box);
			return new BoundingGeometry(box);
		} catch (JSONException e) {
			return null;
		}
	}

	private static void addCoordinates(JSONArray a, double[] box) throws JSONException {
		// A non-empty array whose first element is not an array is treated as a point, and any
		// entries after y are ignored. Otherwise each child array is walked, so points, rings and
		// multipolygons all reduce alike; for example, [[[0,0],[10,0],[10,5]]] gives [0, 0, 10,
		// 5].
		if (a.length() > 0 && !(a.get(0) instanceof JSONArray)) {
			double x = a.getDouble(0), y = a.getDouble(1);
			box[0] = Math.min(box[0], x);
			box[1] = Math.min(box[1], y);
			box[2] = Math.max(box[2], x);
			box[3] = Math.max(box[3], y);
			return;
		}
		for (int i = 0; i < a.length(); i++) {
			addCoordinates(a.getJSONArray(i), box);
		}
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public String getImage() {
		return image;
	}

	/**
	 * The image decoded, or null without one.
	 */
	@JsonIgnore
	public Bitmap getBitmap() {
		// Base64.decode throws IllegalArgumentException on bad input, and decodeByteArray returns
		// null when the bytes are not a decodable image.
		if (image == null) return null;
		byte[] bytes = Base64.decode(image, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}

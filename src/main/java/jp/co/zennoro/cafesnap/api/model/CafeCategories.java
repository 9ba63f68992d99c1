/*
 * Parses a genre together with its categories. The constructor reads the genre name from the
 * nested genre object and builds one inner Category for each entry of the categories array, in
 * array order. Both genre and categories must be present, or getJSONObject or getJSONArray throws
 * JSONException.
 */
package jp.co.zennoro.cafesnap.api.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CafeCategories {

	public List<Category> getCategories() {
		return categories;
	}

	public CharSequence getGenreName() {
		return genreName;
	}

	private CharSequence genreName;
	private List<Category> categories = new ArrayList<Category>();

	/**
	 * Category is an inner, non-static class, so each instance is tied to an enclosing
	 * CafeCategories and can only be created through one.
	 */
	public class Category {
		public Category(JSONObject json) throws JSONException {
			this.id = json.getInt("id");
			this.name = json.getString("name");
		}

		private int id;

		public int getId() {
			return id;
		}

		public CharSequence getName() {
			return name;
		}

		private CharSequence name;

	}

	public CafeCategories(JSONObject json) throws JSONException {
		JSONObject genre = json.getJSONObject("genre");
		if (genre != null) {
			if (!genre.isNull("id")) {
				// read but not stored
				genre.getInt("id");
			}
			if (!genre.isNull("name")) {
				this.genreName = genre.getString("name");
			}
		}

		JSONArray cats = json.getJSONArray("categories");
		if (cats != null) {
			for (int i = 0; i < cats.length(); i++) {
				categories.add(new Category(cats.getJSONObject(i)));
			}
		}
	}
}

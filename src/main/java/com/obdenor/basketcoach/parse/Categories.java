/*
 * Typed wrapper for the Parse class "Categories": each getter and setter reads or writes one
 * column by key, holding a category name string plus integer Language and catid values.
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Categories")
public class Categories extends ParseObject {

	public Categories() {
		super();
	}

	public String getCategory() {
		return getString("Category");
	}

	public void setCategory(String name) {
		put("Category", name);
	}

	public int getLanguage() {
		return getInt("Language");
	}

	public void setLanguage(int language) {
		put("Language", language);
	}

	public int getCatid() {
		return getInt("catid");
	}

	public void setCatid(int catid) {
		put("catid", catid);
	}

}

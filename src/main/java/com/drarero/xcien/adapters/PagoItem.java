/*
 * Mutable row holder with an int icon and four strings, filled by the full constructor or left
 * null by the empty one; getId always returns 0.
 */
package com.drarero.xcien.adapters;

public class PagoItem {
	public int icon;
	public String title;
	public String date;
	public String description;
	public String number;

	public PagoItem() {
	}

	public PagoItem(int icon, String title, String date, String description, String number) {
		this.icon = icon;
		this.title = title;
		this.date = date;
		this.description = description;
		this.number = number;
	}

	public long getId() {
		return 0;
	}

}

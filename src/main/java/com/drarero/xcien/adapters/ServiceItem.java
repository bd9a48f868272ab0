/*
 * Mutable row holder like the other adapter items, adding a serviceNumber string and an mrtg flag;
 * the empty constructor leaves the strings null and mrtg false, and getId always returns 0.
 */
package com.drarero.xcien.adapters;

public class ServiceItem {
	public int icon;
	public String title;
	public String date;
	public String description;
	public String serviceNumber;
	public boolean mrtg;

	public ServiceItem() {
	}

	public ServiceItem(int icon, String title, String date, String description, String serviceNumber, boolean mrtg) {
		this.icon = icon;
		this.title = title;
		this.date = date;
		this.description = description;
		this.serviceNumber = serviceNumber;
		this.mrtg = mrtg;
	}

	public long getId() {
		return 0;
	}

}

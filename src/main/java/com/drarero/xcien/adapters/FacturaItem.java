/*
 * Plain data holder for one CustomFacturasAdapter row: an icon resource id, where 0 selects the
 * title-only layout, plus title, date, description and number strings.
 */
package com.drarero.xcien.adapters;

public class FacturaItem {

	public int icon;
	public String title;
	public String description;
	public String date;
	public String number;


	public FacturaItem(){
		super();
	}

	public FacturaItem(int icon, String title, String date, String description, String number) {
		super();
		this.icon = icon;
		this.title = title;
		this.date = date;
		this.description = description;
		this.number = number;
	}

	/**
	 * Returns 0 for every instance, so the adapter's getItemId is the same at every position.
	 */
	public long getId() {
		return 0;
	}

	
}

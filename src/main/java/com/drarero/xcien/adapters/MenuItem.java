/*
 * Plain data holder with a public icon resource id, title and number, set by the three-argument
 * constructor or directly.
 */
package com.drarero.xcien.adapters;

public class MenuItem {

	public int icon;
	public String title;
	public String number;

	public MenuItem(){
		super();
	}

	public MenuItem(int icon, String title, String number) {
		super();
		this.icon = icon;
		this.title = title;
		this.number = number;
	}
	
}

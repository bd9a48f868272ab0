/*
 * One detail line as parsed by Gson: quantity, unit value, total and description.
 */
package com.drarero.xcien.models;

public class FacturaItem {
	public int quantity;
	public float unitvalue;
	public float total;
	public String description;
}

/*
 * Public-field record: invoice number and series as ints, currency texts, group and total.
 */
package com.drarero.xcien.models;

public class PagoItem {
	public int invoicenumber;
	public int invoiceseries;
	public String currencyname;
	public String currencycode;
	public int group;
	public float total;
}

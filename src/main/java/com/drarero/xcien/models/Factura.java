/*
 * Gson target for one invoice-list element: ids, number, status, the date as text, customer and
 * currency names and codes, and the total.
 */
package com.drarero.xcien.models;

public class Factura {
	public int customerid;
	public int invoiceid;
	public int invoicenumber;
	public int status;
	public String invoicedate;
	public String customerlegalname;
	public String invoiceseries;
	public String currencyname;
	public String currencycode;
	public float total;
}

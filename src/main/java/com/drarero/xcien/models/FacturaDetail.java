/*
 * Gson target for the invoice-detail results object: the Factura fields plus taxid, a list of
 * FacturaItem lines, and subtotal and iva alongside total.
 */
package com.drarero.xcien.models;

import java.util.List;

public class FacturaDetail {
	public int customerid;
	public int invoiceid;
	public int invoicenumber;
	public int status;
	public String invoicedate;
	public String customerlegalname;
	public String invoiceseries;
	public String currencyname;
	public String taxid;
	public String currencycode;
	public List<FacturaItem> items;
	public float total;
	public float subtotal;
	public float iva;
}

/*
 * Holds the same fields as Pago plus transactions, a list of this package's PagoItem records
 * rather than the adapters class of that name.
 */
package com.drarero.xcien.models;

import java.util.List;

public class PagoDetail {
	public int paymentid;
	public int customerid;
	public int status;
	public String date;
	public String customerlegalname;
	public float total;
	public String reference;
	public String comments;
	public String paymenttype;
	public String currencyname;
	public String currencycode;
	public List<PagoItem> transactions;
}

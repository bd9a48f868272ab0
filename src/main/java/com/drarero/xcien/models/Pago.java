/*
 * Public-field record of a payment's ids, status, date text, total, reference, comments, payment
 * type, and currency name and code.
 */
package com.drarero.xcien.models;

public class Pago {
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
}

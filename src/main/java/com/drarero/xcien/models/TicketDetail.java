/*
 * Holds ticket detail values in public fields, with no constructor or methods.
 */
package com.drarero.xcien.models;

public class TicketDetail {
	
	public int customerid, number, status;
	public String description, creationdate, servicename, customerlegalname, customername;

}

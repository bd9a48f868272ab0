/*
 * Holds one ticket's number, customer id, status, service name, description and creation date in
 * public fields filled by the constructor.
 */
package com.drarero.xcien.models;

public class Ticket {
	
	public int number, customerid, status;
	public String servicename, description, creationdate;
	
	public Ticket(int number, String description, int customerid, String creationdate, int status, String servicename)
	{
		this.number = number;
		this.description = description;
		this.customerid = customerid;
		this.status = status;
		this.servicename = servicename;
		this.creationdate = creationdate;
	}
	
}

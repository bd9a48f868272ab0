/*
 * Holds one service record in public fields: number, customer id and legal name, status, name,
 * description, comments, reference, date and urlmrtg. Services.mapObject has Gson build a list of
 * these from the service-list results array, matching JSON keys to field names.
 */
package com.drarero.xcien.models;

public class Service
{
   public int number;
   public int customerid;
   public int status;
   public String name;
   public String description;
   public String customerlegalname;
   public String comments;
   public String reference;
   public String urlmrtg;
   public String date;
   
   public Service(int number, String name, String description, int customerid, String customerlegalname, String comments, String reference, String date, int status, String urlmrtg)
   {
	   this.number = number;
	   this.name = name;
	   this.description = description;
	   this.customerid = customerid;
	   this.customerlegalname = customerlegalname;
	   this.comments = comments;
	   this.reference = reference;
	   this.date = date;
	   this.status = status;
	   this.urlmrtg = urlmrtg;
   }

  }

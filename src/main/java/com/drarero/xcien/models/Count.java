/*
 * Gson target for a count result: a type string and an integer count.
 */
package com.drarero.xcien.models;

public class Count {
	public String type;
	public int count;
}

/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.telrilin.engine;

public class Base64Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64Exception(){
		super();
	}
	 
	public Base64Exception(String error){
		super(error);
	}
}

package com.telrilin.engine;

/**
 * Checked exception carrying an optional message.
 */
public class bsixtyfourException extends Exception {

	private static final long serialVersionUID = 1L;

	public bsixtyfourException(){
		super();
	}
	 
	public bsixtyfourException(String error){
		super(error);
	}
}

/*
 * Checked exception with three constructors: no details, a message, or a wrapped cause.
 */
package br.jus.cnj.projudi.exceptions;

public class LoadKeyException extends Exception {
	public LoadKeyException() {
	}
	
	public LoadKeyException(String msg) {
	    super(msg);
	}
	
	public LoadKeyException(Exception e) {
	    super(e);
	}
}

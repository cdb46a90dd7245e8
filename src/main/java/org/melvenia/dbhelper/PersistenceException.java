/*
 * Checked exception thrown by the persistence helpers, carrying a message or wrapping the
 * underlying failure.
 */
package org.melvenia.dbhelper;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException() {
	}

	public PersistenceException(String msg) {
		super(msg);
	}
	
	public PersistenceException(Exception e1){
		super(e1);
	}
}

package org.melvenia.dbhelper.transaction;

/**
 * timestamp is never set in this class, so it stays 0 and getTxAge() returns the full epoch time
 * in milliseconds.
 */
public class Transaction {

	private TxState state;
	private long timestamp;
	
	public TxState getState() {
		return state;
	}

	public long getTimeStamp() {
		return timestamp;
	}
	
	/**
	 * Devuelve la Edad de la Transacción. 
	 * @return milisegundos transcurridos desde el timestamp
	 */
	public long getTxAge(){
		return System.currentTimeMillis()-timestamp;
	}
}

package org.melvenia.dbhelper.transaction;

public class Transaction {

	private TxState state;
	private long timestamp;

	public Transaction() {
		timestamp = System.currentTimeMillis();
		state = TxState.ok;
	}
	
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

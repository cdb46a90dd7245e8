/*
 * Three transaction states; Transaction starts every new instance in ok.
 */
package org.melvenia.dbhelper.transaction;

public enum TxState {
	ok, error, closed;
}

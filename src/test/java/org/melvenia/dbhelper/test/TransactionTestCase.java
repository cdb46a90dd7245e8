/*
 * Checks that a new Transaction starts in TxState.ok and reports an age of at least 0 and under
 * 60000.
 */
package org.melvenia.dbhelper.test;

import junit.framework.TestCase;

import org.melvenia.dbhelper.transaction.Transaction;
import org.melvenia.dbhelper.transaction.TxState;

public class TransactionTestCase extends TestCase {

	public void testNewTransactionIsOkAndYoung() {
		Transaction tx = new Transaction();
		assertEquals(TxState.ok, tx.getState());
		assertTrue(tx.getTxAge() >= 0);
		assertTrue(tx.getTxAge() < 60000);
	}
}

/*
 * Drives a DbConnection directly, without DataSource, over an in-memory H2 database. It covers a
 * query, commit and rollback round trip, and the error raised for a driver class that cannot be
 * loaded.
 */
package org.melvenia.dbhelper.test;

import java.util.Hashtable;
import java.util.Vector;

import junit.framework.TestCase;

import org.melvenia.dbhelper.PersistenceException;
import org.melvenia.dbhelper.connection.DbConnection;

public class DbConnectionTestCase extends TestCase {

	public void testQueriesCommitAndRollback() throws Exception {
		DbConnection cx = new DbConnection("test", null, "jdbc:h2:mem:cx", "org.h2.Driver");
		cx.connect();
		cx.executeQuery("CREATE TABLE t (id INT)");
		cx.setAutoCommit(false);
		cx.insertQuery("INSERT INTO t VALUES (1)");
		cx.commit();
		cx.insertQuery("INSERT INTO t VALUES (2)");
		// Only the committed row 1 survives the rollback. Rows come back as a Vector of Hashtables
		// keyed by the upper-case column name.
		cx.rollback();
		Vector rows = cx.selectQuery("SELECT id FROM t");
		assertEquals(1, rows.size());
		assertEquals(1, ((Hashtable) rows.get(0)).get("ID"));
		cx.disconnect();
	}

	public void testUnknownDriverFails() throws Exception {
		try {
			// connect() is expected to report the unloadable driver class as PersistenceException.
			new DbConnection("test", null, "jdbc:h2:mem:cx", "org.nada.Driver").connect();
			fail();
		} catch (PersistenceException e) {
		}
	}
}

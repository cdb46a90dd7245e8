/*
 * Runs Tester.main with the dbhelper.properties sample and checks that it leaves the DataSource
 * singleton open on an in-memory H2 database whose URL starts with jdbc:h2:mem:dbhelper, then
 * disconnects.
 */
package org.melvenia.dbhelper.test;

import junit.framework.TestCase;

import org.melvenia.dbhelper.DataSource;
import org.melvenia.dbhelper.Tester;

public class TesterTestCase extends TestCase {

	public void testMainConnectsTheSampleDatasource() throws Exception {
		Tester.main(new String[] { "dbhelper.properties" });
		assertFalse(DataSource.getInstance().getConnection().isClosed());
		assertTrue(DataSource.getInstance().getConnection().getMetaData().getURL().startsWith("jdbc:h2:mem:dbhelper"));
		DataSource.getInstance().disconnect();
	}
}

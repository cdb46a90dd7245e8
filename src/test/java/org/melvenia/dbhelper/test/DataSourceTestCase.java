/*
 * Tests the DataSource singleton against in-memory H2 databases listed in a temporary properties
 * file. The file defines three datasources, and its selected key picks one of them. Each test
 * starts or configures the singleton from that file, then checks the connected URL, the user name,
 * simple queries or transaction handling. tearDown disconnects the shared instance and then
 * deletes the file.
 */
package org.melvenia.dbhelper.test;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;

import junit.framework.TestCase;

import org.melvenia.dbhelper.DataSource;
import org.melvenia.dbhelper.PersistenceException;

public class DataSourceTestCase extends TestCase {

	/**
	 * Properties file that setUp writes fresh for each test and tearDown deletes.
	 */
	private File file;

	protected void setUp() throws Exception {
		file = File.createTempFile("dbhelper", ".properties");
		PrintWriter out = new PrintWriter(file);
		out.println("dbhelper.one.driver=org.h2.Driver");
		out.println("dbhelper.one.connectionString=jdbc:h2:mem:one");
		out.println("dbhelper.two.driver=org.h2.Driver");
		out.println("dbhelper.two.connectionString=jdbc:h2:mem:two");
		out.println("dbhelper.three.driver=org.h2.Driver");
		out.println("dbhelper.three.connectionString=jdbc:h2:mem:three");
		out.println("dbhelper.three.username=dueno");
		out.println("dbhelper.three.password=clave");
		// Names the datasource that start(path) and configure(path) use when no name is given.
		out.println("dbhelper.selected=one");
		out.close();
	}

	protected void tearDown() throws Exception {
		DataSource.getInstance().disconnect();
		file.delete();
	}

	/**
	 * Reads the URL from the live connection's metadata to tell which of the three in-memory
	 * databases was opened.
	 */
	private String url() throws Exception {
		return DataSource.getInstance().getConnection().getMetaData().getURL();
	}

	public void testStartConnectsTheSelectedDatasource() throws Exception {
		DataSource.start(file.getPath());
		assertEquals("jdbc:h2:mem:one", url());
		DataSource ds = DataSource.getInstance();
		ds.executeQuery("CREATE TABLE t (id INT)");
		ds.insertQuery("INSERT INTO t VALUES (7)");
		// H2 upper-cases unquoted column names by default, so the row key is ID.
		assertEquals(7, ds.selectQuery("SELECT id FROM t").get(0).get("ID"));
	}

	public void testStartConnectsTheNamedDatasource() throws Exception {
		DataSource.start(file.getPath(), "two");
		assertEquals("jdbc:h2:mem:two", url());
	}

	public void testStartPassesUsernameAndPassword() throws Exception {
		// The first connection to an in-memory H2 database creates it with these credentials.
		// start can only log in afterwards if the file's username and password reach the driver.
		Connection owner = DriverManager.getConnection("jdbc:h2:mem:three", "dueno", "clave");
		try {
			DataSource.start(file.getPath(), "three");
			// H2 stores the unquoted user name in upper case.
			assertEquals("DUENO", DataSource.getInstance().getConnection().getMetaData().getUserName());
		} finally {
			owner.close();
		}
	}

	public void testConnectWithNothingSelected() throws Exception {
		DataSource.configure(file.getPath());
		// With no selection, connect() without a name is expected to throw PersistenceException,
		// while connect with an explicit name still works.
		DataSource.getInstance().setSelected(null);
		try {
			DataSource.getInstance().connect();
			fail();
		} catch (PersistenceException e) {
		}
		DataSource.getInstance().connect("two");
		assertEquals("jdbc:h2:mem:two", url());
	}

	public void testFinalizeTransaction() throws Exception {
		DataSource.start(file.getPath());
		DataSource ds = DataSource.getInstance();
		ds.executeQuery("CREATE TABLE t (id INT)");
		ds.setAutoCommit(false);
		ds.insertQuery("INSERT INTO t VALUES (1)");
		// false is expected to undo the pending insert and true to keep it, so the later rollback
		// has nothing to undo and one row remains.
		ds.finalizeTransaction(false);
		assertEquals(0, ds.selectQuery("SELECT id FROM t").size());
		ds.insertQuery("INSERT INTO t VALUES (2)");
		ds.finalizeTransaction(true);
		ds.rollback();
		assertEquals(1, ds.selectQuery("SELECT id FROM t").size());
		ds.setAutoCommit(true);
	}
}

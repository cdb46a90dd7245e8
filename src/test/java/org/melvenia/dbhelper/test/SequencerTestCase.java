/*
 * Tests Sequencer against the Sequencer table that the sequencer.sql resource adds to the Persona
 * test database. Ids for each name are expected to start at 0 and rise by one, while the stored
 * seed advances once per block of ten ids. Further cases cover separate names, a seed update the
 * table rejects, and a dropped table.
 */
package org.melvenia.dbhelper.test;

import java.util.Map;
import java.util.Scanner;

import junit.framework.TestCase;

import org.melvenia.dbhelper.DataSource;
import org.melvenia.dbhelper.DbUtil;
import org.melvenia.dbhelper.PersistenceException;
import org.melvenia.dbhelper.Sequencer;

public class SequencerTestCase extends TestCase {

	protected void setUp() throws Exception {
		Persona.startDatabase();
		// The \A delimiter makes next() return the whole resource as one string.
		Scanner sql = new Scanner(getClass().getResourceAsStream("/sequencer.sql"), "UTF-8").useDelimiter("\\A");
		DataSource.getInstance().executeQuery(sql.next());
		sql.close();
	}

	protected void tearDown() throws Exception {
		DataSource.getInstance().disconnect();
	}

	private Object seed(String name) throws Exception {
		return ((Map) DbUtil.selectQuery("SELECT seed FROM Sequencer WHERE name=?", new Object[] { name }).get(0)).get("seed");
	}

	public void testNextCountsAcrossBlocks() throws Exception {
		Sequencer sequencer = Sequencer.getInstance("factura");
		for (int i = 0; i < 25; i++) {
			assertEquals(i, sequencer.next());
			// Ids 0 to 9 leave seed 0, id 10 moves it to 1, and id 24 sees seed 2.
			assertEquals(i / 10, seed("factura"));
		}
	}

	public void testNamesCountApart() throws Exception {
		assertEquals(0, Sequencer.getNextIdByName("albaran"));
		assertEquals(0, Sequencer.getInstance("pedido").next());
		assertEquals(1, Sequencer.getNextIdByName("albaran"));
	}

	public void testFailedReseedGivesNoId() throws Exception {
		DataSource.getInstance().executeQuery("INSERT INTO Sequencer VALUES ('nota', 0, 0)");
		// The check forbids raising the preset nota seed to 1, so each next() must throw rather
		// than hand out an id.
		DataSource.getInstance().executeQuery("ALTER TABLE Sequencer ADD CHECK (seed < 1)");
		Sequencer sequencer = Sequencer.getInstance("nota");
		for (int i = 0; i < 2; i++) {
			try {
				fail("id " + sequencer.next());
			} catch (PersistenceException e) {
			}
		}
	}

	public void testMissingTableGivesMinusOne() throws Exception {
		DataSource.getInstance().executeQuery("DROP TABLE Sequencer");
		// Without the table, getNextIdByName returns -1 instead of throwing.
		assertEquals(-1, Sequencer.getNextIdByName("ticket"));
	}
}

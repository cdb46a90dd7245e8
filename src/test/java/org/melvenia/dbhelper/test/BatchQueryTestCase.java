/*
 * Checks DbUtil batch insert and update on Persona. Each test fills a BatchQuery, using add for
 * parameterized SQL and addQuery for literal SQL, runs it with valores and reads the rows back.
 * Every test expects the table to be empty after setUp.
 */
package org.melvenia.dbhelper.test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.melvenia.dbhelper.BatchQuery;
import org.melvenia.dbhelper.DataSource;
import org.melvenia.dbhelper.DbUtil;
import org.melvenia.dbhelper.PersistenceException;

/**
 * Prueba unitaria para ejecución de Batch Query.
 */
public class BatchQueryTestCase extends TestCase {

	/**
	 * Values for the ? placeholders, keyed by the column names used in the statements.
	 */
	private Map<String, Object> valores = new HashMap<String, Object>();

	protected void setUp() throws Exception {
		Persona.startDatabase();
		valores.put("id", 10);
		valores.put("nombre", "Batch");
	}

	protected void tearDown() throws Exception {
		DataSource.getInstance().disconnect();
	}

	public void testInsertBatchRunsEveryStatementOnce() throws Exception {
		BatchQuery batch = new BatchQuery();
		batch.add("INSERT INTO Persona (id, nombre) VALUES (?, ?)");
		// Same values with the columns listed in the other order; with row 11 added below, the
		// SELECT must see exactly three rows.
		batch.add("INSERT INTO Persona (nombre, id) VALUES (?, ?)");
		batch.addQuery("INSERT INTO Persona VALUES (11, 'Plana')");
		DbUtil.insertBatchQuery(batch, valores);
		List rows = DbUtil.selectQuery("SELECT * FROM Persona ORDER BY id", Persona.class);
		assertEquals(3, rows.size());
		assertEquals("Batch", ((Persona) rows.get(1)).getNombre());
		assertEquals("Plana", ((Persona) rows.get(2)).getNombre());
	}

	public void testFailingBatchLeavesNoRows() throws Exception {
		BatchQuery batch = new BatchQuery();
		batch.add("INSERT INTO Persona (id, nombre) VALUES (?, ?)");
		// The test never creates table Nadie, so the batch fails; the checks below expect the
		// earlier insert undone and autocommit back on.
		batch.addQuery("INSERT INTO Nadie VALUES (1)");
		try {
			DbUtil.insertBatchQuery(batch, valores);
			fail();
		} catch (PersistenceException e) {
		}
		assertEquals(0, DbUtil.selectQuery("SELECT * FROM Persona").size());
		assertTrue(DataSource.getInstance().getAutoCommit());
	}

	public void testUpdateBatchUsesTheMapValues() throws Exception {
		DbUtil.insertQuery("INSERT INTO Persona VALUES (10, 'Antes')");
		BatchQuery batch = new BatchQuery();
		batch.add("UPDATE Persona SET nombre=? WHERE id=?");
		// Row 10 starts as 'Antes'; the map's id and nombre fill the WHERE and SET placeholders,
		// renaming it 'Batch'.
		DbUtil.updateBachQuery(batch, valores);
		assertEquals("Batch", ((Persona) DbUtil.selectQuery("SELECT * FROM Persona", Persona.class).get(0)).getNombre());
	}
}

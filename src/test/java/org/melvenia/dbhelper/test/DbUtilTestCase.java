/*
 * Checks the static DbUtil helpers on a fresh in-memory Persona table that setUp seeds with rows 1
 * Ana and 2 Luis. Reads are mapped into Persona beans or into one map per row. Writes bind their ?
 * markers from a bean's properties, from a map, from positional arguments, or run as plain SQL.
 * Each write is checked by reading the row back through nombre. A log4j appender captures the SQL
 * that trackQueries sends to the DataSource logger.
 */
package org.melvenia.dbhelper.test;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.melvenia.dbhelper.DataSource;
import org.melvenia.dbhelper.DbUtil;
import org.melvenia.dbhelper.PersistenceException;

public class DbUtilTestCase extends TestCase {

	/**
	 * With a bean or map argument, these markers are expected to be filled by the column each one
	 * stands against, so UPDATE takes nombre first and id second without a positional list.
	 */
	private static final String INSERT = "INSERT INTO Persona (id, nombre) VALUES (?, ?)";
	private static final String UPDATE = "UPDATE Persona SET nombre=? WHERE id=?";
	private static final String DELETE = "DELETE FROM Persona WHERE id=?";

	protected void setUp() throws Exception {
		Persona.startDatabase();
		DataSource.getInstance().insertQuery("INSERT INTO Persona VALUES (1, 'Ana'), (2, 'Luis')");
	}

	protected void tearDown() throws Exception {
		DataSource.getInstance().disconnect();
	}

	/**
	 * Reads one bean by id and gives null when no row matches, which lets the write tests confirm
	 * a delete.
	 */
	private String nombre(int id) throws Exception {
		List rows = DbUtil.selectQuery("SELECT * FROM Persona WHERE id=?", Persona.class, id);
		return rows.isEmpty() ? null : ((Persona) rows.get(0)).getNombre();
	}

	public void testSelectIntoBeans() throws Exception {
		// Persona(2, null) supplies the id parameter and also sets the result type.
		List byBean = DbUtil.selectQuery("SELECT * FROM Persona WHERE id=?", new Persona(2, null));
		assertEquals("Luis", ((Persona) byBean.get(0)).getNombre());
		Map<String, Object> map = new HashMap<String, Object>();
		// The capitalised key Id still binds the id marker, so map keys are expected to match
		// regardless of case.
		map.put("Id", 1);
		List byMap = DbUtil.selectQuery("SELECT * FROM Persona WHERE id=?", map, Persona.class);
		assertEquals("Ana", ((Persona) byMap.get(0)).getNombre());
		assertEquals("Luis", nombre(2));
		List all = DbUtil.selectQuery("SELECT * FROM Persona ORDER BY id", Persona.class);
		assertEquals(2, all.size());
		assertEquals(2, ((Persona) all.get(1)).getId());
	}

	public void testSelectIntoRowMaps() throws Exception {
		List all = DbUtil.selectQuery("SELECT * FROM Persona ORDER BY id");
		// Row maps use the lower-case column name because the connection string sets
		// DATABASE_TO_UPPER=FALSE.
		assertEquals("Ana", ((Map) all.get(0)).get("nombre"));
		// Plain values after the SQL bind the ? markers in order, here 0 then Ana.
		List some = DbUtil.selectQuery("SELECT nombre FROM Persona WHERE id>? AND nombre<>?", 0, "Ana");
		assertEquals(1, some.size());
		assertEquals("Luis", ((Map) some.get(0)).get("nombre"));
		assertEquals("Luis", ((Map) DbUtil.selectQuery("SELECT nombre FROM Persona WHERE id=?", 2).get(0)).get("nombre"));
	}

	public void testWritesByBean() throws Exception {
		DbUtil.insertQuery(INSERT, new Persona(3, "Eva"));
		assertEquals("Eva", nombre(3));
		DbUtil.updateQuery(UPDATE, new Persona(3, "Eva Maria"));
		assertEquals("Eva Maria", nombre(3));
		DbUtil.deleteQuery(DELETE, new Persona(3, null));
		assertNull(nombre(3));
	}

	public void testWritesByMap() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", 3);
		map.put("Nombre", "Eva");
		DbUtil.insertQuery(INSERT, map);
		assertEquals("Eva", nombre(3));
		map.put("Nombre", "Eva Maria");
		DbUtil.updateQuery(UPDATE, map);
		assertEquals("Eva Maria", nombre(3));
		map.put("id", 4);
		// Mixed-case column names in the statement still find the lower-case and capitalised map
		// keys.
		DbUtil.insertQuery("INSERT INTO Persona (Id, Nombre) VALUES (?, ?)", map);
		assertEquals("Eva Maria", nombre(4));
	}

	public void testWritesByPosition() throws Exception {
		DbUtil.insertQuery(INSERT, 3, "Eva");
		assertEquals("Eva", nombre(3));
		DbUtil.updateQuery(UPDATE, "Eva Maria", 3);
		assertEquals("Eva Maria", nombre(3));
		DbUtil.deleteQuery(DELETE, 3);
		assertNull(nombre(3));
		// The literal 4 needs no argument, so the single value binds the only marker.
		DbUtil.insertQuery("INSERT INTO Persona (id, nombre) VALUES (4, ?)", "Olga");
		assertEquals("Olga", nombre(4));
	}

	public void testWritesByPlainSql() throws Exception {
		DbUtil.insertQuery("INSERT INTO Persona VALUES (3, 'Eva')");
		assertEquals("Eva", nombre(3));
		DbUtil.updateQuery("UPDATE Persona SET nombre='Eva Maria' WHERE id=3");
		assertEquals("Eva Maria", nombre(3));
		DbUtil.deleteQuery("DELETE FROM Persona WHERE id=3");
		assertNull(nombre(3));
	}

	public void testBadStatementFails() throws Exception {
		try {
			// No Nadie table exists, so the SQL error is expected to surface as
			// PersistenceException.
			DbUtil.selectQuery("SELECT * FROM Nadie", Persona.class);
			fail();
		} catch (PersistenceException e) {
		}
	}

	/**
	 * The finally block detaches the appender, clears the level and turns tracking off so later
	 * tests log nothing extra.
	 */
	public void testTrackQueries() throws Exception {
		Logger logger = Logger.getLogger(DataSource.class);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			DbUtil.trackQueries(true);
			DbUtil.selectQuery("SELECT * FROM Persona");
			DbUtil.deleteQuery(DELETE, new Persona(1, null));
			assertTrue(log.toString().contains("DEBUG - SQL: SELECT * FROM Persona"));
			// Statements are logged with their ? markers, not the bound values.
			assertTrue(log.toString().contains("DELETE FROM Persona WHERE id=?"));
			log.getBuffer().setLength(0);
			DbUtil.trackQueries(false);
			DbUtil.selectQuery("SELECT * FROM Persona");
			// With tracking off, nothing reaches the appender.
			assertEquals("", log.toString());
		} finally {
			DbUtil.trackQueries(false);
			logger.removeAppender(appender);
			logger.setLevel(null);
		}
	}
}

package org.melvenia.dbhelper.test;

import java.util.Properties;

import org.melvenia.dbhelper.DataSource;

/**
 * Bean de las pruebas, una fila de la tabla Persona.
 */
public class Persona {

	private int id;
	private String nombre;

	public Persona() {
	}

	public Persona(int id, String nombre) {
		this.id = id;
		this.nombre = nombre;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	/**
	 * Conecta DataSource con una base de datos nueva en memoria que tiene la tabla Persona vacia;
	 * la base desaparece al desconectar.
	 */
	public static void startDatabase() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("dbhelper.test.driver", "org.h2.Driver");
		// DATABASE_TO_UPPER=FALSE keeps column names as written, so row maps use "nombre".
		// CASE_INSENSITIVE_IDENTIFIERS lets SQL write Persona, Id or Nombre in any case.
		properties.setProperty("dbhelper.test.connectionString", "jdbc:h2:mem:test;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		properties.setProperty("dbhelper.selected", "test");
		DataSource.configure(properties);
		DataSource.start();
		// This runs on every call, which only works because the previous disconnect dropped the
		// in-memory database.
		DataSource.getInstance().executeQuery("CREATE TABLE Persona (id INT, nombre VARCHAR(50))");
	}
}

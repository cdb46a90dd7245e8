package org.melvenia.dbhelper.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.melvenia.dbhelper.PersistenceException;

/**
 * Wraps one JDBC connection and turns every SQLException into a PersistenceException; query
 * results come back as a Vector with one Hashtable per row.
 */
public class DbConnection {
	private static Logger logger = Logger.getLogger( DbConnection.class );
	/**
	 * Static, so it turns SQL debug logging on or off for every instance at once.
	 */
	private static boolean logSqlQueries = false;
	/**
	 * Holds the connection passed to the constructor until connect() replaces and closes it.
	 */
	private Connection connection;
	private String connectionString;
	private String driver;
	private String cxName;

	public DbConnection( String cxName, Connection connection,
			String connectionString, String driver ) {
		this.cxName = cxName;
		this.connection = connection;
		this.connectionString = connectionString;
		this.driver = driver;
	}

	/**
	 * Permite conectar la instancia
	 * 
	 * @throws java.sql.SQLException
	 * @throws PersistenceException
	 *             si el driver es inválido (clase no encontrada o no instanciable).
	 */
	public void connect() throws SQLException, PersistenceException {
		try {
			// Loading the driver class registers it with DriverManager before the connection
			// string is resolved.
			Class.forName( driver ).newInstance();

		} catch ( Exception e ) {
			logger.debug( "No fue posible instanciar el driver: "
					+ e.getLocalizedMessage() );
			throw new PersistenceException( e );
		}

		// el string de conexión puede contener credenciales, no se registra
		logger.info( "Conectando utilizando: " + cxName );
		// Any connection already held is closed once the new one is open.
		Connection previous = this.connection;
		this.connection = DriverManager.getConnection( connectionString );
		if ( previous != null ) {
			previous.close();
		}

		logger.info( "Conexi\u00DBn con la base de datos [" + cxName + "]"
				+ "Ok" );
	}

	/**
	 * Does nothing when no connection has been set; a close failure is rethrown as
	 * PersistenceException.
	 */
	public void disconnect() throws PersistenceException {
		try {
			if ( this.connection != null ) {
				this.connection.close();
			}
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Permite ejecutar una Query y transformar el resultado a un vector de hashtables.
	 * 
	 * @param queryString -
	 *            String con la query SQL
	 * @return Vector con un hashtable por fila
	 * @throws PersistenceException
	 */
	public Vector selectQuery( String queryString ) throws PersistenceException {
		Statement stmt = null;

		try {
			stmt = connection.createStatement();

			if ( logSqlQueries ) {
				logger.debug( "SQL: " + queryString );
			}
			return getListResult( stmt.executeQuery( queryString ) );
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		} finally {
			this.closeStatement( stmt );
		}
	}

	/**
	 * Close failures are swallowed, so cleanup in finally never hides the original exception.
	 */
	private void closeStatement( Statement stmt ) {
		if ( stmt != null ) {
			try {
				stmt.close();
			} catch ( SQLException e ) {
			}
		}
	}

	private void closeResultSet( ResultSet rs ) {
		if ( rs != null ) {
			try {
				rs.close();
			} catch ( SQLException e ) {
			}
		}
	}

	/**
	 * Always closes the result set, even if reading a row throws.
	 */
	private Vector getListResult( ResultSet rs ) throws SQLException {
		Vector retorno = null;
		try {
			retorno = new Vector();
			ResultSetMetaData metaData = rs.getMetaData();
			while ( rs.next() ) {
				// A cada resultado se crea un nuevo hash.
				Hashtable row = new Hashtable();

				// JDBC columns are 1-based, so i runs from 1 through getColumnCount().
				for ( int i = 1; i <= metaData.getColumnCount(); i++ ) {
					Object data = rs.getObject( i );

					// Hashtable rejects null values, so NULL columns are left out of the row;
					// callers must treat a missing key as NULL.
					if ( data != null ) {
						// se suma el valor al objeto.
						row.put( metaData.getColumnName( i ), data );
					}
				}

				// se suma la fila al vector.
				retorno.addElement( row );
			}

			return retorno;
		} finally {
			this.closeResultSet( rs );
		}
	}

	/**
	 * Ejecuta una querySelect con un PreparedStatement y devuelde un Vector de Hashtable
	 * 
	 * @param queryObject
	 *            - PreparedStatement con la query
	 * @return Vector de Hashtable
	 * @throws PersistenceException
	 */
	public Vector selectQuery( PreparedStatement queryObject )
			throws PersistenceException {
		Vector retorno = new Vector();
		ResultSet rs = null;
		try {

			if ( logSqlQueries ) {
				logger.debug( "SQL: " + queryObject.toString() );
			}
			rs = queryObject.executeQuery();

			ResultSetMetaData metaData = rs.getMetaData();
			while ( rs.next() ) {
				// A cada resultado se crea un nuevo hash.
				Hashtable row = new Hashtable();

				for ( int i = 1; i <= metaData.getColumnCount(); i++ ) {
					Object data = rs.getObject( i );

					if ( data != null ) {
						// se suma el valor al objeto.
						row.put( metaData.getColumnName( i ), data );
					}
				}

				// se suma la fila al vector.
				retorno.addElement( row );
			}
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		} finally {
			this.closeResultSet( rs );

		}
		// An empty result gives an empty Vector, never null.
		return retorno;

	}

	/**
	 * Permite ejecutar una query a través de un Statement.
	 * 
	 * @param queryString
	 * @throws PersistenceException
	 */
	public void insertQuery( String queryString ) throws PersistenceException {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();

			if ( logSqlQueries ) {
				logger.debug( "SQL: " + queryString );
			}
			stmt.execute( queryString );
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		} finally {
			this.closeStatement( stmt );
		}
	}

	/**
	 * Permite ejecutar un PreparedStatemnt
	 * 
	 * @param queryObject
	 *            PreparedStatemnt con la query a ejecutar.
	 * @throws PersistenceException
	 */
	public void insertQuery( PreparedStatement queryObject )
			throws PersistenceException {
		try {

			if ( logSqlQueries ) {
				logger.debug( "SQL: " + queryObject.toString() );
			}
			queryObject.executeUpdate();
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Permite ejecutar un PreparedStatemnt de update
	 * 
	 * @param queryObject
	 *            PreparedStatemnt con la query a ejecutar.
	 * @throws PersistenceException
	 */
	public void updateQuery( PreparedStatement queryObject )
			throws PersistenceException {
		// Identical to insertQuery; the only difference is the name.
		insertQuery( queryObject );
	}

	/**
	 * Permite ejecutar una query a través de un Statement.
	 * 
	 * @param queryString
	 *            Query en SQL.
	 * @throws PersistenceException
	 */
	public void updateQuery( String queryString ) throws PersistenceException {
		// Identical to insertQuery(String).
		insertQuery( queryString );
	}

	/**
	 * Permite ejecutar una query a través de un Statement.
	 * 
	 * @param queryString
	 *            Query en sql
	 * @throws PersistenceException
	 */
	public void executeQuery( String queryString ) throws PersistenceException {
		// Runs any statement through insertQuery(String); a result set, if produced, is ignored.
		insertQuery( queryString );
	}

	/**
	 * Devuelve si la conexión está com AutocommitOn
	 * 
	 * @return true si el autoCommit está activo
	 * @throws PersistenceException
	 */
	public boolean getAutoCommit() throws PersistenceException {
		try {
			return this.connection.getAutoCommit();
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Modifica el estado del autoCommit
	 * 
	 * @param val
	 *            - true Sí se ejecutan todos los statement en forma automática.
	 *            -false para obligar a ejecutar las transacciones
	 * @throws PersistenceException
	 */
	public void setAutoCommit( boolean val ) throws PersistenceException {
		try {
			this.connection.setAutoCommit( val );
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Compromete una transacción.
	 * 
	 * @throws PersistenceException
	 */
	public void commit() throws PersistenceException {
		try {
			this.connection.commit();
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

	/**
	 * Revierte todos los cambios no comprometidos.
	 * 
	 * @throws PersistenceException
	 */
	public void rollback() throws PersistenceException {
		try {
			this.connection.rollback();
		} catch ( SQLException e ) {
			throw new PersistenceException( e );
		}
	}

}

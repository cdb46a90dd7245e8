package org.melvenia.dbhelper;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Clase que actua como ejecutor de sentencias sql, ocultando los detalles de
 * ejecucion del datasource subyacente. Sin embargo permite la configuracion del
 * mismo a traves de cualquier mecanismo.
 * 
 * Ofrece soporte para sentencias parametrizables por nombre
 * (ejemplo query=select * from nombrePojo where nombreCampo=:nombreParametro)
 */
public class DbUtil {
	
	static Logger logger = Logger.getLogger(DbUtil.class);
	
	static final Object lock = new Object();
	
	/**
	 * Inicia un datasource con los datos del fichero.
	 * 
	 * @param strFicheroConfiguracion
	 * @throws PersistenceException
	 * @throws FileNotFoundException 
	 */
	public static void start(String strFicheroConfiguracion) throws PersistenceException, FileNotFoundException{
		DataSource.start(strFicheroConfiguracion);
    }
	
	/**
	 * Inicia un datasource con los datos del fichero. Utiliza el datasource dataSourceId.
	 * 
	 * @param strFicheroConfiguracion
	 * @param dataSourceId
	 * @throws PersistenceException
	 * @throws FileNotFoundException 
	 */
	public static void start(String strFicheroConfiguracion, String dataSourceId) throws PersistenceException, FileNotFoundException{
		DataSource.start(strFicheroConfiguracion, dataSourceId);
	}

	/**
	 * Un valor de una clase del JDK (Integer, String, Date...) es un unico parametro posicional,
	 * no un bean: Java elige la version con bean cuando se pasa un solo valor.
	 */
	private static boolean isPositionalValue(Object value) {
		return value != null && value.getClass().getName().startsWith("java.");
	}

	/**
	 * Utilizada para hacer queries utilizando parametros que pueden estar en
	 * forma de objeto serializable o este como JavaBean. La ventaja de pasar
	 * por parametro el objeto serializable o bean es que podremos enmascarar o
	 * rellenar los datos antes de usarlos en queries.
	 * 
	 * @param strSql
	 * @param objectBean
	 *            Objecto Serializable o JavaBean. Este punto es la principal
	 *            diferencia con el selectQuery(String strSql, Map param, Class clazz).
	 * @return
	 * @throws PersistenceException
	 */
	public static List selectQuery(String strSql, Object objectBean) throws PersistenceException {
		if (isPositionalValue(objectBean)) return selectQuery(strSql, new Object[] { objectBean });
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(strSql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromBean(strSql, objectBean, ps);
			// Recoge el resultset vector de hashtables.
			return executeTypedSelectQuery(objectBean.getClass(), ps);
		} catch (Exception e1) {
			// Any failure, checked or not, is logged and wrapped in a PersistenceException; the
			// statement is still closed below.
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			// A close failure is only logged, so it never hides the result or the original
			// exception.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}

	/**
	 * Utilizada para hacer queries utilizando parametros que pueden estar en
	 * forma de Tabla Hash.
	 * 
	 * @param strSql
	 * @param hashParam
	 * @param clazz
	 * 
	 * @return
	 * @throws PersistenceException
	 */
	public static List selectQuery(String strSql, Map hashParam, Class clazz) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(strSql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromMap(strSql, hashParam, ps);
			// Recoge el resultset vector de hashtables.
			return executeTypedSelectQuery(clazz, ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}

	
	/**
	 * Utilizada para hacer queries donde nos limitamos a pasar los parametros
	 * en un array. Los parametros deben ir en el orden en el que se especifican
	 * en la query y con los casteos de tipo que sean necesarios (por ejemplo
	 * new Long(11), etc.
	 * 
	 * @param sql
	 * @param clase
	 * @param params
	 * @return
	 * @throws PersistenceException
	 */
	public static List selectQuery(String sql, Class clase, Object... params) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);

			// Each value binds to the placeholder at the same position, JDBC indexes start at 1;
			// more values than placeholders makes setObject fail and the call ends in
			// PersistenceException.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return executeTypedSelectQuery(clase, ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}

	/**
	 * Utilizado para queries donde no hay parametros.
	 * 
	 * @param sql
	 * @param clase
	 * @return
	 * @throws PersistenceException
	 */
	public static List selectQuery(String sql, Class clase) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);

			return executeTypedSelectQuery(clase, ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}
	
	/**
	 * convierte la primera letra de las claves de un hashtable en minuscular (por si por defecto en el RS.
	 * vienen en mayuscula)
	 * 
	 * @param hashOriginal Hashtable - input
	 * 
	 * @return Hashtable
	 */
	public static Hashtable toLowerCasePrimerChar(Hashtable hashOriginal){
		// A null input returns null rather than an empty table.
		Hashtable hashRetorno = null;
		if (hashOriginal != null){
			hashRetorno = new Hashtable();
			Enumeration eClaves = hashOriginal.keys();
			while (eClaves.hasMoreElements()) {
				String strUpParam = (String) eClaves.nextElement();
				// An empty key makes carray[0] throw ArrayIndexOutOfBoundsException, and a
				// non-String key makes the cast fail.
				char[] carray = strUpParam.toCharArray();
				// Only the first character is lowered: "NOMBRE" becomes "nOMBRE", not "nombre".
				carray[0] = Character.toLowerCase(carray[0]);
				hashRetorno.put(new String(carray), hashOriginal.get(strUpParam));
			}
		}
		return hashRetorno;
	}
	
	/**
	 * Every row becomes a new clazz instance, so clazz needs an accessible no-argument
	 * constructor; a null result from the data source gives an empty list, not null.
	 */
	private static LinkedList executeTypedSelectQuery(Class clazz, PreparedStatement ps) throws PersistenceException, InstantiationException, IllegalAccessException, InvocationTargetException{
		Vector queryResult = DataSource.getInstance().selectQuery(ps);
		LinkedList ret = new LinkedList();
		if (queryResult != null){
			Hashtable registro;
			Object o;
			Iterator i = queryResult.iterator();
			while (i.hasNext()) {
				registro = (Hashtable) i.next();
				// Row keys get their first letter lowered before the setters are looked up, so a
				// column "Nombre" fills the property "nombre".
				o = clazz.newInstance();
				BeanHelper.populateUsingSetters(o, toLowerCasePrimerChar(registro));
				ret.add(o);
			}
		}
		return ret;
	}

	/**
	 * Utilizada para hacer queries sin parametros.
	 * 
	 * @param strSql Sentencia sql
	 * @throws PersistenceException
	 */
	public static List selectQuery(String strSql) throws PersistenceException {
	    // Results come back as the data source produces them, with no mapping to a class.
	    return DataSource.getInstance().selectQuery(strSql);
	}

	/**
	 * Metodo que permite ejecutar select con parametros. Para hacer esto se utiliza un
	 * PreparedStatement.
	 * 
	 * @param strSql Sentencia sql parametrizada : select * from tabla where id=?
	 * @param parametros Valores con los que el RDBMS evaluaria la sentencia sql
	 * 
	 * @return
	 * @throws PersistenceException
	 */
	public static List selectQuery(String strSql, Object... parametros) throws PersistenceException {
	    PreparedStatement ps = null;
		// Rows are copied from the Vector into a LinkedList, one Hashtable per row.
		LinkedList retorno = new LinkedList();
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(strSql);
			for (int i = 0; i < parametros.length; i++) {
				ps.setObject(i + 1, parametros[i]);
			}
			// Recoge el resultset vector de hashtables.
			Vector temporal = DataSource.getInstance().selectQuery(ps);
			// Volcado de los hashtables por parametro a una lista.
			for (int i = 0; i < temporal.size(); i++) {
				retorno.add(temporal.elementAt(i));
			}
			return retorno;
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}

	}

	/**
	 * Utilizada para hacer insert en la base de datos usando una sentencia que puede incluir
	 * uno o varios campos parametrizables.
	 * 
	 * @param sql Sentencia sql parametrizada
	 * @param objectBean Objeto Serializable o JavaBean. Este punto es la principal
	 * diferencia con el insertQuery(String strSql, Map param). Sirve para pasarle
	 * un Serializable con datos de entrada que pueden ser filtrados, cifrados, bolcados
	 * a xml o enmascarados como se desee antes de pasarle las sentencia sql
	 * 
	 * @throws PersistenceException
	 */
	public static void insertQuery(String sql, Object objectBean) throws PersistenceException {
		if (isPositionalValue(objectBean)) {
			insertQuery(sql, new Object[] { objectBean });
			return;
		}
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromBean(sql, objectBean, ps);
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}	
	
	/**
	 * Utilizada para hacer insert utilizando parametros que pueden estar en
	 * forma de Tabla Hash.
	 * 
	 * @param strSql
	 * @param hashParam
	 * 
	 * @throws PersistenceException
	 */
	public static void insertQuery(String strSql, Map hashParam) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(strSql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromMap(strSql, hashParam, ps);
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}

	/**
	 * The lock makes batches run one at a time, since they all toggle autocommit on the shared
	 * data source.
	 */
	public static void insertBatchQuery(BatchQuery batchQuery, Map hashParam) throws PersistenceException {
		synchronized(lock){
			PreparedStatement ps = null;
			boolean correcto = false;
			try {
				// Autocommit already off means another transaction may be open; this batch still
				// goes on and will finish it too.
				if (!DataSource.getInstance().getAutoCommit()){
					logger.error("<ATTENTION> Autocommit is false. This implies open transactions!!!!");
				}
				// Autocommit is turned off so all parametrised statements and the plain queries
				// commit or roll back together.
				DataSource.getInstance().setAutoCommit(false);
				for (Iterator i = batchQuery.iterator() ; i.hasNext() ;) {
					String sql = (String) i.next();
					// El statement anterior se cierra antes de preparar el siguiente
					if (ps != null) ps.close();
					// Obtiene un prepareStatement parametrizable pero con los valores a
					// null
					ps = DataSource.getInstance().getPreparedStatement(sql);
					// Rellena los valores del prepareStatement con los valores que hay
					// en parametros
					SqlParserHelper.populatePreparedStatementFromMap(sql, hashParam, ps);
					DataSource.getInstance().insertQuery(ps);
				}
				// Plain statements from getQueryList run after all parametrised ones, in list
				// order, with no parameters.
				for (Iterator i = batchQuery.getQueryList().iterator() ; i.hasNext() ;) {
					String sql = (String) i.next();
					DataSource.getInstance().executeQuery(sql);
				}
				// Set only after every statement ran; finalizeTransaction receives false when any
				// of them threw.
				correcto = true;
			} catch (Exception e1) {
				logger.error(e1.getMessage());
				throw new PersistenceException(e1);
			} finally {
				// The transaction is ended and autocommit restored before the last ps is closed, on
				// success and on failure alike.
				DataSource.getInstance().finalizeTransaction(correcto);
				DataSource.getInstance().setAutoCommit(true);
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e2) {
						logger.error(e2.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Utilizada para hacer insert donde nos limitamos a pasar los parametros
	 * en un array. Los parametros deben ir en el orden en el que se especifican
	 * en la query y con los casteos de tipo que sean necesarios (por ejemplo
	 * new Long(11), etc.
	 * 
	 * @param sql
	 * @param params
	 * @throws PersistenceException
	 */
	public static void insertQuery(String sql, Object... params) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}	
	
	/**
	 * Utilizada para hacer insert sin parametros.
	 * 
	 * @param strSql
	 * @throws PersistenceException
	 */
	public static void insertQuery(String strSql) throws PersistenceException {
		DataSource.getInstance().insertQuery(strSql);
	}	
	
	/**
	 * Utilizada para hacer update en la base de datos usando una sentencia que puede incluir
	 * uno o varios campos parametrizables.
	 * 
	 * @param sql Sentencia sql parametrizada
	 * @param objectBean Objeto Serializable o JavaBean. Este punto es la principal
	 * diferencia con el updateQuery(String strSql, Map param). Sirve para pasarle
	 * un Serializable con datos de entrada que pueden ser filtrados, cifrados, bolcados
	 * a xml o enmascarados como se desee antes de pasarle las sentencia sql
	 * 
	 * @throws PersistenceException
	 */
	public static void updateQuery(String sql, Object objectBean) throws PersistenceException {
		if (isPositionalValue(objectBean)) {
			updateQuery(sql, new Object[] { objectBean });
			return;
		}
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromBean(sql, objectBean, ps);
			// Updates go through the data source's insertQuery path; only the batch method uses
			// updateQuery.
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getLocalizedMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}	
	
	/**
	 * Utilizada para hacer update utilizando parametros que pueden estar en
	 * forma de Tabla Hash.
	 * 
	 * @param strSql
	 * @param hashParam
	 * 
	 * @throws PersistenceException
	 */
	public static void updateQuery(String strSql, Map hashParam) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(strSql);
			// Rellena los valores del prepareStatement con los valores que hay
			// en parametros
			SqlParserHelper.populatePreparedStatementFromMap(strSql, hashParam, ps);
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getLocalizedMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}

	/**
	 * Same flow as insertBatchQuery, but parametrised statements run through updateQuery.
	 */
	public static void updateBachQuery(BatchQuery batchQuery, Map hashParam) throws PersistenceException {
		synchronized(lock){
			PreparedStatement ps = null;
			boolean correcto = false;
			try {
				if (!DataSource.getInstance().getAutoCommit()){
					logger.error("<ATTENTION> Autocommit is false. This implies open transactions!!!!");
				}
				DataSource.getInstance().setAutoCommit(false);
				for (Iterator i = batchQuery.iterator() ; i.hasNext() ;) {
					String sql = (String) i.next();
					// El statement anterior se cierra antes de preparar el siguiente
					if (ps != null) ps.close();
					// Obtiene un prepareStatement parametrizable pero con los valores a
					// null
					ps = DataSource.getInstance().getPreparedStatement(sql);
					// Rellena los valores del prepareStatement con los valores que hay
					// en parametros
					SqlParserHelper.populatePreparedStatementFromMap(sql, hashParam, ps);
					DataSource.getInstance().updateQuery(ps);
				}
				for (Iterator i = batchQuery.getQueryList().iterator() ; i.hasNext() ;) {
					String sql = (String) i.next();
					DataSource.getInstance().executeQuery(sql);
				}
				correcto = true;
			} catch (Exception e1) {
				logger.error(e1.getLocalizedMessage());
				throw new PersistenceException(e1);
			} finally {
				DataSource.getInstance().finalizeTransaction(correcto);
				DataSource.getInstance().setAutoCommit(true);
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e2) {
						logger.error(e2.getMessage());
					}
				}
			}
		}
	}	

	
	/**
	 * Utilizada para hacer update donde nos limitamos a pasar los parametros
	 * en un array. Los parametros deben ir en el orden en el que se especifican
	 * en la query y con los casteos de tipo que sean necesarios (por ejemplo
	 * new Long(11), etc.
	 * 
	 * @param sql
	 * @param params
	 * @throws PersistenceException
	 */
	public static void updateQuery(String sql, Object... params) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Obtiene un prepareStatement parametrizable pero con los valores a
			// null
			ps = DataSource.getInstance().getPreparedStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			DataSource.getInstance().insertQuery(ps);
		} catch (Exception e1) {
			logger.error(e1.getLocalizedMessage());
			throw new PersistenceException(e1);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e2) {
					logger.error(e2.getMessage());
				}
			}
		}
	}	

	
	/**
	 * Utilizada para hacer update sin parametros.
	 * 
	 * @param strSql
	 * @throws PersistenceException
	 */
	public static void updateQuery(String strSql) throws PersistenceException {
		DataSource.getInstance().insertQuery(strSql);
	}	
	
	/**
	 * Utilizada para hacer delete en la base de datos usando una sentencia que puede incluir
	 * uno o varios campos parametrizables.
	 * 
	 * @param strSql Sentencia sql parametrizada
	 * @param objectBean Objeto Serializable o JavaBean. Sirve para pasarle
	 * un Serializable con datos de entrada que pueden ser filtrados, cifrados, bolcados
	 * a xml o enmascarados como se desee antes de pasarle las sentencia sql
	 * 
	 * @throws PersistenceException
	 */
	public static void deleteQuery(String strSql, Object objectBean) throws PersistenceException {
		// Deletes reuse the update path, which itself runs through insertQuery.
		DbUtil.updateQuery(strSql, objectBean);
	}	
		
	/**
	 * Utilizada para hacer delete donde nos limitamos a pasar los parametros
	 * en un array. Los parametros deben ir en el orden en el que se especifican
	 * en la query y con los casteos de tipo que sean necesarios (por ejemplo
	 * new Long(11), etc.
	 * 
	 * @param strSql
	 * @param params
	 * @throws PersistenceException
	 */
	public static void deleteQuery(String strSql, Object... params) throws PersistenceException {
		DbUtil.updateQuery(strSql, params);
	}	
	
	/**
	 * Utilizada para hacer delete sin parametros.
	 * 
	 * @param strSql
	 * @throws PersistenceException
	 */
	public static void deleteQuery(String strSql) throws PersistenceException {
		DataSource.getInstance().insertQuery(strSql);
	}

	/**
	 * A partir de ahora la clase mantendra un historico de las sentencias sql
	 * que se soliciten a traves de los metodos importantes de la clase
	 * 
	 *@param track
	 */
	public static void trackQueries(boolean track){
		// Switches logging of SQL statements on or off for the whole data source, not per call.
		DataSource.setLogSqlQueries(track);
	}

}

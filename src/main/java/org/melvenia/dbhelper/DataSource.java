package org.melvenia.dbhelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton holding the configured datasources and one shared Connection used by
 * every query method.
 */
public class DataSource
{
  
  static Logger logger = Logger.getLogger(DataSource.class);
  
  private static boolean logSqlQueries = false;
  
  private static DataSource ourInstance;
  
  public synchronized static DataSource getInstance()
  {
    if (ourInstance == null)
    {
      ourInstance = new DataSource();
    }
    return ourInstance;
  }
  
  /**
   * Configura con un stream de propiedades
   * 
   * @param propertiesStream
   */
  public synchronized static void configure(InputStream propertiesStream)
  {
    // Configuring keeps the existing instance, so datasources from earlier calls stay and
    // same-named ones are overwritten or extended.
    ourInstance = getInstance();
    ourInstance.configuraDataSources(propertiesStream);
  }
  
  /**
   * Configura con un archivo de propiedades
   * 
   * @param fileName
   * @throws FileNotFoundException
   */
  public synchronized static void configure(String fileName) throws PersistenceException, FileNotFoundException
  {
    InputStream stream = new FileInputStream(fileName);
    configure(stream);
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
    }
  }
  
  /**
   * Configura con un objeto Properties
   * 
   * @param properties
   */
  public synchronized static void configure(Properties properties)
  {
    ourInstance = getInstance();
    ourInstance.configureDataSources(properties);
  }
  
  /**
   * Inicia, automaticamente conecta con el datasource seleccionado en el properties.
   */
  public synchronized static void start() throws PersistenceException
  {
    // Calling start before any configure or getInstance leaves ourInstance null and throws
    // NullPointerException.
    try
    {
      ourInstance.connect();
    }
    catch (SQLException e)
    {
      logger.debug("Conectando con la base de datos: " + e.getMessage());
      throw new PersistenceException(e);
    }
    catch (UnknownHostException e)
    {
      PersistenceException pe = new PersistenceException(e);
      logger.debug("Conectando con la base de datos: " + e.getMessage());
      throw pe;
    }
  }
  
  public synchronized static void start(String fileName) throws PersistenceException, FileNotFoundException
  {
    configure(fileName);
    start();
  }
  
  /**
   * Comienza con un datasource definido en el archivo de propiedades
   * 
   * @param fileName
   * @param dataSourceId
   */
  public synchronized static void start(String fileName, String dataSourceId) throws PersistenceException, FileNotFoundException
  {
    configure(fileName);
    getInstance().setSelected(dataSourceId);
    start();
  }
  
  /**
   * Regresa si el datasource esta iniciado
   * 
   * @return
   */
  public synchronized static boolean isStarted()
  {
    // True once the instance exists, even if no connection was ever opened.
    return (ourInstance != null);
  }
  
  // ---------------------------------------------------------------------------------
  private Hashtable<String, DataSourceCfg> datasources = new Hashtable<String, DataSourceCfg>();
  
  private String selected = null;
  
  private Connection connection;
  
  /**
   * Configura con un stream de datasources
   * 
   * @param propertiesStream
   */
  public void configuraDataSources(InputStream propertiesStream)
  {
    Properties properties = new Properties();
    try
    {
      // A read failure is logged, leaving the configuration as it was.
      properties.load(propertiesStream);
      configureDataSources(properties);
    }
    catch (IOException e)
    {
      logger.error("Cannot read the datasource properties: " + e.getMessage());
    }
  }
  
  /**
   * Configura con un objeto Properties
   * 
   * @param properties
   */
  public void configureDataSources(Properties properties)
  {
    for (Object okey : properties.keySet())
    {
      String key = (String) okey;
      String splits[] = key.split("[.]");
      // Only keys of the form dbhelper.<name>.<param> or dbhelper.selected are used; for example
      // dbhelper.main.driver sets driver on datasource "main".
      if (splits.length > 0 && splits[0].compareTo("dbhelper") == 0) switch (splits.length)
      {
        case 3:
          DataSourceCfg ds = getDatasource(splits[1]);
          if (ds == null)
          {
            ds = new DataSourceCfg();
            ds.setName(splits[1]);
            datasources.put(splits[1], ds);
          }
          if (!ds.setParameter(splits[2], properties.getProperty(key)))
            logger.warn("Unknown parameter " + splits[2] + " when shaping datasource " + splits[1]);
          break;
        
        case 2:
          if (splits[1].compareTo("selected") == 0)
          {
            setSelected(properties.getProperty(key));
          }
          else
          {
            logger.warn("Unknown engine parameter " + splits[1]);
          }
          break;
        
        default:
          logger.warn("Cannot parse property " + key);
          break;
      }
      
    }
  }
  
  /**
   * Agrega un datasource a la configuracion
   * 
   * @param name
   * @param driver
   * @param connectionString
   * @param username
   * @param password
   */
  public void addDataSource(String name, String driver, String connectionString, String username, String password)
  {
    datasources.put(name, new DataSourceCfg(name, driver, connectionString, username, password));
  }
  
  /**
   * Obtiene una conexion con el datasource por default
   * 
   * @throws SQLException
   * @throws UnknownHostException
   * @throws PersistenceException
   */
  public void connect() throws SQLException, UnknownHostException, PersistenceException
  {
    connect(selected);
  }
  
  /**
   * Obtiene una conexion con el datasource indicado
   * 
   * @throws SQLException
   * @throws UnknownHostException
   * @throws PersistenceException
   */
  public void connect(String datasource) throws SQLException, UnknownHostException, PersistenceException
  {
    if (datasources != null && datasource != null && datasources.get(datasource) != null)
    {
      logger.info("Connecting with database: " + datasource);
      logger.info("Creating a database driver instance object: " + datasources.get(datasource).getDriver());
      try
      {
        // Instantiating the driver class registers it with DriverManager before getConnection
        // runs.
        Class.forName(datasources.get(datasource).getDriver()).newInstance();
      }
      catch (Exception e)
      {
        logger.debug("No fue posible instanciar el driver: " + e.getLocalizedMessage());
        throw new PersistenceException(e);
      }
      // the connection string may carry credentials, so it is not logged
      logger.info("Connecting. Datasource: " + datasource);
      // A previous connection is closed once the new one is open.
      Connection previous = connection;
      connection = DriverManager.getConnection(datasources.get(datasource).getConnectionString(),
          datasources.get(datasource).getUsername(), datasources.get(datasource).getPassword());
      if (previous != null) previous.close();
      logger.info("Database connection successfully established [Ok]");
    }
    else
    {
      logger.debug("Datasource not properly configured. Some parameters missing");
      throw new PersistenceException("Datasource not properly configured");
    }
  }
  
  /**
   * Disconnect the actual database
   * 
   * @throws PersistenceException
   */
  public void disconnect() throws PersistenceException
  {
    try
    {
      if (connection != null) connection.close();
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  /**
   * Select all rows returned by a query
   * 
   * @param queryString
   * @return one map column-value per row; null values are left out
   * @throws PersistenceException
   */
  public Vector<Hashtable<String, Object>> selectQuery(String queryString) throws PersistenceException
  {
    Vector<Hashtable<String, Object>> result_v = new Vector<Hashtable<String, Object>>();
    
    // Both result set and statement are closed in finally, and close errors are ignored so they
    // never hide the original exception.
    Statement st = null;
    ResultSet rs = null;
    Object aux = null;
    
    try
    {
      // Statement
      st = connection.createStatement();
      if (logSqlQueries) logger.debug("SQL: " + queryString);
      rs = st.executeQuery(queryString);
      
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next())
      {
        
        Hashtable<String, Object> row_ht = new Hashtable<String, Object>();
        
        // Columns are keyed by name, so two columns with the same name keep only the later value.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
          aux = rs.getObject(i);
          if (aux != null)
          {
            row_ht.put(metaData.getColumnName(i), aux);
          }
        }
        
        // A row whose columns are all null is still added as an empty map, keeping the row count.
        result_v.addElement(row_ht);
      }
      
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
        }
      }
      
      if (st != null)
      {
        try
        {
          st.close();
        }
        catch (SQLException e)
        {
        }
      }
    }
    
    return result_v;
  }
  
  /**
   * Select all rows returned by a prepared statement
   * 
   * @param preparedStatement
   * @return one map column-value per row; null values are left out
   * @throws PersistenceException
   */
  public Vector<Hashtable<String, Object>> selectQuery(PreparedStatement preparedStatement) throws PersistenceException
  {
    Vector<Hashtable<String, Object>> result_v = new Vector<Hashtable<String, Object>>();
    
    ResultSet rs = null;
    Object aux = null;
    
    try
    {
      // Statement
      if (logSqlQueries) logger.debug("SQL: " + preparedStatement.toString());
      rs = preparedStatement.executeQuery();
      
      ResultSetMetaData metaData = rs.getMetaData();
      while (rs.next())
      {
        
        Hashtable<String, Object> row_ht = new Hashtable<String, Object>();
        
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
          aux = rs.getObject(i);
          if (aux != null)
          {
            row_ht.put(metaData.getColumnName(i), aux);
          }
        }
        
        result_v.addElement(row_ht);
      }
      
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
    finally
    {
      // The caller's prepared statement stays open for reuse; only the result set is closed here.
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
        }
      }
    }
    
    return result_v;
  }
  
  /**
   * Insert an object defined in a query
   * 
   * @param queryString
   * @throws PersistenceException
   */
  public void insertQuery(String queryString) throws PersistenceException
  {
    Statement st = null;
    
    try
    {
      // Statement
      st = connection.createStatement();
      if (logSqlQueries) logger.debug("SQL: " + queryString);
      // execute accepts any SQL, which is why update and plain execution reuse this method.
      st.execute(queryString);
      
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
    finally
    {
      if (st != null)
      {
        try
        {
          st.close();
        }
        catch (SQLException e)
        {
        }
      }
    }
  }
  
  /**
   * Insert an object defined in a prepared statement
   * 
   * @param preparedStatement
   * @throws PersistenceException
   */
  public void insertQuery(PreparedStatement preparedStatement) throws PersistenceException
  {
    try
    {
      // Statement
      if (logSqlQueries) logger.debug("SQL: " + preparedStatement.toString());
      // executeUpdate throws for statements that return a result set, so selects must go through
      // selectQuery.
      preparedStatement.executeUpdate();
      
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  /**
   * Update an object defined in a query
   * 
   * @param queryString
   * @throws PersistenceException
   */
  public void updateQuery(String queryString) throws PersistenceException
  {
    insertQuery(queryString);
  }
  
  /**
   * Update an object defined in a prepared statement
   * 
   * @param preparedStatement
   * @throws PersistenceException
   */
  public void updateQuery(PreparedStatement preparedStatement) throws PersistenceException
  {
    insertQuery(preparedStatement);
  }
  
  /**
   * Execute a query
   * 
   * @param queryString
   * @throws PersistenceException
   */
  public void executeQuery(String queryString) throws PersistenceException
  {
    insertQuery(queryString);
  }
  
  public boolean getAutoCommit() throws PersistenceException
  {
    try
    {
      return connection.getAutoCommit();
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  public void setAutoCommit(boolean autoCommit) throws PersistenceException
  {
    try
    {
      connection.setAutoCommit(autoCommit);
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  public void commit() throws PersistenceException
  {
    try
    {
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  public void rollback() throws PersistenceException
  {
    try
    {
      connection.rollback();
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
  }
  
  public Connection getConnection()
  {
    return connection;
  }
  
  /**
   * Creates a prepared statement on the current connection
   * 
   * @param sql
   * @return
   * @throws PersistenceException
   */
  public PreparedStatement getPreparedStatement(String sql) throws PersistenceException
  {
    PreparedStatement preparedStatement = null;
    
    try
    {
      preparedStatement = connection.prepareStatement(sql);
    }
    catch (SQLException e)
    {
      throw new PersistenceException(e);
    }
    return preparedStatement;
  }
  
  public String getSelected()
  {
    return selected;
  }
  
  public void setSelected(String selected)
  {
    this.selected = selected;
  }
  
  /**
   * Finaliza una transaccion especifica realizando un commit o un rollback. No
   * existe anidamiento de transacciones, de forma que con una llamada a rollback o
   * a commit queda finalizada la transaccion. Si el commit falla se intenta un
   * rollback. Devuelve los errores del commit o rollback si los hubiera.
   * 
   * @param doCommit
   *          indica si se debe realizar un commit o un rollback
   * 
   * @throws PersistenceException
   *           si hubo algun error en el commit o el rollback
   */
  public void finalizeTransaction(boolean doCommit) throws PersistenceException
  {
    // Always acts on the singleton's connection, not on this instance.
    if (doCommit)
    {
      try
      {
        getInstance().commit();
      }
      catch (PersistenceException e)
      {
        try
        {
          // After a failed commit a rollback is tried; if that also fails, only the rollback error
          // is reported.
          getInstance().rollback();
        }
        catch (PersistenceException e2)
        {
          throw new PersistenceException(e2);
        }
        throw new PersistenceException(e);
      }
    }
    else
    {
      try
      {
        getInstance().rollback();
      }
      catch (PersistenceException e)
      {
        throw new PersistenceException(e);
      }
    }
  }
  
  public DataSourceCfg getDatasource(String datasource)
  {
    return datasources.get(datasource);
  }
  
  public Hashtable<String, DataSourceCfg> getDatasources()
  {
    return datasources;
  }
  
  public static void setLogSqlQueries(boolean logSqlQueries)
  {
    DataSource.logSqlQueries = logSqlQueries;
  }
  
}

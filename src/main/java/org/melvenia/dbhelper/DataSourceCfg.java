package org.melvenia.dbhelper;

/**
 * Configuracion de un datasource: driver, cadena de conexion y credenciales.
 */
public class DataSourceCfg
{
  
  private String name;
  
  private String driver;
  
  private String connectionString;
  
  private String username;
  
  private String password;
  
  /**
   * Every field starts null; callers fill them through setName and setParameter.
   */
  public DataSourceCfg()
  {
  }
  
  public DataSourceCfg(String name, String driver, String connectionString, String username, String password)
  {
    this.name = name;
    this.driver = driver;
    this.connectionString = connectionString;
    this.username = username;
    this.password = password;
  }
  
  /**
   * Asigna un parametro por su nombre, tal como aparece en dbhelper.<datasource>.<parametro>
   * 
   * @param parameter
   * @param value
   * @return false si el parametro no es conocido
   */
  public boolean setParameter(String parameter, String value)
  {
    // Matching is exact and case-sensitive, so "Driver" is rejected, and a null parameter throws
    // NullPointerException. The name is not among these keys; it only changes through the
    // constructor or setName.
    if (parameter.equals("driver"))
      driver = value;
    else if (parameter.equals("connectionString"))
      connectionString = value;
    else if (parameter.equals("username"))
      username = value;
    else if (parameter.equals("password"))
      password = value;
    else
      return false;
    return true;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDriver()
  {
    return driver;
  }
  
  public String getConnectionString()
  {
    return connectionString;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
}

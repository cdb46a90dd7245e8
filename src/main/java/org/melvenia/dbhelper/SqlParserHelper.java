package org.melvenia.dbhelper;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper utilizado para extraer la lista de nombres de parametros de una sentencia sql
 * y rellenar con sus valores un PreparedStatement.
 *
 */
class SqlParserHelper {

	public static String[] getSqlQueryParametersName(String sql){
		ArrayList<String> result = new ArrayList<String>();
		// Named parameters are taken from tokens split on whitespace and commas: "id=:x" gives
		// "id", so the column name left of '=' is the map key.
		String[] queryEles = sql.split("\\s|,"); 
		for (int i=0; i<queryEles.length; i++){
			//El formato es valorcampo=nombredepropiedad; relacion=nombrarel
			int pos = queryEles[i].indexOf('=');
			// pos > 0 skips tokens starting with '=', so "id = ?" with spaces yields no parameter.
			if (pos>0){
				result.add(queryEles[i].substring(0, pos));
			}
		}
		return result.toArray(new String[0]);
	}
	
	public static String[] getSqlInsertQueryParametersname(String sql){
		// For inserts the names are the column list inside the first parentheses, in order; each
		// name may carry spaces, trimmed before its first letter is lowered.
		String sqlCore = sql.substring(sql.indexOf('(')+1, sql.indexOf(')'));
		String[] result = sqlCore.split(",");
		return result;
	}
	
	public static void populatePreparedStatementFromBean(
			String sql, 
			Object objectBean, 
			PreparedStatement ps) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, SQLException{

		Map hashMap = BeanHelper.describeUsingGetters(objectBean);
		populatePreparedStatementFromMap(sql, hashMap, ps);
	}
	
	public static boolean es_comando_insercion(String sql){
		String sqlT = sql.trim();
		String sqlU = sqlT.toUpperCase();
		// True only when the trimmed statement starts with INSERT, case ignored.
		int pos = sqlU.indexOf("INSERT");
		if (pos == 0)
			return true;
		else
			return false;
	}
	public static boolean isInsertQuery(String sql){
		return (es_comando_insercion(sql));
	}
	
	public static void populatePreparedStatementFromMap(String sql,
			Map hashParam, PreparedStatement ps) throws SQLException {
		String[] stringArray = null;
		if (isInsertQuery(sql)) {
			stringArray = getSqlInsertQueryParametersname(sql);
		} else {
			stringArray = getSqlQueryParametersName(sql);
		}
		
		//Asegura que la sentencia sql posee el name del parametro con
		//la primera letra en minuscula
		for (int i = 0; i < stringArray.length; ++i) {
			stringArray[i] = stringArray[i].trim();
			if (stringArray[i].length() > 0) {
				byte[] buff = stringArray[i].getBytes();
				// Only the first byte is lowered, matching toLowerCasePrimerChar; the whole string
				// is rebuilt from the platform encoding.
				if (Character.isUpperCase(buff[0])) {
					buff[0] = (byte) Character.toLowerCase(buff[0]);
					stringArray[i] = new String(buff);
				}
			}
		}
		Map hParam = new Hashtable();

		for (Iterator i = hashParam.keySet().iterator(); i.hasNext();) {
			//Pasa a minuscula la primera letra de la key del hashParam
			String key = (String) i.next();
			String strUpParam = key;
			byte[] carray = key.getBytes();
			// An empty map key makes carray[0] throw ArrayIndexOutOfBoundsException.
			if (Character.isUpperCase(carray[0])) {
				carray[0] = (byte) Character.toLowerCase(carray[0]);
				key = new String(carray);
			}
			hParam.put(key, hashParam.get(strUpParam));
		}
		// A name missing from the map binds null at its position.
		for (int i = 0; i < stringArray.length; i++) {
			ps.setObject(
					i + 1, 
					hParam.get(stringArray[i]));
		}
	}	
	
}

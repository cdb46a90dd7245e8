package org.melvenia.dbhelper;

import java.util.List;

/**
 * Contract for model DAOs whose implementations run their SQL through DbUtil.
 */
public interface IDao {
	
	/**
	 * Se carga un objeto del modelo con el nombre indicado en el parametro.
	 * 
	 * @param pk
	 * @return
	 * @throws PersistenceException 
	 */
	public Object load(Object pk) throws PersistenceException;

	/**
	 * La implementacion deberia hacer un select * from ... y rellenar una lista de objetos
	 * con datos. Para lanzar el select hay que usar DbUtil.selectQuery(sql).
	 * 
	 */
	public List load() throws PersistenceException;
	
	/**
	 * Se inserta en la base de datos un objeto del modelo.
	 * 
	 * @param a
	 * @throws PersistenceException 
	 */
	public void insert(Object a) throws PersistenceException;
	
	/**
	 * Se actualiza un objeto de nuestra lista.
	 * 
	 * @param a
	 * @throws PersistenceException 
	 */
	public void update(Object a) throws PersistenceException;
	
	/**
	 * Se borra una fila en la base de datos para el objeto del modelo indicado.
	 * 
	 * @param a
	 * @throws PersistenceException 
	 */
	public void delete(Object a) throws PersistenceException;
	
	/**
	 * Se devuelve lo necesario para identificar al objeto como un index del indice
	 * de la lista.
	 * 
	 * @return
	 */
	public Object getIndex(Object a);
}

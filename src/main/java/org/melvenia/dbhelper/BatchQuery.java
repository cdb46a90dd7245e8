package org.melvenia.dbhelper;

import java.util.LinkedList;

/**
 * The list itself holds the statements bound from the batch's Map, added with add; getQueryList
 * holds the plain statements added with addQuery. Both keep insertion order.
 */
public class BatchQuery extends LinkedList<String> {

	private static final long serialVersionUID = 2261899871141817429L;

	private LinkedList<String> queryList = new LinkedList<String>();

	public void addConsultaNoProcesada(String consulta) {
		this.addQuery(consulta);
	}

	public LinkedList<String> getConsultaNoProcesada() {
		return getQueryList();
	}

	public void addQuery(String queryString) {
		queryList.add(queryString);
	}

	public LinkedList<String> getQueryList() {
		return queryList;
	}

}

package org.melvenia.dbhelper;

import java.util.LinkedList;

/**
 * The list itself is the batch: queries are kept in insertion order and getQueryList returns this
 * same instance, not a copy.
 */
public class BatchQuery extends LinkedList<String> {

	private static final long serialVersionUID = 2261899871141817429L;

	public void addConsultaNoProcesada(String consulta) {
		this.addQuery(consulta);
	}

	public LinkedList<String> getConsultaNoProcesada() {
		return getQueryList();
	}

	public void addQuery(String queryString) {
		add(queryString);
	}

	public LinkedList<String> getQueryList() {
		return this;
	}

}

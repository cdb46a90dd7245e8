/*
 * Configures log4j and the data source from the file named in the first argument, then prints each
 * object from a two-parameter select.
 */
package org.melvenia.dbhelper;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;

public class Tester {

	/**
	 * Each result row becomes a new Tester made through this no-arg constructor.
	 */
	public Tester() {
		super();
	}

	public static void main(String[] args) {
		try {
			PropertyConfigurator.configure(args[0]);
			DataSource.start(args[0]);
			List l1 = DbUtil.selectQuery("lkjl", Tester.class, 23, 34);
			for (Iterator i = l1.iterator() ; i.hasNext() ;){
			  System.out.println(i.next());
			}
		} catch (PersistenceException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}

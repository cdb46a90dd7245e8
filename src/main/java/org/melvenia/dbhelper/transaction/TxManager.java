/*
 * Declares a class whose body is empty, holding no state or behavior.
 */
package org.melvenia.dbhelper.transaction;

public class TxManager{
}

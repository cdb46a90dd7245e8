package org.melvenia.dbhelper.test;

import junit.framework.TestCase;

/**
 * Prueba unitaria para ejecución de Batch Query.
 */
public class BatchQueryTestCase extends TestCase {
}

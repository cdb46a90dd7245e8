package org.melvenia.dbhelper.test;

import junit.framework.TestCase;

/**
 * Clase para probar el BeanHelper.
 */
public class BeanHelperTestCase extends TestCase {
}

/*
 * Exercises BeanHelper's two ways of mapping between beans and maps: through getters and setters,
 * where a @DbhPersisted class uses only its annotation keys, and through public fields. It also
 * checks getter-based bean comparison. JUnit builds a new instance per test, so each test starts
 * with an empty map field.
 */
package org.melvenia.dbhelper.test;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.melvenia.dbhelper.BeanHelper;
import org.melvenia.dbhelper.annotations.DbhGet;
import org.melvenia.dbhelper.annotations.DbhPersisted;
import org.melvenia.dbhelper.annotations.DbhSet;

/**
 * Clase para probar el BeanHelper.
 */
public class BeanHelperTestCase extends TestCase {

	/**
	 * Only the annotated pair maps; otro has plain accessors that the persisted class's mapping
	 * ignores.
	 */
	@DbhPersisted
	public static class Anotada {
		private String valor;
		private String otro;

		@DbhGet("NOMBRE_COL")
		public String getValor() {
			return valor;
		}

		@DbhSet("NOMBRE_COL")
		public void setValor(String valor) {
			this.valor = valor;
		}

		public String getOtro() {
			return otro;
		}

		public void setOtro(String otro) {
			this.otro = otro;
		}
	}

	/**
	 * Has no accessors, so only the direct-attribute methods can read or fill it.
	 */
	public static class Campos {
		public String nombre;
		public Integer edad;
	}

	/**
	 * Exposes only an id getter, so comparing it with a Persona must report a difference.
	 */
	public static class OtraPersona {
		public int getId() {
			return 1;
		}
	}

	private Map<String, Object> map = new HashMap<String, Object>();

	public void testSettersAndGettersByName() throws Exception {
		map.put("id", 1);
		map.put("nombre", "Ana");
		Persona p = new Persona();
		BeanHelper.populateUsingSetters(p, map);
		assertEquals(1, p.getId());
		assertEquals("Ana", p.getNombre());
		Map<String, Object> described = BeanHelper.describeUsingGetters(p);
		assertEquals(1, described.get("id"));
		assertEquals("Ana", described.get("nombre"));
	}

	public void testPersistedClassUsesAnnotationKeys() throws Exception {
		map.put("NOMBRE_COL", "x");
		map.put("otro", "y");
		Anotada a = new Anotada();
		BeanHelper.populateUsingSetters(a, map);
		assertEquals("x", a.getValor());
		// otro stays null although the map holds it, because Anotada's unannotated setter is not
		// used.
		assertNull(a.getOtro());
		a.setOtro("z");
		Map<String, Object> described = BeanHelper.describeUsingGetters(a);
		// Only NOMBRE_COL appears even after otro is set; a fresh Anotada with a null valor yields
		// an empty map, so null getter results are left out.
		assertEquals(1, described.size());
		assertEquals("x", described.get("NOMBRE_COL"));
		assertTrue(BeanHelper.describeUsingGetters(new Anotada()).isEmpty());
	}

	public void testPublicFieldsBothWays() throws Exception {
		map.put("nombre", "Ana");
		map.put("edad", 30);
		Campos c = new Campos();
		BeanHelper.populateUsingDirectAttributeAccess(c, map);
		assertEquals("Ana", c.nombre);
		// Both entries come back; the empty result for a fresh Campos shows that null fields are
		// omitted.
		assertEquals(map, BeanHelper.describeUsingDirectAttributeAccess(c));
		assertTrue(BeanHelper.describeUsingDirectAttributeAccess(new Campos()).isEmpty());
	}

	public void testCompareBeansUsingGetters() throws Exception {
		assertTrue(BeanHelper.compareBeansUsingGetters(new Persona(1, "Ana"), new Persona(1, "Ana")));
		assertFalse(BeanHelper.compareBeansUsingGetters(new Persona(1, "Ana"), new Persona(1, "Eva")));
		// OtraPersona also returns id 1, yet the comparison with a Persona still comes out false.
		assertFalse(BeanHelper.compareBeansUsingGetters(new Persona(1, null), new OtraPersona()));
	}
}

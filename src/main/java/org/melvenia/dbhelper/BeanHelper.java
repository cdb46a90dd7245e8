package org.melvenia.dbhelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.melvenia.dbhelper.annotations.DbhGet;
import org.melvenia.dbhelper.annotations.DbhPersisted;
import org.melvenia.dbhelper.annotations.DbhSet;

/**
 * Reflection helpers that move values between beans and name-keyed maps; only public fields and
 * methods are seen, including inherited ones.
 */
public class BeanHelper
{

  private static Logger logger = Logger.getLogger(BeanHelper.class);

  /**
   * Dado un objeto y un mapa clave/valor, mete en cada atributo publico del
   * objeto cuyo nombre coincide con una clave del mapa el valor asociado.
   * 
   * Esta version utiliza getFields
   * 
   * @param bean
   * @param map
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public static void populateUsingDirectAttributeAccess(Object bean, Map<String, Object> map) throws IllegalArgumentException, IllegalAccessException
  {
    // getFields returns only public fields, so private attributes are never populated even when
    // the map has their key.
    Field[] aField = bean.getClass().getFields();

    for (int i = 0; i < aField.length; i++)
    {
      if (map.containsKey(aField[i].getName()))
      {
        // A map value of the wrong type for the field makes set throw IllegalArgumentException and
        // stops the remaining fields.
        aField[i].set(bean, map.get(aField[i].getName()));
      }
    }
  }

  /**
   * Dado un objeto y un mapa clave/valor, invoca los setters del objeto con
   * los valores del mapa.
   * 
   * Por ejemplo: El mapa contiene un registro nombre=X (clave=nombre,
   * valor=X); el objeto tiene un metodo setNombre(String nombre). Este
   * metodo sera invocado, pasandole como parametro el valor del registro del
   * mapa. Si la clase del objeto esta anotada con DbhPersisted, se usan en su
   * lugar los metodos anotados con DbhSet y la clave indicada en la anotacion.
   * 
   * Esta version utiliza getMethods
   * 
   * @param bean
   * @param map
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static void populateUsingSetters(Object bean, Map<String, Object> map) throws IllegalArgumentException, IllegalAccessException,
      InvocationTargetException
  {
    // The annotation decides the mode for the whole class: when present, plain set* methods are
    // ignored entirely.
    boolean persistedAnnotationPresent = bean.getClass().isAnnotationPresent(DbhPersisted.class); // obtenemos
                                                                                                  // la
                                                                                                  // anotacion
                                                                                                  // del
                                                                                                  // bean

    Method[] aMethod = bean.getClass().getMethods();

    for (int i = 0; i < aMethod.length; i++)
    {
      if (persistedAnnotationPresent)
      {
        populateUsingAnnotations(bean, map, aMethod[i]);
      }
      else
      {
        populateUsingRawSetter(bean, map, aMethod[i]);
      }
    }
  }

  /**
   * Populate usando sola y exclusivamente el nombre del metodo: .set*
   * 
   * @param bean
   * @param map
   * @param aMethod
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private static void populateUsingRawSetter(Object bean, Map<String, Object> map, Method aMethod) throws IllegalAccessException, InvocationTargetException
  {
    String methodName = aMethod.getName();
    if (methodName.startsWith("set"))
    { // es un metodo de mutacion de un atributo
      // A method named exactly "set" leaves an empty array here and the next line throws
      // ArrayIndexOutOfBoundsException.
      char thisMethodAttributeName[] = methodName.substring(3).toCharArray();
      thisMethodAttributeName[0] = Character.toLowerCase(thisMethodAttributeName[0]);

      // Null map values are skipped, so a setter is never called to clear an attribute; for
      // example setNombre is looked up under key "nombre".
      if (map.get(new String(thisMethodAttributeName)) != null) // Si en el
                                                                // mapa hay
                                                                // informacion
      { // respecto a ese
        // atributo
        // se le asigna el valor correspondiente
        aMethod.invoke(bean, map.get(new String(thisMethodAttributeName)));
      }
    }
  }

  /**
   * Popula usando las anotaciones de los setters.
   * 
   * @param bean
   * @param map
   * @param aMethod
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private static void populateUsingAnnotations(Object bean, Map<String, Object> map, Method aMethod) throws IllegalAccessException, InvocationTargetException
  {
    if (aMethod.isAnnotationPresent(DbhSet.class))
    {
      DbhSet setterAnnotation = aMethod.getAnnotation(DbhSet.class);
      // Unlike the raw path, a missing key still invokes the setter with null, which fails for a
      // primitive parameter.
      aMethod.invoke(bean, map.get(setterAnnotation.value()));
    }
  }

  /**
   * Devuelve un mapa nombre-valor a partir de un bean usando getFields
   * 
   * @param bean
   * @return
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public static Map<String, Object> describeUsingDirectAttributeAccess(Object bean) throws IllegalArgumentException, IllegalAccessException
  {
    // Hashtable rejects null values, so a public field holding null is left out, as in
    // describeUsingRawGetter.
    Map<String, Object> output = new Hashtable<String, Object>();
    Field[] aField = bean.getClass().getFields();

    for (int i = 0; i < aField.length; i++)
    {
      Object attributeValue = aField[i].get(bean);
      if (attributeValue != null) output.put(aField[i].getName(), attributeValue);
    }

    return output;
  }

  /**
   * Devuelve un mapa nombre-valor a partir de un bean usando getMethods para
   * popular el mapa
   * 
   * @param bean
   * @return
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static Map<String, Object> describeUsingGetters(Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
    // Annotated classes map by the key in DbhGet instead of the method name.
    boolean persistedAnnotationPresent = bean.getClass().isAnnotationPresent(DbhPersisted.class); // obtenemos la anotacion del bean

    Map<String, Object> output = new Hashtable<String, Object>();
    Method[] aMethod = bean.getClass().getMethods();

    for (int i = 0; i < aMethod.length; i++)
    {
      if (persistedAnnotationPresent)
      {
        describeUsingAnnotations(bean, output, aMethod[i]);
      }
      else
      {
        describeUsingRawGetter(bean, output, aMethod[i]);
      }
    }

    return output;
  }

  /**
   * Describe usando sola y exclusivamente el nombre del metodo: .get* o .is*
   * 
   * @param bean
   * @param output
   * @param aMethod
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private static void describeUsingRawGetter(Object bean, Map<String, Object> output, Method aMethod) throws IllegalAccessException, InvocationTargetException
  {
    String methodName = aMethod.getName();
    char thisMethodAttributeName[] = null;
    Object[] paramethers = new Object[0];
    // getClass is public and starts with "get", so every bean also yields a "class" entry pointing
    // to its Class object.
    if (methodName.startsWith("get"))
    { // es un metodo de acceso a un atributo
      thisMethodAttributeName = methodName.substring(3).toCharArray();
    }
    else if (methodName.startsWith("is"))
    {
      thisMethodAttributeName = methodName.substring(2).toCharArray();
    }

    if (thisMethodAttributeName != null)
    {
      // A method named exactly "get" or "is" leaves an empty array and this throws
      // ArrayIndexOutOfBoundsException.
      thisMethodAttributeName[0] = Character.toLowerCase(thisMethodAttributeName[0]);
      Object attributeValue = null;
      try
      {
        // Getters that need parameters fail here; the error is logged and the attribute is simply
        // left out.
        attributeValue = aMethod.invoke(bean, paramethers);
      }
      catch (Exception e)
      {
        logger.error("Error de invocaci\u00dbn de metodos en describeUsingGetters.<" + aMethod.getName() + "> " + e + ">");
      }
      // Null values are left out both because Hashtable cannot store them and so the map lists
      // only set attributes.
      if (attributeValue != null) output.put(new String(thisMethodAttributeName), attributeValue);
    }
  }

  /**
   * Describe usando las anotaciones de los getters.
   * 
   * @param bean
   * @param output
   * @param aMethod
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  private static void describeUsingAnnotations(Object bean, Map<String, Object> output, Method aMethod) throws IllegalAccessException, InvocationTargetException
  {
    if (aMethod.isAnnotationPresent(DbhGet.class))
    {
      DbhGet getterAnnotation = aMethod.getAnnotation(DbhGet.class);
      // A null return from an annotated getter is left out, as in describeUsingRawGetter.
      Object attributeValue = aMethod.invoke(bean);
      if (attributeValue != null) output.put(getterAnnotation.value(), attributeValue);
    }
  }

  /**
   * Compara dos beans usando sus getters
   * 
   * @param bean1
   * @param bean2
   * @return
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static boolean compareBeansUsingGetters(Object bean1, Object bean2) throws IllegalArgumentException, IllegalAccessException,
      InvocationTargetException
  {
    // Beans of different classes are never equal, even with the same attributes.
    if (!bean1.getClass().equals(bean2.getClass())) return false; // comparar un Orden con una
                                                                  // Persona...

    boolean answer = true;

    Object[] paramethers = new Object[0];
    Method[] aMethod = bean1.getClass().getMethods();

    // The loop stops at the first differing attribute; getClass is compared too and always matches
    // by this point.
    for (int i = 0; answer && i < aMethod.length; i++)
    {
      char thisMethodAttributeName[] = null;

      String methodName = aMethod[i].getName();

      if (methodName.startsWith("get"))
      { // es un metodo de acceso a un atributo
        thisMethodAttributeName = methodName.substring(3).toCharArray();
      }
      else if (methodName.startsWith("is"))
      {
        thisMethodAttributeName = methodName.substring(2).toCharArray();
      }

      // A get or is method that takes parameters is no getter and is not compared.
      if (thisMethodAttributeName != null && aMethod[i].getParameterTypes().length == 0)
      {
        thisMethodAttributeName[0] = Character.toLowerCase(thisMethodAttributeName[0]);
        // Unlike describeUsingRawGetter, an exception from a getter propagates instead of being
        // logged.
        Object bean1AttributeValue = aMethod[i].invoke(bean1, paramethers);
        Object bean2AttributeValue = aMethod[i].invoke(bean2, paramethers);

        // Two nulls count as equal; one null against a value counts as different.
        if (bean1AttributeValue != null && bean2AttributeValue != null)
          answer = bean1AttributeValue.equals(bean2AttributeValue);
        else
          answer = bean1AttributeValue == bean2AttributeValue;
      }

    }

    return answer;
  }

}

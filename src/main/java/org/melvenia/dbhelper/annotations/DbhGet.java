/*
 * Marks a getter, kept at runtime, whose value BeanHelper describes under the given column key.
 */
package org.melvenia.dbhelper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.METHOD } )
@Retention( RetentionPolicy.RUNTIME )
public @interface DbhGet {
	String value();
}

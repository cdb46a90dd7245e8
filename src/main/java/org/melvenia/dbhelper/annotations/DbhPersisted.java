/*
 * Marks a class so BeanHelper maps only its annotated getters and setters and skips plain ones.
 */
package org.melvenia.dbhelper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
public @interface DbhPersisted {
}

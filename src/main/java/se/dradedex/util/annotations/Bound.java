/*
 * Defines an annotation kept at runtime, so reflection can read it from fields and from classes.
 */
package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***********************************************************************************************
 *
 *  Bound Annotation
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD, ElementType.TYPE } )
public @interface Bound
{
    // Optional string, left empty when the annotation omits it.
    String value() default "";
}

/*
 * Defines a runtime annotation for fields only, carrying two optional strings that reflection can
 * read.
 */
package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***********************************************************************************************
 *
 *  ToolTipText Annotation
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD } )
public @interface ToolTipText
{
    // Main text, empty by default.
    String value() default "";
    // Separate suffix string, also empty unless given.
    String postfix() default "";
}

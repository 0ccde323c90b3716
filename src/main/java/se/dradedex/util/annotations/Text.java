package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***********************************************************************************************
 *
 *  Text Annotation
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD, ElementType.METHOD, ElementType.TYPE } )
public @interface Text
{
    // Message key of the text of the annotated component or action, followed by postfix (e.g. "...").
    String value() default "";
    // Empty by default, so nothing follows the message text unless set.
    String postfix() default "";
}

// Stand-in for the Ada ORM library's column annotation: marks a persisted field. The column is
// "name", or the field's name when none is given; the storage follows the field's Java type.
package com.mobandme.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
    int datatype();
    String name() default "";
}

/*
 * Runtime annotation on a base class listing its mapped subclasses; the factory looks for it on a
 * class and on each of its superclasses, so every subclass of an annotated base is handled too.
 */
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a base class whose JSON form carries a discriminator field ({@link #typeProperty}, "type" by
 * default) naming one of the mapped subclasses: read as that subclass, written with the field added.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyJSON {
    Mapping[] value();

    String typeProperty() default "type";
}

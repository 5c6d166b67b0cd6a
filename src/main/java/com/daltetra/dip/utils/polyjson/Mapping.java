/*
 * Annotation pairing one subclass with the discriminator string that selects it in JSON.
 */
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One subclass of a {@link PolyJSON} type and the discriminator value that names it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mapping {
    Class<?> value();

    String type();
}

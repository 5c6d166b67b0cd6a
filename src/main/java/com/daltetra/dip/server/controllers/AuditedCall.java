/*
 * Marks a method to be audited once it completes, with key and value pairs and an optional
 * transformer class.
 */
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The call is written to the audit trail once it is done: {@code value} lists key and value pairs;
 * {@code ${name}} in a value stands for the path variable or request parameter of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall {
    String[] value();

    /**
     * The default is the interface itself, not an implementation of it.
     */
    Class<? extends AuditTransformer> transformer() default AuditTransformer.class;
}

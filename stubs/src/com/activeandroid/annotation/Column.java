/*
 * Stand-in for ActiveAndroid's column annotation (com.activeandroid.annotation.Column), which
 * cannot be had. Names the column a Model field maps to.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String name();
}

/*
 * Stand-in for ActiveAndroid's table annotation (com.activeandroid.annotation.Table), which cannot
 * be had. Names the table a Model class maps to.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String name();
}

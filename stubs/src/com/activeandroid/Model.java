/*
 * Stand-in for ActiveAndroid's model base (com.activeandroid.Model), which cannot be had. The app
 * only extends it (dao/event/model/SystemMessageModelBackUp) and calls none of its members, so it
 * holds nothing: no row is ever saved or loaded (see ActiveAndroid).
 */
package com.activeandroid;

public abstract class Model {
}

/*
 * Declares a public class with no declared fields, constructors or methods.
 */
package com.hk.valbevik.utils;

public class StatusBarUtil {
}

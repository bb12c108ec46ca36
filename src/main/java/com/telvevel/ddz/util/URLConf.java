/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvevel.ddz.util;

public class URLConf {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelronor.hybird.module.baidumap.utils;

public class CheckFakeLocation {

}

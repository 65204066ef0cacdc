/*
 * Stand-in for the relocated copy of fastjson that the app imports under this package name: it hands on to
 * the real com.alibaba:fastjson (the static methods are inherited).
 */
package com.mdlife.source.fastjson.com.alibaba.fastjson;

public abstract class JSON extends com.alibaba.fastjson.JSON {
}

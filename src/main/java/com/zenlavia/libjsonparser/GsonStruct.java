package com.zenlavia.libjsonparser;

/**
 * Marks a class whose fields mirror a JSON reply, so JsonPaser can fill it by field name.
 */
public abstract class GsonStruct {
}

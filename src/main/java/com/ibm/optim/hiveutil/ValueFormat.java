package com.ibm.optim.hiveutil;

/**
 * The format of a value's text, as a value class may keep it.
 */
public class ValueFormat {
}

package com.ibm.optim.hiveutil;

/**
 * Names an optional feature that a statement may be asked about (BaseImplStatement.isSupported).
 */
public class FeatureInfo {
}

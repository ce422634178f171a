package com.ibm.optim.jdbc.hive;

/**
 * An object to describe a value of a primitive type
 *
 */
public class RawValue {
    private static String footprint = "$Revision: #1 $";
    /**
     * length is the count of valid bytes; data may be longer and is replaced or overwritten as
     * rows are read.
     */
    public int length;
    public byte[] data;   
}

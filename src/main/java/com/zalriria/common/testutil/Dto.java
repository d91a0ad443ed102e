/*
 * Holds shared JSON field names for data, status and flash.
 */
package com.zalriria.common.testutil;

public class Dto {
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String FLASH = "flash";

}

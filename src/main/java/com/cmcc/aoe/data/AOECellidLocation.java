/*
 * Holds one cell location reading; mLocType takes a LOC_TYPE constant and every numeric field
 * starts at -1.
 */
package com.cmcc.aoe.data;

public class AOECellidLocation
{
    public static final int LOC_TYPE_NONE = 0;
    public static final int LOC_TYPE_LAC = 1;
    public static final int LOC_TYPE_OTHER = 2;

    public int mLocType = LOC_TYPE_NONE;
    public int mLocCellid = -1;
    public int mLocLac = -1;
    public int mLocLati = -1;
    public int mLocLang = -1;
}

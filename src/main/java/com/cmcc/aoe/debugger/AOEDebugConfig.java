/*
 * Compile-time logging constants: one boolean switch per log level, a numeric level, and the tag
 * strings that the receiver and service code pass with each log call.
 */
package com.cmcc.aoe.debugger;

public class AOEDebugConfig {

    /**
     * These switches are static final primitives, so they are inlined into every class that reads
     * them. Changing one only takes effect after those classes are recompiled.
     */
    public static final boolean VERBOSE = true;
    public static final boolean DEBUG = true;
    public static final boolean ERROR = true;
    public static final boolean INFO = true;
    public static final boolean ASSERT = true;
    public static final boolean WARN = true;

    public static final int LOGLEVEL = 6;

    public static final String DEBUG_TAG_AOE = "AOE";
    public static final String DEBUG_TAG_AOEDBMANAGER = "AOEDATABASEMANAGER";
    public static final String DEBUG_TAG_AOESDK = "AOESDK";
    public static final String DEBUG_TAG_AOESERVICES = "AOESERVICES";
    public static final String DEBUG_TAG_AOESOCKET = "AOESOCKET";
    public static final String DEBUG_TAG_AOEMSGCONSTRUCT = "AOEMSGCONSTRUCT";
    public static final String DEBUG_TAG_AOEMSGPARSE = "AOEMSGPARSE";
    public static final String DEBUG_TAG_AOESTATEMACHINE = "AOESTATEMACHINE";
    public static final String DEBUG_TAG_AOESTATTREAD = "AOESTATTREAD";
    public static final String DEBUG_TAG_AOEBCRECEIVER = "AOEBCRECEIVER";
    public static final String DEBUG_TAG_AOEMESSAGEBOX = "AOEMESSAGEBOX";
}

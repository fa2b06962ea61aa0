/*
 * Holds the push and sync state for one app, and converts the text form YES or NO to the int
 * codes.
 */
package com.cmcc.aoe.data;

public class AOEPushState
{
    public int mPushState;
    public int mSyncState = PUSH_STATE_NO;
    public String mAppid;
    public String mPackageName;
    public static int PUSH_STATE_YES = 1;
    public static int PUSH_STATE_NO = 0;

    public static String PUSH_STATE_YES_STR = "YES";
    public static String PUSH_STATE_NO_STR = "NO";

    /**
     * Only an exact, case-sensitive "YES" gives 1; "yes", "NO" or any other text gives 0, and a
     * null argument throws NullPointerException.
     */
    public static int getPushState(String aStrState)
    {
        int state = PUSH_STATE_NO;

        if (aStrState.equals(PUSH_STATE_YES_STR))
        {
            state = PUSH_STATE_YES;
        }

        return state;
    }
}

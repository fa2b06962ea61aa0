package com.cmcc.aoe.statistic;

/**
 * One statistics record for AOEStatisticsThread.
 */
public class AOEStatisticsData {
	public String mAppid;
	/** "06" register, "02" usage time, "01" notification tapped, "100" upload now */
	public String mStaType;
	public String mLogData;
	public long mLogTime;
}

package com.cmcc.aoe.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pools for background work such as HTTP posts.
 */
public class ThreadUtil {
	private static ExecutorService mSinglePool = null;
	private static ExecutorService mPool = null;

	/**
	 * @param aSingle true: one thread, tasks run in order; false: as many threads as tasks
	 */
	public static synchronized ExecutorService getTheadPool(boolean aSingle) {
		if (aSingle) {
			if (mSinglePool == null) {
				mSinglePool = Executors.newSingleThreadExecutor();
			}
			return mSinglePool;
		}
		if (mPool == null) {
			mPool = Executors.newCachedThreadPool();
		}
		return mPool;
	}
}

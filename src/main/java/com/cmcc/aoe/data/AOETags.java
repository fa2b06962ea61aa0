/*
 * Serializable record of one tag change for an app: the app, add or delete, the tag list and the
 * token the service fills in.
 */
package com.cmcc.aoe.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tags an app sets or deletes; goes from the SDK to the service in a Bundle.
 */
public class AOETags implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mAppid;
	/** "ADD" or "DEL" */
	public String mTagsOpr;
	/** filled in by the service from its database */
	public String mToken;
	public ArrayList<String> mTags;
}

package com.cmcc.aoe.statemachine.message;

import com.cmcc.aoe.data.AOECellidLocation;

/**
 * 
 *	激活基类
 */
public class AOEActMsg extends AOEMessage {
	/**
	 * 基站信息
	 */
	public AOECellidLocation mCellLoc = new AOECellidLocation();
}

/*
 * Central table of server paths and host settings. Each path is a suffix that BaseRequest appends
 * to SERVER_IP when it builds a request URL, and PUBLIC_KEY is the key BaseRequest uses to wrap
 * each session key. SERVER_IP and PUBLIC_KEY are mutable statics, so the host and key can be
 * switched at run time, before requests are built.
 */
package com.cmcc.komectinnet.common;

/**
 * 常量类
 * 
 */
public class Constant {
    // http请求路径
    public static final String SERVER_GETVALIDATECODE = "/codes";   // 获取短信验证码
    public static final String SERVER_REGISTERUSER = "/users";      // 用户注册
    public static final String SERVER_MODIFYUSERINFO = "/users";    // 更新用户信息
    public static final String SERVER_RESETPASSWORD = "/reset_password";    // 重设密码
    public static final String SERVER_LOGIN = "/login"; // 用户登录
    public static final String SERVER_DEVICE = "/devices/"; // 设备管理
    public static final String SERVER_GROUP = "/groups";    // 分组管理
    public static final String SERVER_RULE = "/rules";  // 规则管理
    public static final String SERVER_BIND = "/binds";  // 绑定关系管理
    public static final String SERVER_CONTROL = "/control/";    // 设备控制
    public static final String SERVER_PULL = "/pull";   // 拉取设备信息
    /**
     * BaseRequest encrypts each session key with this key; settable like SERVER_IP.
     */
    public static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCPnjJ9iBmyDBBOc85tf7cPY9ZFx7INxEARdpEiW1T1QM3fKeLzDf1jAkSfuDdjI1EPXv5a8yaezRJbG8AIt1Qa6S0rUB/hRY3ygOwlOIQwAFXFWjcmLifqSsokJzeX4AZD+TO5g3fZ27T3zecDHxD3NpDCGbd/ysDnLbglCEE6uQIDAQAB"; // 公钥

    // 服务器地址
    public static String SERVER_IP = Constant.DEMO_SERVER_IP;
	/**
	 * SERVER_IP reads this before its declaration. That works because a static final String
	 * literal is a compile-time constant, so SERVER_IP starts out as this demo host.
	 */
	public static final String DEMO_SERVER_IP = "http://203.0.113.7:3000/v1/apps";
    public static final String TEST_SERVER_IP = "http://203.0.113.53:3000/v1/apps";
    public static final String DEV_SERVER_IP = "http://203.0.113.11:3000/v1/apps";
    public static final String FORMAL_SERVER_IP = "http://203.0.113.46:3000/v1/apps";
}

/*
 * Holds app-wide mutable static state shared by the whole app: login and charging flags, the
 * current user's identity strings, the server root URL and the DES key. HttpClient reads URL, TAG
 * and DesCode, and HttpClient.Logout resets part of this state.
 */
package com.jalbedor.blc.config;

public class Config {
    /**
     * app_id 在微信中注册的 APP_ID
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Application的全局TAG
     */
    public static String TAG = "blc";
    /**
     * 接口根目录
     */
    public static String URL = "http://203.0.113.12:9999/web/Address/";

    /**
     * 全局是否登录
     */
    public static Boolean isLogin = false;
    //存储当前临时的车位锁ID
    public static String CLEARID = "0";

    /**
     * 是否可充电状态
     */
    public static Boolean isReadyCharge = false;
    /**
     * 是否充电中状态
     */
    public static Boolean isChargeing = false;
    /*登陆之后填写用户名*/
    public static String loginName = "";
    /*存储保存用户Id*/
    public static String UserId = "";
    /**
     * HttpClient.Logout does not clear this field, unlike loginName and UserId.
     */
    public static String UserAccout = "";
    /**
     * Key passed to Des.decryptDES when HttpClient decodes server replies.
     */
    public static String DesCode = "YOUR_DES_KEY";
    /* 控制是否输出日志 */
    public static boolean isLog = false;
}

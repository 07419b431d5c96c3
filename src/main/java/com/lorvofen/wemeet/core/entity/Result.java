/*
 * Response entity whose payload is a single string, with the server's error codes grouped by
 * range. The -6000 codes cover events, -4000 families, -3000 groups, -5000 invite codes, -1000
 * server and account, and -2000 registration and login. The codes are compared against the
 * inherited mCode.
 */
package com.lorvofen.wemeet.core.entity;

public class Result extends AbstractEntity {
	
	/**
	 * Payload kept as a string; this class does no parsing of it.
	 */
	protected String mData;
	
	/**
	 * Event errors run from -6000 to -6010, each one step lower than the last.
	 */
	public static final int ERROR_EVENT_NONENTITY = -6000;	// 该ID的活动不存在
	public static final int ERROR_EVENT_STARTED = -6001; // 活动已开始，不能修改
	public static final int ERROR_EVENT_FINISHED = -6002; // 活动已结束，不能操作
	public static final int ERROR_EVENT_HAVE_JOIN = -6003; // 活动已经加入
	public static final int ERROR_EVENT_HAVE_MAX = -6004; // 活动人数达到限制，不能再加入
	public static final int ERROR_EVENT_NO_PERMISSION = -6005; // 非活动管理员不能修改
	public static final int ERROR_EVENT_CREATOR_NOEXIT = -6006; // 创建者不存在，不能操作
	public static final int ERROR_EVENT_CHANGE_ERROR = -6007; // 转让活动错误
	public static final int ERROR_EVENT_CREATE_IN_ONE_GROP = -6008; // 一个群活动只允许创建一个活动
	public static final int ERROR_EVENT_HAVE_CANCLE = -6009; // 您已经取消报名
	public static final int ERROR_EVENT_NO_START = -6010; // 活动还未开始
	/**
	 * This value sits outside the -6000 event block, though it is grouped with it here.
	 */
	public static final int ERROR_EVENT_NOT_GROUP_SELECT = -9991;
	
	
	// 家族ERROR
	public static final int ERROR_CREATE_FAMILY_TYPE = -4000; // 创建家族参数错误
	/**
	 * Family errors continue from -4000 down to -4010.
	 */
	public static final int ERROR_REMOVE_FAMILY_PERMISION_LIMIT = -4001;	// 家族解散权限不足
	public static final int ERROR_REMOVE_FAMILY_EXISTS = -4002;
	public static final int ERROR_NOT_FAMILY_ADMIN = -4003;
	
	public static final int ERROR_NOT_FAMILY_MEMBER = -4004;
	public static final int ERROR_FAMILY_CHILD_CEILING = -4005;
	public static final int ERROR_FAMILY_PARENT_CEILING = -4006;
	public static final int ERROR_CHILD_NOT_IN_FAMILY = -4007;
	public static final int ERROR_CREATE_FAMILY_NAME = -4008;
	public static final int ERROR_FAMILY_ID_INVITE_CODE = -4009;
	public static final int ERROR_FAMILY_JOIN_IN = -4010;
	
	
	// 班级GROUP
	public static final int ERROR_CREATE_GROUP_TYPE = -3000; // 创建班级参数错误
	/**
	 * Group errors continue from -3000 down to -3010.
	 */
	public static final int ERROR_REMOVE_GROUP_PERMISION_LIMIT = -3001; // 班级解散权限不足
	public static final int ERROR_GROUP_NOT_EXISTS = -3002;
	public static final int ERROR_NOT_GROUP_ADMIN = -3003;
	public static final int ERROR_CREATOR_NOT_EXIT = -3004;
	
	public static final int ERROR_CHILD_NOT_EXISTS = -3005;

	public static final int ERROR_GROUP_MEMBER_CEILING = -3006; // 群成员上限
	public static final int ERROR_GROUP_ADMIN_CEILING = -3007; // 群管理员上限 
	
	public static final int ERROR_CREATE_NAME_ILLEGAL = -3008; // 班级名称不合法
	
	public static final int ERROR_GROUP_ID_INVITE_CODE = -3009;
	public static final int ERROR_GROUP_JOIN_IN = -3010;
	
	
	// 邀请码
	public static final int ERROR_NOT_CREATOR = -5000;
	/**
	 * Invite code errors continue from -5000 down to -5006.
	 */
	public static final int ERROR_INVITE_CODE_TYPE = -5001;
	public static final int ERROR_INVITE_CODE_LEVEL = -5002;
	public static final int ERROR_INVITE_CODE_NOT_EXISTS = -5003;
	public static final int ERROR_NOT_GROUP_ADMINSTOR = -5004;
	public static final int ERROR_CREATE_INVITE_CODE_CEILING = -5005;
	public static final int ERROR_TIME_CEILING = -5006; // 邀请码创建频率限制
	
	/**
	 * ERROR_SERVER at -1005 and ERROR_DATABASE at -1004 sit beside the account codes -1000 to
	 * -1006.
	 */
	public static final int ERROR_SERVER = -1005;   // 服务器错误
	
	/**
	 * 数据库错误.
	 */
	public static final int ERROR_DATABASE = -1004;
	
	/**
	 * Shares -9999 with the inherited ERROR_TIMEOUT, so a code of -9999 matches both, and a switch
	 * cannot carry both as separate case labels.
	 */
	public static final int ERROR_UPDATE_SQLITE = -9999;   // SQLITE升级问题
	
	/**
	 * Account codes skip -1003, -1004 and -1005, which are used by ERROR_DATABASE and ERROR_SERVER
	 * above.
	 */
	public static final int ERROR_ACCOUNT_SIGN = -1000; // 会员登录SIGN不正确
	public static final int ERROR_ACCOUNT_TOKEN = -1001;	// 登录TOKEN错误
	public static final int ERROR_PARM_LESS = -1002;
	public static final int ERROR_ACCOUNT_UUID = -1006;

	/**
	 * User.ERROR_LOGIN_PASSWORD is -50007 while the one here is -2004, so qualify the class when
	 * comparing.
	 */
	public static final int ERROR_REG_ACCOUNT_CHECK = -2000;
	public static final int ERROR_REG_CODE_CHECK = -2001;
	public static final int ERROR_REG_EXISTS = -2002;
	public static final int ERROR_LOGIN_ACCOUNT_NOT_EXISTS = -2003;
	public static final int ERROR_REG_SMS_CEILING = -2005;
	public static final int ERROR_INCLUDE_SENSITIVE_WORDS = -2006;
	/**
	 * Listed after -2006 but numerically belongs between -2003 and -2005.
	 */
	public static final int ERROR_LOGIN_PASSWORD = -2004;
	
	
	public String getData() {
		return this.mData;
	}

	public void setData(String data) {
		this.mData = data;
	}
}

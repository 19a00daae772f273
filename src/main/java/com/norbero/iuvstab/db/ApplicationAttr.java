/*
 * Holds app-wide constants and a few mutable statics: feature switches, P2P type codes and ID
 * prefix strings, password bounds, the default port and the storage directories. Each directory
 * setter joins a fixed root with a path from the caller, and its getter returns null until that
 * setter has run. DBOpenHelper reads getEyehomedbdir in a static initialiser, so setEyehomedbdir
 * must be called before that class is first used.
 */
package com.norbero.iuvstab.db;

import android.os.Environment;

public class ApplicationAttr {
	public static final String HttpServerURL = "http://www.dyndns-a.example";
	public static final String HttpServerURL2 = "http://dyndns-b.example";
	
	public static final boolean isUseButtonBackground = false;
	public static final boolean isUseBackgroundPicture = false;
	public static final boolean PASSWORD_LENGTH_LIMITE = true;
	public static final boolean PASSWD_CAN_NULL = false;
	public static final boolean CHECK_PASSWD_RIGHT = true;
	public static final boolean CHANGE_DEFAULT_PASSWORD = false;
	public static final boolean SUPPORT_MULTI_LANGUAGE = true;
	public static final boolean AUTHORITY_LIMITE = true;
	public static final boolean isHelpInMenu = false;
	public static final boolean isAddTitleInTab=false;
	public static final boolean isAddVersioninfo=true;
	public static final boolean isShowDVR=true;
	public static final boolean isExpData = true;
	public static final boolean isImpData = true;
	
	/**
	 * These two are non-final, unlike the switches above, so they can be changed at run time.
	 */
	public static boolean CPU_ENABLED_NEON = true;
	public static String DisabledNeonLibraryPath = "ffmpeg";
	public static final boolean isShowLivePTZBtn = true;//直播多画面是否显示PTZ按钮。true(显示)
	public static final boolean isShowPlaybackTypeBtn = true;//回放多画面是否显示选择录像类型的按钮。true(显示)
	public static final boolean isShowLivePlayTypeBtn = true;//直播多画面显示是否选择码流的按钮。true(显示)
	public static final boolean isShowLiveStopBtn = true;//直播多画面显示停止按钮
	public static final boolean isShowLiveStopAllBtn = true;//直播多画面显示停止所有按钮
	public static final boolean isUsePlaybackDoubleStream = true;//回放使用双码流。true:使用
	public static final boolean isUseMainStreamInFullScreen = false;//true:全屏显示时用主码流
	public static final boolean isStopPushServer = true;
	public static final boolean isPlaybackMutex = true;//true:回放要互斥，即点击其他回放项时先要停止原有的回放
	public static final boolean isGoToLive = true;//true:开启直播
	public static final boolean isUserSoundBtn = false;//true:回放中语音对讲改为声音按钮
	public static final boolean isCustomTable = false;//true:设备列表自定义
	public static final boolean isDeletePushIDEdit = true;//true:删除界面的推送编辑框
	public static final boolean isEntryByIDFirst = true;//true在ddns模式下优先使用ID
	public static final boolean isShowPushCannotBeUseDialog = false;//显示云推送不能使用对话框
	public static final boolean isUsedLiveZoom = true;//true:支持直播放大
	public static final boolean isUseRemoteSetting = false;//true:设备列表显示远程设置按钮
	public static final boolean isUpdateVersion = false;
	public static final boolean isShowPushDialog = false;
	public static final boolean isShowHelp = true;
	public static final boolean isNotUseHelp = false;
	public static final boolean isHaveShowPasswordFunction = true;//true:有显示密码的功能
	public static final String VERSION_INFO = "http://172.18.6.28:8080/myapp/update_version.xml";
	public static final boolean isDeleteCodeIcon = false;
	public static final boolean isPrivacyPolicy = true;
	public static final boolean isShowFavoriteBtn = false;
	public static final boolean isShowFullVideoWindow = true;
	public static final boolean isUsedOwnServer = true;
	public static final boolean isOWL = false;
	
	/**
	 * All four stay null until their setters run, and each getter returns the stored value as it
	 * is.
	 */
	public static String RecordVideoDir;
	public static String SnapshotImageDir;
	public static String CrashLogDir;
	public static String EyeHomeDBDir;

	public static final boolean SUPPORT_CONFIG = false;
	public static final boolean SUPPORT_LOREX_P2P = false;
	public static final boolean SUPPORT_LT_P2P = false;
	public static final boolean SUPPORT_SHANYUN_P2P = false;
	public static final boolean SUPPORT_TK_P2P = true;
	public static final boolean SUPPORT_VVSEE_P2P = true;
	public static final boolean SUPPORT_LT_PUSH = false;
	public static final boolean SUPPORT_TK_PUSH = false;
	public static final boolean CHECK_DEVICE_PRODUCT_NAME = false;
	
	public static final String LOCATION_IP = "127.0.0.1";
	/**
	 * The port is mutable, while PORT_DEF_VALUE holds the same number as a string; changing one
	 * does not change the other.
	 */
	public static int TK_P2P_PORT = 9000;

	/**
	 * Password length runs from 5 to 8 characters.
	 */
	public static final int PASSWORD_MAX_LENGTH = 8;
	public static final int PASSWORD_MIN_LENGTH = 5;
	public static final int TYPE_DDNSID=0;
	public static final String PORT_DEF_VALUE = "9000";
	public static final String DefaultPassword = "00000000";
	/**
	 * Both roots are resolved once, when the class is initialised.
	 */
	public static final String SDCARDPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	public static final String DataDir = Environment.getDataDirectory()
			.getAbsolutePath();
	
	public static final boolean SUPPORT_DDNSID = true;
	/**
	 * Each FLAG_*_T string is a shorter prefix of its partner, e.g. FLAG_VV_P2P_T is the first two
	 * characters of FLAG_VV_P2P.
	 */
	public static final String FLAG_DDNSID2 = "ur";
	public static final String FLAG_DDNSID = "sn";

	public static final String FLAG_VV_P2P = "CHA";
	public static final String FLAG_VV_P2P_T = "CH";

	public static final String FLAG_LT_P2P = "ai";

	public static final String FLAG_IVV_P2P = "RSV";
	public static final String FLAG_IVV_P2P_T = "RS";

	public static final String FLAG_SHANYUN_P2P = "KMC";
	public static final String FLAG_SHANYUN_P2P_T = "KM";
	
	public static final String FLAG_SHANYUN2_P2P = "KOCG";
	public static final String FLAG_SHANYUN2_P2P_T = "KO";
	
	// ----------------p2p---------------------
	public static final int P2P_TYPE_LOREX = 1;
	/**
	 * P2P type codes run from 1 to 6, so 0 never names a P2P type.
	 */
	public static final int P2P_TYPE_LANGTAO = 2;
	public static final int P2P_TYPE_TUTK = 3;
	public static final int P2P_TYPE_VVSEE = 4;
	public static final int P2P_TYPE_IVVSEE = 5;
	public static final int P2P_TYPE_SHANYUN = 6;
	
	public static final String DEVICE_LOGIN_FINISH_ACTION = "DeviceLoginFinishAction";
	
	public static String getRecordVideoDir() {
		return RecordVideoDir;
	}

	public static void setRecordVideoDir(String dataPath) {
		// No separator is added before dataPath, so it should begin with one: dataPath "/app"
		// gives SDCARDPATH + "/app/record/".
		RecordVideoDir = SDCARDPATH + dataPath + "/record/";
	}

	public static String getSnapshotImageDir() {
		return SnapshotImageDir;
	}

	public static void setSnapshotImageDir(String dataPath) {
		SnapshotImageDir = SDCARDPATH + dataPath + "/images/";
	}

	public static String getCrashLogSaveDir() {
		return CrashLogDir;
	}

	public static void setCrashLogSaveDir(String dataPath) {
		CrashLogDir = SDCARDPATH + dataPath + "/crashlog/";
	}

	public static String getEyehomedbdir() {
		return EyeHomeDBDir;
	}
	
	public static void setEyehomedbdir(String dataPath) {
		// Unlike the other setters, a null or blank path is ignored and the previous value kept.
		// The result sits under the data directory rather than external storage and gets no
		// trailing separator, so the path should end with one for DBOpenHelper's appended file
		// name.
		if(dataPath == null || dataPath.trim().equals(""))
			return;
		EyeHomeDBDir = DataDir + dataPath;
	}
	
	/**
	 * Starts null and has no setter in this class.
	 */
	public static String P2PStartupDir;
}

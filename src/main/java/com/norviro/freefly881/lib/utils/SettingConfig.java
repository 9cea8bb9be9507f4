/*
 * Keeps SIP login details and codec and feature flags in static fields, and moves them between
 * those fields, a private SharedPreferences file and a PortSipSdk instance. Callers fill the
 * fields through setStringUserInfoValue and setCodecStatusById, then persist them. saveLoginConfig
 * writes the six login strings. saveSettingConfig writes the codec and feature flags and, in the
 * same pass, rebuilds the SDK's codec lists and toggles its audio processing. loadConfig restores
 * only the login strings, so codec and feature flags start false in each process until set again;
 * every member is static, so all callers share one copy of this state.
 */
package com.norviro.freefly881.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.portsip.PortSipSdk;

public class SettingConfig {

	/**
	 * These six constants serve twice: as SharedPreferences keys and as the entry names accepted
	 * by getStringUserInfoValue and setStringUserInfoValue.
	 */
	public static final String PORTSIP_USERNAME = "PORTSIP_USERNAME";
	public static final String PORTSIP_USERPASSWORD = "PORTSIP_USEPWD";
	public static final String PORTSIP_SIPSERVER = "PORTSIP_SIPSERVER";
	public static final String PORTSIP_SIPSERVERPORT = "PORTSIP_SIPPORT";
	public static final String PORTSIP_USERDOMAIN = "PORTSIP_USERDOMAIN";
	public static final String PORTSIP_AUTHNAME = "PORTSIP_AUTHNAME";

	/**
	 * Codec and feature constants are used only as SharedPreferences keys by saveSettingConfig.
	 */
	public static final String PORTSIP_AUDIOCODEC_G729 = "AUDIOCODEC_G729";
	public static final String PORTSIP_AUDIOCODEC_PCMA = "AUDIOCODEC_PCMA";
	public static final String PORTSIP_AUDIOCODEC_PCMU = "AUDIOCODEC_PCMU";
	public static final String PORTSIP_AUDIOCODEC_GSM = "AUDIOCODEC_GSM";
	public static final String PORTSIP_AUDIOCODEC_G722 = "AUDIOCODEC_G722";
	public static final String PORTSIP_AUDIOCODEC_ILBC = "AUDIOCODEC_ILBC";
	public static final String PORTSIP_AUDIOCODEC_AMR = "AUDIOCODEC_AMR";     
	public static final String PORTSIP_AUDIOCODEC_AMRWB = "AUDIOCODEC_AMRWB";  
	public static final String PORTSIP_AUDIOCODEC_SPEEX = "AUDIOCODEC_SPEEX";   
	public static final String PORTSIP_AUDIOCODEC_SPEEXWB = "AUDIOCODEC_SPEEXWB"; 
	public static final String PORTSIP_AUDIOCODEC_OPUS = "AUDIOCODEC_OPUS";
	public static final String PORTSIP_AUDIOCODEC_DTMF = "AUDIOCODEC_DTMF";  

	public static final String PORTSIP_VIDEOCODEC_H263 = "VIDEOCODEC_H263";
	public static final String PORTSIP_VIDEOCODEC_H263_1998 = "VIDEOCODEC_H263_1998";
	public static final String PORTSIP_VIDEOCODEC_H264 = "VIDEOCODEC_H264";

	public static final String PORTSIP_FEATURE_VAD = "FEATURE_VAD";	
	public static final String PORTSIP_FEATURE_AEC = "FEATURE_AEC"; 
	public static final String PORTSIP_FEATURE_ANS =  "FEATURE_ANS"; 
	public static final String PORTSIP_FEATURE_AGC =  "FEATURE_AGC"; 
	public static final String PORTSIP_FEATURE_DTMFINFO = "FEATURE_DTMFINFO"; 


	/**
	 * Name of the private SharedPreferences file that every load and save method opens.
	 */
	private static final String PRE_NAME = "cfgprefrence";

	/**
	 * In-memory copies of the login settings; they differ from what is stored until
	 * saveLoginConfig or loadConfig runs.
	 */
	static String mUsername = "";
	static String mUserpwd = "";
	static String mSipServer = "";
	/**
	 * Starts as "5061", but after loadConfig it becomes "5060" whenever no port has been saved.
	 */
	static String mSipport = "5061";
	static String mUserdomain = "";
	static String mAuthName= "";

	/**
	 * Codec enable flags, each tied to one numeric id in getCodecStatusById and
	 * setCodecStatusById, for example 18 for mG729 and 125 for mH264.
	 */
	static boolean mG729 = false;
	static boolean mPCMA = false;
	static boolean mPCMU = false; 
	static boolean mGSM = false; 
	static boolean mG722 = false;
	static boolean mILBC = false;
	static boolean mAMR = false;
	static boolean mAMRWB = false;
	static boolean mSPEEX = false; 
	static boolean mSPEEXWB = false; 
	static boolean mOPUS = false;
	static boolean mDTMF = false;

	static boolean mH263 = false;
	static boolean mH263_1998 = false;
	static boolean mH264 = false;


	/**
	 * Audio processing flags; saveSettingConfig pushes the first four to the SDK, while mDTMFINFO
	 * is only stored.
	 */
	static boolean mVAD = false;	
	static boolean mAEC = false; 
	static boolean mANS = false; 	
	static boolean mAGC = false; 
	static boolean mDTMFINFO = false; 


	/**
	 * Reads the six login strings into the static fields and returns true, leaving codec and
	 * feature flags untouched. Missing keys fall back to empty strings, except the port, which
	 * falls back to "5060".
	 */
	public static boolean loadConfig(Context act){
		boolean result = false;
		SharedPreferences mPrefrence = null;
		mPrefrence = act.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		if(mPrefrence != null)
		{		
			mUsername = mPrefrence.getString(PORTSIP_USERNAME, "");
			mUserpwd = mPrefrence.getString(PORTSIP_USERPASSWORD, "");
			mSipServer = mPrefrence.getString(PORTSIP_SIPSERVER, "");
			mSipport = mPrefrence.getString(PORTSIP_SIPSERVERPORT, "5060");
			mUserdomain = mPrefrence.getString(PORTSIP_USERDOMAIN, "");
			mAuthName = mPrefrence.getString(PORTSIP_AUTHNAME, "");
			result = true;
		}
		return result;
	}

	/**
	 * Writes all six login strings from the static fields in a single commit and returns whether
	 * that commit succeeded.
	 */
	public static boolean saveLoginConfig(Context act){
		boolean result = false;
		SharedPreferences mPrefrence = null;
		mPrefrence = act.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefrenceEdit = mPrefrence.edit();
		if(mPrefrenceEdit != null)
		{
			mPrefrenceEdit.putString(PORTSIP_USERNAME, mUsername);
			mPrefrenceEdit.putString(PORTSIP_USERPASSWORD, mUserpwd);
			mPrefrenceEdit.putString(PORTSIP_SIPSERVER, mSipServer);
			mPrefrenceEdit.putString(PORTSIP_SIPSERVERPORT, mSipport);
			mPrefrenceEdit.putString(PORTSIP_USERDOMAIN, mUserdomain);
			mPrefrenceEdit.putString(PORTSIP_AUTHNAME, mAuthName);	

			result = mPrefrenceEdit.commit();
		}
		return result;
	}

	/**
	 * Stores the codec and feature flags and applies them to the SDK in the same pass. The SDK
	 * calls run before commit, so a false return does not undo the SDK changes already made.
	 */
	public static boolean saveSettingConfig(Context act,PortSipSdk sdk){
		boolean result = false;
		SharedPreferences mPrefrence = null;
		mPrefrence = act.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor mPrefrenceEdit = mPrefrence.edit();
		if(mPrefrenceEdit != null)
		{	
			// Clearing first drops codecs switched off since the last save; only the enabled ones
			// are added back below.
			sdk.clearVideoCodec();
			mPrefrenceEdit.putBoolean(PORTSIP_VIDEOCODEC_H263, mH263);
			if(mH263)
			{
				sdk.addVideoCodec(34);
			}

			mPrefrenceEdit.putBoolean(PORTSIP_VIDEOCODEC_H263_1998, mH263_1998);
			if(mH263_1998)
			{
				sdk.addVideoCodec(115);
			}

			mPrefrenceEdit.putBoolean(PORTSIP_VIDEOCODEC_H264, mH264);
			if(mH264)
			{
				sdk.addVideoCodec(125);
			}


			// Audio codecs are rebuilt the same way, added in a fixed order: G729, PCMA, PCMU,
			// GSM, G722, ILBC, AMR, AMRWB, SPEEX, SPEEXWB, OPUS, then 101.
			sdk.clearAudioCodec();

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_G729, mG729);
			if(mG729)
			{
				sdk.addAudioCodec(18);
			}
			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_PCMA, mPCMA);
			if(mPCMA)
			{
				sdk.addAudioCodec(8);
			}
			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_PCMU, mPCMU);
			if(mPCMU)
			{
				sdk.addAudioCodec(0);			
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_GSM, mGSM);
			if(mGSM)
			{
				sdk.addAudioCodec(3);		
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_G722, mG722);
			if(mG722)
			{
				sdk.addAudioCodec(9);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_ILBC, mILBC);
			if(mILBC)
			{
				sdk.addAudioCodec(97);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_AMR, mAMR);
			if(mAMR)
			{
				sdk.addAudioCodec(98);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_AMRWB, mAMRWB);
			if(mAMRWB)
			{
				sdk.addAudioCodec(99);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_SPEEX, mSPEEX);	
			if(mSPEEX)
			{
				sdk.addAudioCodec(100);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_SPEEXWB, mSPEEXWB);	
			if(mSPEEXWB)
			{
				sdk.addAudioCodec(102);	
			}

			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_OPUS, mOPUS);	 
			if(mOPUS)
			{
				sdk.addAudioCodec(105);	
			}
			// the DTMF codec is always added, whatever the stored flag says
			sdk.addAudioCodec(101);

			// mDTMF is only persisted; it has no effect on the codec list built above.
			mPrefrenceEdit.putBoolean(PORTSIP_AUDIOCODEC_DTMF, mDTMF);

			mPrefrenceEdit.putBoolean(PORTSIP_FEATURE_VAD, mVAD);
			sdk.enableVAD(mVAD);

			mPrefrenceEdit.putBoolean(PORTSIP_FEATURE_AEC, mAEC);
			sdk.enableAEC(mAEC);

			mPrefrenceEdit.putBoolean(PORTSIP_FEATURE_ANS, mANS);
			sdk.enableANS(mANS);

			mPrefrenceEdit.putBoolean(PORTSIP_FEATURE_AGC, mAGC);
			sdk.enableAGC(mAGC);

			// The DTMF-info flag is stored but not passed to the SDK here.
			mPrefrenceEdit.putBoolean(PORTSIP_FEATURE_DTMFINFO, mDTMFINFO);

			result = mPrefrenceEdit.commit();
		}
		return result;
	}

	/**
	 * Looks up the flag for a numeric codec id, using the same ids that saveSettingConfig passes
	 * to the SDK. Any id not listed, such as 1, returns false.
	 */
	public static boolean getCodecStatusById(int enum_codecId)
	{
		boolean bEnable = false;
		switch (enum_codecId) {


		case 18:
			bEnable = mG729;
			break;

		case 8:
			bEnable = mPCMA;
			break;

		case 0:
			bEnable = mPCMU;
			break;

		case 3:
			bEnable = mGSM;
			break;

		case 9:
			bEnable = mG722;
			break;

		case 97:
			bEnable = mILBC;
			break;

		case 98:
			bEnable = mAMR;
			break;

		case 99:
			bEnable = mAMRWB;
			break;

		case 100:
			bEnable = mSPEEX;
			break;

		case 102:
			bEnable = mSPEEXWB;
			break;

		case 105:
			bEnable = mOPUS;
			break;

		case 101:
			bEnable = mDTMF;
			break;

		case 34:
			bEnable = mH263;
			break;

		case 115:
			bEnable = mH263_1998;
			break;

		case 125:
			bEnable = mH264;
			break;
		}
		return bEnable;
	}

	/**
	 * Sets the flag for a numeric codec id, and an unlisted id is silently ignored. The change
	 * reaches preferences and the SDK only on the next saveSettingConfig.
	 */
	public static void setCodecStatusById(int enum_codecId, boolean bEnable)
	{		
		switch (enum_codecId) {


		case 18:
			mG729 = bEnable;
			break;

		case 8:
			mPCMA = bEnable;
			break;

		case 0:
			mPCMU = bEnable;
			break;

		case 3:
			mGSM  = bEnable;
			break;

		case 9:
			mG722 = bEnable;
			break;

		case 97:
			mILBC = bEnable;
			break;

		case 98:
			mAMR = bEnable;
			break;

		case 99:
			mAMRWB = bEnable;
			break;

		case 100:
			mSPEEX = bEnable;
			break;

		case 102:
			mSPEEXWB = bEnable;
			break;

		case 105:
			mOPUS = bEnable;
			break;

		case 101:
			mDTMF = bEnable;
			break;

		case 34:
			mH263 = bEnable;
			break;

		case 115:
			mH263_1998 = bEnable;
			break;

		case 125:
			mH264 = bEnable;
			break;
		}
	}

	/**
	 * Returns the field matching a login key constant, or "" for any other key. entry must not be
	 * null, since equals is called on it.
	 */
	public static String getStringUserInfoValue(String entry)
	{
		String value = "";
		if(entry.equals(PORTSIP_USERNAME))
		{
			value  = mUsername;
		}
		else if(entry.equals(PORTSIP_USERPASSWORD))
		{
			value  = mUserpwd;
		}
		else if(entry.equals(PORTSIP_SIPSERVER))
		{
			value  = mSipServer;
		}
		else if(entry.equals(PORTSIP_SIPSERVERPORT))
		{
			value  = mSipport;
		}
		else if(entry.equals(PORTSIP_USERDOMAIN))
		{
			value  = mUserdomain;
		}
		else if(entry.equals(PORTSIP_AUTHNAME))
		{
			value  = mAuthName;
		}
		
		return value;
	}

	/**
	 * Updates the field matching a login key constant and returns true; an unknown key returns
	 * false and changes nothing. The value is stored as given and persists only after
	 * saveLoginConfig.
	 */
	public static boolean setStringUserInfoValue(String entry,String value)
	{
		if(entry.equals(PORTSIP_USERNAME))
		{
			mUsername = value;
		}
		else if(entry.equals(PORTSIP_USERPASSWORD))
		{
			mUserpwd  = value;
		}
		else if(entry.equals(PORTSIP_SIPSERVER))
		{
			mSipServer= value;
		}
		else if(entry.equals(PORTSIP_SIPSERVERPORT))
		{
			mSipport= value;
		}
		else if(entry.equals(PORTSIP_USERDOMAIN))
		{
			mUserdomain= value;
		}
		else if(entry.equals(PORTSIP_AUTHNAME))
		{
			mAuthName= value;
		}
		else
			return false;
		return true;
	}

}

/*
 * Keeps the app's preference key names and shared static settings, and builds a UserProfile from
 * the default SharedPreferences. loadSettings writes default port entries when they are missing
 * and picks the outbound host and port from the network type and SIM operator code. As side
 * effects it overwrites the static simOperatorCode and registerFrom, so other readers see the
 * values from the most recent call. A static initializer fills the status-code text table when the
 * class loads, so getStatusMessage works without any activity instance. onCreate only delegates to
 * the superclass.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.selsafen.model.UserProfile;
import com.selsafen.sip.media.AudioModeManager;
import com.selsafen.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * Almost everything here is static and mutable, so the values are shared by the whole process
 * rather than by an activity instance.
 */
public final class SettingsActivity extends Activity {
	public static String userNamePreference = "userName_preference";
	public static String userPasswordPreference = "userName_password";
	public static String userPortPreference = "userName_port";
	public static String opcodePreference = "opcode";
	public static String displayNamePreference = "display_name";
	public static String realmPreference = "realm";
	public static String semiplatinumPreference = "semiplatinum";
	public static String footerTextPreference = "footer_text";
	public static String bgColorPreference = "bgColor";
	public static String balanceUrlPreference = "balance_url";
	public static String headerTextPreference = "header_text";
	public static String settingsPreference = "settings";
	public static String outboundHostPreference = "outbound_host";
	public static String outboundPortPreference = "outbound_port";
	public static double micGain = 1.0;
	public static double spkGain = 1.0;
	public static boolean volBoosterFlag = false;
	public static boolean spkBoosterFlag = false;
	public static String volBoosterPreference = "ena_vol_booster";
	public static String spkBoosterPreference = "ena_spk_booster";
	public static String micVolumePreference = "mic_volume";
	public static String spkVolumePreference = "spk_volume";
	public static Boolean debugLogging = false;
	public static String userAutoLoginPreference = "user_autologin";
	public static Intent pendingIntent = null;
	public static String userHostPreference = "user_host";
	/**
	 * Maps numeric status codes to display text. It is filled only by the static initializer at
	 * the end of the class.
	 */
	private static SparseArray<String> statusMessages;
	private static AudioModeManager mediaEngine = new AudioModeManager();
	public static String omsUdpCountPreference = "oms_udp_count";
	public static String simOperatorCode = "na";
	/**
	 * Starts as "REG_WIFI" and keeps that value until loadSettings chooses a registration source.
	 */
	public static String registerFrom = "REG_WIFI";
	public static String primaryServerAddress = "203.0.113.10:3002";
	public static String secondaryServerAddress = "203.0.113.11:3001";
	public static String fetchOpcodePreference = "fetch_opcode";
	public static String mainBroadcastAction = "com.skcdialer.broadcast.main";
	public static String appId = "210";
	public static String userAgent = "skcvoip-android";
	public static boolean serviceRunning = false;
	public static ArrayList<String> packetTimes = new ArrayList<>();
	public static String rtpRandMod1Preference = "rtp_rand_mod1";
	public static String rtpRandMod2Preference = "rtp_rand_mod2";
	public static String rtpFixedPreference = "rtp_fixed";
	public static String defaultCodecConfig = "001:bbxxxx:16";
	public static String rtpModePreference = "1";
	public static String defaultCodecEighteen = "18";
	public static String vadFromOmsPreference = "isvadfrom_oms";
	public static String wifiMode = "wifi";
	public static String mobileDataMode = "mobileData";
	public static String wifiModePreference = "wifi-mode";
	public static String dataModePreference = "data-mode";
	public static String ccsTxCodec = "ccstxx:16";
	public static String nnrrsgCodec = "nnrrsg:16";
	public static String stunFromOmsPreference = "isstunfrom_oms";
	public static String splitRecordPreference = "split_record";
	public static int defaultPtime = 9;
	public static String tcpPtimePreference = "tcp_ptime";
	public static String tcpSockIncPreference = "tcp_sock_inc";
	public static String omsTcpCountPreference = "oms_tcp_count";
	public static Boolean defaultEnabled = true;
	public static String versionCode = "-1";
	
	/**
	 * Fields are copied into the profile one at a time, and valid is set only as the last step. If
	 * any step throws, the profile keeps the fields already assigned but valid stays false. For
	 * example, a stored user port of "abc" makes parseInt throw after userName, password and host
	 * are set.
	 */
	public static UserProfile loadSettings(Context context) {
		UserProfile userInfo = new UserProfile();
		
		
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String user = defaultSharedPreferences.getString(userNamePreference, "");
		userInfo.userName = user;
		String pass = defaultSharedPreferences.getString(userPasswordPreference, "");
		userInfo.password = pass;
		String host = defaultSharedPreferences.getString(userHostPreference, "");
		userInfo.host = host;
		try {
			// An absent key also reads as "" here, so "345" is written whenever the outbound port
			// is missing. Later reads of that key therefore normally return "345" instead of the
			// "2005" fallback.
			if (defaultSharedPreferences.getString(outboundPortPreference, "").equals("")) {
				SharedPreferences.Editor editor = defaultSharedPreferences.edit();
				editor.putString(outboundPortPreference, "345");
				editor.commit();
				editor.apply();
			}
			// Seeds "5060" the same way, so that the parseInt two steps below succeeds when
			// nothing has been stored yet.
			if (defaultSharedPreferences.getString(userPortPreference, "")
					.equals("")) {
				SharedPreferences.Editor editor = defaultSharedPreferences.edit();
				editor.putString(userPortPreference, "5060");
				editor.commit();
				editor.apply();
			}
			String sport = defaultSharedPreferences.getString(userPortPreference,"5060");
			userInfo.port = Integer.parseInt(sport);
			// The static simOperatorCode is updated before the branch below, even if a later step
			// throws.
			String simOpCode  = NetworkUtils.getSimOperatorIfMobile(context);
			simOperatorCode = simOpCode;	
			
			String networkType = NetworkUtils.getNetworkType(context);
			String outIp;
			String outPort;
			// On mobile data with a SIM code other than the two listed, the PREF_DUDATA pair wins
			// if its IP is stored; otherwise the outbound pair is used, and registerFrom is
			// "mobileData" in both cases. Every other case uses the outbound pair. In those cases
			// registerFrom is "mobileData" only when the network is not "wifi" and the SIM code is
			// one of the two listed. Example: a network type of "wifi" always gives "REG_WIFI".
			if (networkType.equals(SettingsActivity.mobileDataMode) && !simOpCode.equals("42402") && !simOpCode.equals("4242") ) {
				
					// The null default tells an absent key apart from a stored value. A stored
					// empty string still counts as present and yields an empty outIp.
					if(null!=defaultSharedPreferences.getString("PREF_DUDATA_IP",null)) {
					         outIp =  defaultSharedPreferences.getString("PREF_DUDATA_IP","");
					         outPort = defaultSharedPreferences.getString("PREF_DUDATA_PORT","2005");
					 registerFrom = "mobileData";
					}else {
					    outIp =  defaultSharedPreferences.getString(outboundHostPreference,  "");
					    outPort = defaultSharedPreferences.getString(outboundPortPreference,  "2005");
					 registerFrom = "mobileData";
					}

				  }else {
					     

					    outIp =  defaultSharedPreferences.getString(outboundHostPreference,  "");
					    outPort = defaultSharedPreferences.getString(outboundPortPreference,  "2005");
							
					   // This compares against the literal "wifi", not wifiMode. A network type
					   // that is neither mode can still reach "mobileData" here.
					   if(!networkType.equals("wifi") && (simOpCode.equals("42402") || simOpCode.equals("4242"))){
						    registerFrom = "mobileData";
					   }else
					    registerFrom = "REG_WIFI";
				  }  

		if (debugLogging)
			Log.e("SettingActivity ", "-----REGISTER_FROM----------->  simOpCode = "+ simOpCode + "outIp= " +outIp + " , outPort = "+ outPort + " , RegisterFrom =" + registerFrom);	
		
			// A non-numeric outbound port throws at this point, so opcode, realm and valid are
			// never set.
			userInfo.outBoundPort = Integer.parseInt(outPort);
			userInfo.outBound = outIp;
			String opcode = defaultSharedPreferences.getString(opcodePreference, "");
			userInfo.opCode = opcode;
			String realm = defaultSharedPreferences.getString(realmPreference, "");
			userInfo.realm = realm;
			userInfo.valid = true;
		} catch (Exception e) {
			Log.e("exception at settingsactivity",e.getMessage());
		}
		return userInfo;
	}

	/**
	 * Returns null for any code not in the table. Codes 2006 and 6004 both map to "Timeout", and
	 * 2008 and 6002 both map to "Connected".
	 */
	public static String getStatusMessage(int status) {
		return statusMessages.get(status);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	static {
		// Runs once when the class is first loaded, before any call to getStatusMessage.
		statusMessages = new SparseArray<>();
		statusMessages.put(1000, "Ready");
		statusMessages.put(1001, "Offline");
		statusMessages.put(2008, "Connected");
		statusMessages.put(2007, "Refused");
		statusMessages.put(2009, "Ringing");
		statusMessages.put(2004, "Bye");
		statusMessages.put(2002, "Disconnected");
		statusMessages.put(2006, "Timeout");
		statusMessages.put(6004, "Timeout");
		statusMessages.put(6002, "Connected");
		statusMessages.put(2010, "Trying...");
		statusMessages.put(2011, "Incoming call...");
		statusMessages.put(2003, "Call terminated...");
		statusMessages.put(2012, "Ringing...");
		statusMessages.put(403, "Forbidden");
		
	}
}

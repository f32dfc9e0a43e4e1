/*
 * Shared constants: file names, archive and video extensions, the field separator,
 * SharedPreferences names, and integer codes for tabs, languages, work modes, actions and results.
 * Constants sit in blank-line groups, and integer values repeat across groups: DRAG and SIGNIN are
 * both 1, ZOOM, SERVERTAB and CATALAN are all 2, and BLUETOOTH and NUM_PLAYERS are both 5. Two
 * codes from different groups therefore can't be told apart by value alone.
 */
package com.obdenor.basketcoach.utils;

public class Cte {

	/* Names */
	public static final String APP_NAME          = "PFC";
	/**
	 * Text file read from an extracted play directory; its fields are split on SEPARATOR.
	 */
	public static final String PROP_FILE         = "properties.txt";
	public static final String ZIP_FILE          = "movements.zip";
	public static final String FILE_NAME         = "movements.bin";
	/**
	 * Animation file inside an extracted play directory; its full path is handed to
	 * ShowGifActivity.
	 */
	public static final String GIF_FILE          = "movements.gif";
	/**
	 * Splits list entries of the form "name;date" and the fields of PROP_FILE; only the first
	 * occurrence matters for list entries.
	 */
	public static final String SEPARATOR         = ";";

	/* Extensions */
	public static final String EXTENSION         =".pfc.mp4";
	/**
	 * A shared play is stored as its name plus this suffix, for example "Zone" becomes
	 * "Zone.pfc.zip".
	 */
	public static final String SHARE_EXTENSION   =".pfc.zip";

	public static final String NO_DATA           = "No Data";
	public static final String LOGIN             = "Login";

	public static final String OK_STRING         = "Succesfull";
	/**
	 * Sits between NO_MATCH (551) and HALF (553), so these four result values stay distinct.
	 */
	public static final int ERROR                =  552;

	public static final int OWN                  =  6;
	public static final int BLUETOOTH            =  5;
	public static final int NO_SKIP_PLAYERS      =  4;
	public static final int NUM_PLAYERS          =  5;
	public static final int SKIP_PLAYERS         =  3;
	public static final int SERVERTAB            =  2;
	/**
	 * Tab indices run 0 to 2; BLUETAB is sent back as the "tab" extra after a deletion.
	 */
	public static final int DEVICETAB            =  0;
	public static final int BLUETAB              =  1;

	/* Work modes */
	public static final int WORK_OFFLINE         =  0;
	public static final int WORK_ONLINE          =  1;

	public static final int ENGLISH              =  0;
	public static final int SPANISH              =  1;
	public static final int CATALAN              =  2;

	public static final int PLAYTABS             =  10;
	public static final int ADD                  =  23;
	public static final int DETAIL               =  24;
	public static final int FORUM                =  25;
	public static final int VIDEO                =  26;
	public static final int VIEW                 =  27;
	public static final int RATE                 =  28;
	public static final int PLAY                 =  29;
	public static final int NEVER                =  30;
	public static final int ZOOM                 =  2;
	public static final int DRAG                 =  1;

	public static final int SIGNIN               =  1;
	public static final int REGISTER             =  11;
	public static final int CONF                 =  12;
	public static final int DRAW                 =  13;
	public static final int LIST                 =  14;
	public static final int BLUE                 =  15;
	public static final int SETUPPLAYERS         =  16;
	public static final int SETUP                =  17;
	public static final int FOLDEROWN            =  18;
	public static final int FOLDERBBDD           =  19;
	public static final int SETUPUSER            =  20;
	public static final int NEWPLAYER            =  21;
	public static final int EDITPLAYER           =  22;
	public static final int FINISH               =  550;

	public static final int NO_MATCH 			 =  551;
	public static final int HALF 				 =  553;
	public static final int FULL 				 =  554;

	// Preferences names
	public static final String PREF_NAME         = "Start";
	public static final String PREF_NAME_OTHERS  = "Others";
	/**
	 * Keys in this preference file are parsed as integer category ids and their values are shown
	 * as category names.
	 */
	public static final String PREF_CAT          = "Categories";

	/**
	 * Used as the result code when a list must be rebuilt, as after deleting a shared play.
	 */
	public static final int RELOAD               =  101;
	public static final int RELOAD_NUM_STARS     =  102;
	public static final int RELOAD_NUM_COM       =  103;

	public static final int MAX_BALL             =  1;

}

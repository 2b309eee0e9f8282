/*
 * Holds one menu entry (id, title, optional content, icon resource id and selector id) and, as
 * static constants, the integer codes used for menu actions, image-page actions, text encodings,
 * box settings and categories, view modes, sort orders, languages and top and left menu items,
 * plus string keys for purchases. In decimal each group starts at its own hundred (MENU_ at 101,
 * LEFTMENU_ at 201, TOPMENU_ at 301, and so on), so no two int codes in this class collide. They
 * do collide with FragmentType, where TYPE_PICTURE is also 0x65.
 */
package com.velvatra.common;

public class MenuInfo {
	//menu item ID
	public static final int MENU_COPY = 0x65;
	/**
	 * MENU_ codes run from 0x65 to 0x77, decimal 101 to 119.
	 */
	public static final int MENU_CUT = 0x66;
	public static final int MENU_DELETE = 0x67; 
	public static final int MENU_RENAME = 0x68;
	public static final int MENU_ZIP = 0x69;
	public static final int MENU_SELECTALL = 0x6A;
	public static final int MENU_UNSELECTALL = 0x6B;
	public static final int MENU_MORE = 0x6C;
	public static final int MENU_SHARE = 0x6D;
	public static final int MENU_SEND = 0x6E;
	public static final int MENU_MOVETOBOX = 0x6F;
	public static final int MENU_PROPERTY = 0x70;
	public static final int MENU_MOVE = 0x71;
	public static final int MENU_WALLPAPER = 0x72;
	public static final int MENU_RESTORE = 0x73;
	public static final int MENU_OPEN = 0x74;
	public static final int MENU_OPEN_PARENTDIR = 0x75;
	public static final int MENU_INTOFAVORITE = 0x76;
	public static final int MENU_CANCELFAVORITE = 0x77;
	
	//BOX滑动页上索引值
	public static final int IMAGE_SHARE = 0x258;
	/**
	 * IMAGE_ codes run from 0x258 to 0x25D, decimal 600 to 605.
	 */
	public static final int IMAGE_ROTATE_LEFT = 0x259;
	public static final int IMAGE_ROTATE_RIGHT = 0x25A;
	public static final int IMAGE_DELETE = 0x25B;
	public static final int IMAGE_WALLPAPER = 0x25C;
	public static final int IMAGE_DETAILS = 0x25D;
	
	//TXT文档编码格式序号
	public static final int TXT_CODE_UTF8 = 0x2BD;
	/**
	 * TXT_CODE_ values run from 0x2BD to 0x2C6 (701 to 710), with TXT_CODE_OTHER closing the
	 * range.
	 */
	public static final int TXT_CODE_UNICODE = 0x2BE;
	public static final int TXT_CODE_GBK = 0x2BF;
	public static final int TXT_CODE_ASCII = 0x2C0;
	public static final int TXT_CODE_GB2312 = 0x2C1;
	public static final int TXT_CODE_HZ = 0x2C2;
	public static final int TXT_CODE_BIG5 = 0x2C3;
	public static final int TXT_CODE_ISO_2022_CN = 0x2C4;
	public static final int TXT_CODE_EUC_TW = 0x2C5;
	public static final int TXT_CODE_OTHER = 0x2C6;
	
	/**Key for BOX password keyboard*/
	public static final int BOXSETTING_changekeyboardPassword = 0x38A;
	/**Key for BOX password graph*/
	public static final int BOXSETTING_changegraphPassword = 0x38B;
	/**Key for BOX question and answer*/
	public static final int BOXSETTING_changequestionandanswer = 0x38C;
	/**Key for BOX password input max count*/
	public static final int BOXSETTING_inputpasswordmaxcount = 0x38D;
	
	//BOX滑动页上索引值
	/**Key for cate all in safeBox*/
	public static final int BOXCATE_ALL = 0x389;
	/**Key for cate image in safeBox*/
	public static final int BOXCATE_IMAGE = 0x385;
	/**Key for cate music in safeBox*/
	public static final int BOXCATE_MUSIC = 0x386;
	/**Key for cate video in safeBox*/
	public static final int BOXCATE_VIDEO = 0x387;
	/**Key for cate document in safeBox*/
	public static final int BOXCATE_DOCUMENT = 0x388;
	
	/**
	 * BOXCATE_ (0x385–0x389) and BOXSETTING_ (0x38A–0x38D) together fill 901–909 without overlap;
	 * the guide pages follow at 1010–1013 in page order.
	 */
	public static final int BOX_GUIDE_PAGE0 = 0x3F2;
	public static final int BOX_GUIDE_PAGE1 = 0x3F3;
	public static final int BOX_GUIDE_PAGE2 = 0x3F4;
	public static final int BOX_GUIDE_PAGE3 = 0x3F5;
	
	//show view type
	public static final int SHOWVIEW_INIT = 0x1F4;
	/**
	 * SHOWVIEW_ codes run from 500 to 504, with SHOWVIEW_INIT below the concrete view modes.
	 */
	public static final int SHOWVIEW_LIST = 0x1F5;
	public static final int SHOWVIEW_GRID = 0x1F6;
	public static final int SHOWVIEW_LISTFORSORT = 0x1F7;
	public static final int SHOWVIEW_PICTURE = 0x1F8;
	
	//ORDER TYPE
	public static final int SORT_NAME_UP = 0x191;
	/**
	 * Sort codes come in pairs: the odd decimal values (401, 403, 405, 407) are UP and the
	 * following even ones are DOWN.
	 */
	public static final int SORT_NAME_DOWN = 0x192;
	public static final int SORT_TYPE_UP = 0x193;
	public static final int SORT_TYPE_DOWN = 0x194;
	public static final int SORT_SIZE_UP = 0x195;
	public static final int SORT_SIZE_DOWN = 0x196;
	public static final int SORT_DATE_UP = 0x197;
	public static final int SORT_DATE_DOWN = 0x198;
	
	//define user language
	public static final int LANGUAGE_RU = 0x321;
	/**
	 * LANGUAGE_ codes run from 801 to 808.
	 */
	public static final int LANGUAGE_DE = 0x322;
	public static final int LANGUAGE_KO = 0x323;
	public static final int LANGUAGE_JA = 0x324;
	public static final int LANGUAGE_ES = 0x325;
	public static final int LANGUAGE_PT = 0x326;
	public static final int LANGUAGE_IT = 0x327;
	public static final int LANGUAGE_FR = 0x328;
	
	//topmenu 点菜单值定义开始
	public static final int TOPMENU_SEARCH = 0x12D;
	/**
	 * TOPMENU_ codes run from 301 to 313.
	 */
	public static final int TOPMENU_SHOWVIEW = 0x12E;
	public static final int TOPMENU_SORT = 0x12F;
	public static final int TOPMENU_CREATENEWFOLDER = 0x130;
	public static final int TOPMENU_CREATENEWTXT = 0x131;
	public static final int TOPMENU_REFRESH = 0x132;
	public static final int TOPMENU_SHARE = 0x133;
	public static final int TOPMENU_CREATE = 0x134;
	public static final int TOPMENU_CLEANRECYCLE = 0x135;
	public static final int TOPMENU_RESTORERECYCLEBIN = 0x136;
	public static final int TOPMENU_DELETE = 0x137;
	public static final int TOPMENU_DELETEONLY = 0x138;
	public static final int TOPMENU_DELETEANDREFRESH = 0x139;
	//topmenu 点菜单值定义结束

	public static final int LEFTMENU_NULL	= 1000000000;
	//leftmenu 左菜单的显示内容
	public static final int LEFTMENU_MENUCATE = 0xC9;
	/**
	 * LEFTMENU_ items run from 201 to 213; LEFTMENU_NULL above lies far outside every block here,
	 * so it cannot match a real left-menu item.
	 */
	public static final int LEFTMENU_CATEVIEW = 0xCA;
	public static final int LEFTMENU_FOLDERVIEW = 0xCB;
	public static final int LEFTMENU_SAMBA = 0xCC;
	public static final int LEFTMENU_CLOUD = 0xCD;
	public static final int LEFTMENU_TRANSFER = 0xCE;
	public static final int LEFTMENU_WIFI = 0xCF;
	public static final int LEFTMENU_BOX = 0xD0;
	public static final int LEFTMENU_SETTING = 0xD1;
	public static final int LEFTMENU_CACHECLEAN = 0xD2;
	public static final int LEFTMENU_REMOVEADS = 0xD3;
	public static final int LEFTMENU_RECYCLEBOX = 0xD4;
	public static final int LEFTMENU_SDANALYSIS = 0xD5;
	//leftmenu End

	public static final String KEY_PURCHASED = "KEY_PURCHASED";
	public static final String KEY_OLDUSER   = "KEY_OLDUSER";
	public static final String KEY_SAFEBOX	 = "sku_safebox";
	/**
	 * android.test.purchased is the reserved test product id of Google Play in-app billing, which
	 * answers with a successful purchase.
	 */
	public static final String KEY_TEXT      = "android.test.purchased";

	/**
	 * Fields that a constructor does not set keep their initializers: id 0, empty title and
	 * content, and icon and selector 0. Field initializers run before the constructor body, so
	 * these assignments take effect even though the fields are declared below.
	 */
	public MenuInfo(int _id, String _title)
	{
		id = _id;
		title = _title;
	}
	public MenuInfo(int _id, String _title, int _iconId)
	{
		id = _id;
		title = _title;
		iconResId = _iconId;
	}
	public MenuInfo(int _id, String _title, int _iconId, int _selectorId)
	{
		id = _id;
		title = _title;
		iconResId = _iconId;
		selectorId = _selectorId;
	}
	/**
	 * This is the only constructor that sets content, and its argument order puts content before
	 * the icon id.
	 */
	public MenuInfo(int _id, String _title, String _content, int _iconId)
	{
		id = _id;
		content = _content;
		title = _title;
		iconResId = _iconId;
	}
	
	public int getId()
	{
		return id;
	}
	public int id = 0;
	public String title = "";
	public String content = "";
	public int iconResId = 0;
	public int selectorId = 0;
}

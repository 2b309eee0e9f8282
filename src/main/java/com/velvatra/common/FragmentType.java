/*
 * Integer tags for fragment kinds, numbered consecutively from 0x65 to 0x72 so that no two share a
 * value.
 */
package com.velvatra.common;

public class FragmentType {
	public static final int TYPE_PICTURE  = 0x65;
	public static final int TYPE_VIDEO    = 0x66;
	public static final int TYPE_MUSIC    = 0x67;
	public static final int TYPE_DOCUMENT = 0x68; 
	public static final int TYPE_APP      = 0x69;
	public static final int TYPE_SDCARD   = 0x6A;
	public static final int TYPE_SDCARD01 = 0x6B;
	public static final int TYPE_FAVORITE = 0x6C;
	public static final int TYPE_ROOTDIR  = 0x6D;
	public static final int TYPE_CLOUD 	  = 0x6E;
	public static final int TYPE_SAMBA 	  = 0x6F;
	public static final int TYPE_ALBUM 	  = 0x70;
	public static final int TYPE_BOX 	  = 0x71;
	public static final int TYPE_INBOX 	  = 0x72;
}

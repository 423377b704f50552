/*
 * Holds one downloadable item from the version-check reply (APK, resource patch or library patch)
 * with its metadata.
 */
package com.zendalor.orochi.update;

public class ResInfo {

	public static final byte TYPE_APK = 1 ;
	public static final byte TYPE_RES = 2 ;
	public static final byte TYPE_SO = 3 ;

	public byte resType ;
	public long size ;
	public boolean isBigPkg ;
	public String ver ;
	public String name ;
	public String md5 ;
	public String url ;

}

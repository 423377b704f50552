/*
 * Runs the version check: it reads the stored update and push URLs, builds an encrypted query from
 * the app version and the locally recorded library, resource and big-package versions, and hands
 * it to an UpdatePanel to fetch. The panel calls back through UpdateListener. The reply XML is
 * parsed into ResInfo entries and a response code, which leads to finishing, downloading an APK or
 * resource patches, or an exit dialog. After downloads finish, the new version flags are written
 * under the panel's resource path, downloaded libraries are copied in, and the CheckListener is
 * notified.
 */
package com.zendalor.orochi.update;

import android.app.Activity;
import android.util.Xml;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.OrochiTools;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.lib.SPPlugin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class VersionChecker implements UpdatePanel.UpdateListener {

	/**
	 * Default base for the check request; readUpdateUrl may replace it, and the encrypted query is
	 * appended directly, so it ends with a question mark.
	 */
	public static final String CHECK_IP = "http://ver.gameupdate.example:30000/vc?";
	/**
	 * Passed with the query to OrochiTools.encryptUrl in checkVersion.
	 */
	public static final String ENCRYPT_KEY = "&key=YOUR_SIGN_KEY";

	/**
	 * Element names in the check reply; ROOT, FE, APK, RESPATCH and SOPATCH are containers, and
	 * every other tag is a leaf whose text is the value.
	 */
	public static final String XML_TAG_ROOT = "VerCheckResult";
	public static final String XML_TAG_RESPONSECODE = "responsecode";
	public static final String XML_TAG_USERCONFIRMLEVEL = "userconfirmlevel";
	public static final String XML_TAG_TIPS = "tips";
	public static final String XML_TAG_APK = "apk";
	public static final String XML_TAG_RESPATCH = "patch";
	public static final String XML_TAG_SOPATCH = "sopatch";
	public static final String XML_TAG_APPVER = "appver";
	public static final String XML_TAG_RESPATCH_RESVER = "resver";
	public static final String XML_TAG_RESPATCH_SOVER = "sover";
	public static final String XML_TAG_FILESIZE = "filesize";
	public static final String XML_TAG_BIGPKG = "isBigPkg";
	public static final String XML_TAG_DOWNURL = "downurl";
	public static final String XML_TAG_MD5 = "md5";
	public static final String XML_TAG_RESPATCH_NAME = "name";
	public static final String XML_TAG_FE = "fe";
	public static final String XML_TAG_FE_IP = "ip";
	public static final String XML_TAG_FE_PORT = "port";
	public static final String XML_TAG_RES = "miniresdir";
	public static final String XML_TAG_PUSH = "push";

	/**
	 * File names under the panel's resource path: the saved config, and flags holding the
	 * installed resource version, big-package status and library version.
	 */
	public static final String CONFIG_NAME = "config.xml" ;
	public static final String RES_NAME = "version" ;
	public static final String BIG_PKG_NAME = "big_pkg" ;
	public static final String SO_NAME = "soversion" ;

	public static final int PL_VERCHECK_NEWEST = 0;//无新版本
	public static final int PL_VERCHECK_UPDATE_APK = 1;//通知更新新的APK包
	public static final int PL_VERCHECK_UPDATE_RESPACKS = 2;//通知更新资源包
	public static final int PL_VERCHECK_PARAM_ERROR = 3;//参数错误
	public static final int PL_VERCHECK_UPDATE_APK_SYS = 4;//需要从系统更新APK
	public static final int PL_VERCHECK_SIGN_ERROR = 5;//签名错误
	public static final int PL_VERCHECK_NOTFOUND = 6;//未找到渠道

	/**
	 * Values for the big-package flag; OnDownloadedOnePak writes DONE once a big package finishes.
	 */
	public static final String BIG_PKG_STATUS_DOWNLOAD = "1"  ;
	public static final String BIG_PKG_STATUS_DONE = "2"  ;

	public static final String STR_SETTING = "KoalaGame1_Setting";
	public static final String STR_VERSION = "app_version";

	/**
	 * Reset to PL_VERCHECK_NEWEST at the start of each parse, so a reply without a responsecode
	 * tag counts as up to date.
	 */
	private int responseCode = 0 ;

	/**
	 * Front-end address from the reply; it is saved to the config only when both ip and port were
	 * received.
	 */
	private String feIP = null ;
	private String fePort = null ;
	private String resUrl = null ;
	/**
	 * Both URLs start as built-in defaults and are overwritten by readUpdateUrl when the stored
	 * config has a long enough value.
	 */
	private String pushUrl = "http://ver.gameupdate.example:30000/push?" ;
	private String updateUrl = CHECK_IP ;

	/**
	 * resVer and soVer are set only when the reply's version is newer than the installed oldResVer
	 * or oldSoVer; finishUpdate writes them to the flag files.
	 */
	private String resVer = null;
	private String soVer = null;
	private String oldResVer = null;
	private String oldSoVer = null;

	private CheckListener mListener;
	private UpdatePanel mUpdatePanel;
	/**
	 * Static, so every instance uses the activity passed to the most recent constructor.
	 */
	public static Activity mActivity;

	public interface CheckListener
	{
		public abstract void onCheckFinished();
	}

	public VersionChecker(Activity activity)
	{
		mActivity = activity;
		mUpdatePanel = new UpdatePanel(activity);
		// Registering as listener routes the reply XML and download events back into this class.
		mUpdatePanel.SetUpdateListener(this);
	}

	public void onResume()
	{
		// The panel decides whether resuming should re-run the check; if it does, the request is
		// rebuilt from the current flags.
		boolean isContinue = mUpdatePanel.onResume();
		if (isContinue)
			checkVersion();
	}

	public void onPause()
	{
		mUpdatePanel.onPause();
	}

	public void initDirs()
	{
		mUpdatePanel.initDirs();
	}

	public void updateLastestVersion(){
		initDirs();
		// The stored config must be read first so that updateUrl is set before checkVersion builds
		// the request from it.
		readUpdateUrl();
		checkVersion();
	}

	public void SetCheckListener(CheckListener listener)
	{
		this.mListener = listener;
	}

	private void onCheckFinished()
	{
		// Both values must be present because saveConfigXml writes them as attributes of the fe
		// element.
		if (feIP != null && fePort != null)
			saveConfigXml(mUpdatePanel.getResPath() + CONFIG_NAME);
		
		// The panel's library and save-file paths are deleted before the listener is told the
		// check is done.
		OrochiTools.deleteFile(new File(mUpdatePanel.getLibPath()));
		OrochiTools.deleteFile(new File(mUpdatePanel.getSaveFilePath()));

		if (mListener != null)
			mListener.onCheckFinished();
	}

	public void readUpdateUrl() {
		// The local config.xml is tried first, then the bundled asset copy; only update and push
		// elements are read, and a parse error keeps the defaults.
		String datas = getFlagFileContent(CONFIG_NAME, true) ;
		String updateURL = null ;
		String pushURL = null ;
		if(datas != null) {
			InputStream is = null ;
			try {
				is = new ByteArrayInputStream(datas.getBytes("UTF-8")) ;
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace() ;
			}
			if(is != null) {
				try {
					XmlPullParser parser = Xml.newPullParser() ;
					parser.setInput(is, "UTF-8") ;
					int eventType = parser.getEventType() ;
					String name = null ;
					while(eventType != XmlPullParser.END_DOCUMENT) {
						switch(eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName() ;
							if(name.equals("update")) {
								updateURL = parser.getAttributeValue(null, "url") ;
							}
							else if(name.equals("push")) {
								pushURL = parser.getAttributeValue(null, "url") ;
							}
							break ;
						}
						eventType = parser.next() ;
					}
				} catch(XmlPullParserException e) {
					e.printStackTrace() ;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(updateURL != null && updateURL != "" && updateURL.length() > 10) {
			updateUrl = updateURL ;
		}
		if(pushURL != null && pushURL != "" && pushURL.length() > 10) {
			pushUrl = pushURL ;
		}
	}

	private void checkVersion() {
		String urlpro = updateUrl;

		// A missing or zero spId meta value falls back to channel 1001.
		int pid = SPPlugin.getMetaInt(mActivity, "spId");
		if (pid == 0) 
			pid = 1001;

		String ver = OrochiActivity.getAppVersion(mActivity);
		// Library and resource flags fall back to bundled assets, but the big-package flag is read
		// only from local storage; each missing or empty value becomes 0.
		oldSoVer = getFlagFileContent(SO_NAME, true) ;
		oldResVer = getFlagFileContent(RES_NAME, true) ;
		String bigPkg = getFlagFileContent(BIG_PKG_NAME, false) ;
		if(oldSoVer != null && !oldSoVer.isEmpty()) {
			oldSoVer = oldSoVer.trim() ;
		}
		else {
			oldSoVer = "0" ;
		}
		if(oldResVer != null && !oldResVer.isEmpty()) {
			oldResVer = oldResVer.trim() ;
		}
		else {
			oldResVer = "0" ;
		}
		if(bigPkg != null && !bigPkg.isEmpty()) {
			bigPkg = bigPkg.trim() ;
		}
		else {
			bigPkg = "0" ;
		}
		// Example: pid 1001, app version 1.2 and no local flags give
		// p=0&pid=1001&appver=1.2&sover=0&resver=0&bigpkg=0 before encryption.
		String tmp = "p=0&pid=" + pid + "&appver=" + ver + "&sover=" + oldSoVer + "&resver=" + oldResVer +  "&bigpkg="+bigPkg;
		urlpro += OrochiTools.encryptUrl(tmp, ENCRYPT_KEY);

		mUpdatePanel.ExecDownloadTask(urlpro);
	}

	private void parseXml(String datas)
	{
		InputStream is = null ;
		try {
			is = new ByteArrayInputStream(datas.getBytes("UTF-8")) ;
		} catch(Exception e) {
			e.printStackTrace() ;
		}
		if(is != null) {
			try {
				XmlPullParser parser = Xml.newPullParser() ;
				parser.setInput(is, "UTF-8") ;
				int eventType = parser.getEventType() ;
				String name = null ;
				ResInfo tmpInfo = null ;
				// All per-reply state is reset first so an APK entry or patch list from an earlier
				// check is not reused.
				responseCode = PL_VERCHECK_NEWEST;//无新版本
				mUpdatePanel.SetConfirmLevel(UpdatePanel.USR_CONFIRM_YES);
				resVer = null;
				soVer = null;
				mUpdatePanel.SetTips(null);
				mUpdatePanel.SetApkInfo(null);
				mUpdatePanel.SetResInfoList(null);
				mUpdatePanel.SetCurAction((byte)0);

				while(eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName() ;
						// Leaf tags: step onto their text content
						if(!name.equals(XML_TAG_ROOT) && !name.equals(XML_TAG_FE) && !name.equals(XML_TAG_APK) && !name.equals(XML_TAG_RESPATCH) && !name.equals(XML_TAG_SOPATCH)) {
							parser.next();
						}
						// For container tags the parser is still on START_TAG, so value goes
						// unused; for leaf tags it is the element text.
						String value = parser.getText();
						if(name.equals(XML_TAG_RESPONSECODE)) {
							responseCode = Integer.parseInt(value);
						}
						else if(name.equals(XML_TAG_USERCONFIRMLEVEL)) {
							mUpdatePanel.SetConfirmLevel(Integer.parseInt(value));
						}
						else if(name.equals(XML_TAG_TIPS)) {
							mUpdatePanel.SetTips(value);
						}
						else if(name.equals(XML_TAG_APK)) {
							// A container opens a new ResInfo that the following leaf tags fill
							// until its END_TAG.
							tmpInfo = new ResInfo() ;
							tmpInfo.resType = ResInfo.TYPE_APK ;
						}
						else if(name.equals(XML_TAG_RESPATCH)) {
							tmpInfo = new ResInfo() ;
							tmpInfo.resType = ResInfo.TYPE_RES ;
						}
						else if(name.equals(XML_TAG_SOPATCH)) {
							tmpInfo = new ResInfo() ;
							tmpInfo.resType = ResInfo.TYPE_SO ;
						}
						else if(name.equals(XML_TAG_APPVER) || name.equals(XML_TAG_RESPATCH_RESVER) || name.equals(XML_TAG_RESPATCH_SOVER)) {
							if(tmpInfo != null) {
								tmpInfo.ver = value ;
								if(name.equals(XML_TAG_RESPATCH_RESVER)) {
									if(Integer.parseInt(value) > Integer.parseInt(oldResVer)) {
										resVer = value ;
									}
								}
								else if(name.equals(XML_TAG_RESPATCH_SOVER)) {
									if(Integer.parseInt(value) > Integer.parseInt(oldSoVer)) {
										soVer = value ;
									}
								}
							}
						}
						else if(name.equals(XML_TAG_FILESIZE)) {
							if(tmpInfo != null) {
								tmpInfo.size = Long.parseLong(value) ;
							}
						}
						else if(name.equals(XML_TAG_BIGPKG)) {
							if(tmpInfo != null) {
								tmpInfo.isBigPkg = Boolean.parseBoolean(value) ;
							}
						}
						else if(name.equals(XML_TAG_DOWNURL)) {
							if(tmpInfo != null) {
								tmpInfo.url = value ;
							}
						}
						else if(name.equals(XML_TAG_MD5)) {
							if(tmpInfo != null) {
								tmpInfo.md5 = value ;
							}
						}
						else if(name.equals(XML_TAG_RESPATCH_NAME)) {
							if(tmpInfo != null) {
								tmpInfo.name = value ;
							}
						}
						else if(name.equals(XML_TAG_FE_IP)) {
							// ip, port and miniresdir are read whether or not an item is open.
							feIP = parser.getText();
						}
						else if(name.equals(XML_TAG_FE_PORT)) {
							fePort = parser.getText();
						}
						else if(name.equals(XML_TAG_RES)) {
							resUrl = parser.getText();
						}
						break ;
					case XmlPullParser.END_TAG:
						name = parser.getName() ;
						// Closed patches are appended to the panel's list in reply order, while a
						// closed apk becomes the panel's single APK entry.
						if(name.equals(XML_TAG_RESPATCH) || name.equals(XML_TAG_SOPATCH)) {
							if(tmpInfo != null) {
								mUpdatePanel.AddResInfo(tmpInfo) ;
								tmpInfo = null ;
							}
						}
						else if(name.equals(XML_TAG_APK)) {
							mUpdatePanel.SetApkInfo(tmpInfo);
							tmpInfo = null ;
						}
						break ;
					}
					eventType = parser.next() ;
				}

				// Code 0 finishes at once; 1 and 2 start downloads, first asking the user when
				// checkShowTips says so; 4 passes the APK url to downloadNewApp; 3, 5 and 6 show
				// an exit dialog; any other code does nothing further.
				switch (responseCode)
				{
				case PL_VERCHECK_NEWEST:
					{
						onCheckFinished();
					}
					break;
				case PL_VERCHECK_UPDATE_APK:
					{
						// An APK update whose reply has no apk element cannot continue, so the
						// user gets an exit dialog.
						if (mUpdatePanel.GetApkInfo() == null)
						{
							OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
																			 mActivity.getResources().getString(R.string.apk_error), true);
							return ;
						}

						mUpdatePanel.SetCurAction(UpdatePanel.CUR_ACTION_APK);

						if (mUpdatePanel.checkShowTips())
							mUpdatePanel.showConfirmDownload();
						else
							mUpdatePanel.downloadApk(mUpdatePanel.GetApkInfo());
					}
					break;
				case PL_VERCHECK_UPDATE_RESPACKS:
					{
						mUpdatePanel.SetCurAction(UpdatePanel.CUR_ACTION_RES);
						
						if (mUpdatePanel.checkShowTips())
							mUpdatePanel.showConfirmDownload();
						else
							mUpdatePanel.downloadNextRes();
					}
					break;
				case PL_VERCHECK_PARAM_ERROR:
					{
						OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
																		 mActivity.getResources().getString(R.string.param_error), true);
					}
					break;
				case PL_VERCHECK_UPDATE_APK_SYS:
					{
						if (mUpdatePanel.GetApkInfo() == null)
						{
							OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
																			 mActivity.getResources().getString(R.string.apk_error), true);
							return ;
						}
						mUpdatePanel.SetCurAction(UpdatePanel.CUR_ACTION_APK_SYS);
						
						if (mUpdatePanel.checkShowTips())
							mUpdatePanel.showConfirmDownload();
						else
							OrochiActivity.downloadNewApp(mActivity, mUpdatePanel.GetApkInfo().url);
					}
					break;
				case PL_VERCHECK_SIGN_ERROR:
					{
						OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
																		 mActivity.getResources().getString(R.string.sign_error), true);
					}
					break;
					case PL_VERCHECK_NOTFOUND:
					{
						OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
																		 mActivity.getResources().getString(R.string.channel_error), true);
					}
					break;
				}
			}
			catch(XmlPullParserException e) {
				// A malformed reply is reported to the user as a network problem with an exit
				// dialog; an IOException is only logged.
				e.printStackTrace() ;
				OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
												 mActivity.getResources().getString(R.string.net_tips), true);
			} catch(IOException e) {
				e.printStackTrace() ;
			}
		}
	}

	private void finishUpdate() {
		// The resource flag is saved before the library copy, so it is kept even if the copy
		// fails; the library flag and the finish callback follow only a successful copy.
		if(resVer != null) {
			saveFlag(RES_NAME, resVer) ;
		}
		boolean flag = copySo2System(mUpdatePanel.getLibPath()) ;
		if(flag) {
			if(soVer != null) {
				saveFlag(SO_NAME, soVer) ;
			}
			onCheckFinished();
		}
		else {
			OrochiActivity.showConfirmAndExitTips(mActivity, mActivity.getResources().getString(R.string.tips), 
					mActivity.getResources().getString(R.string.lib_error), true);
		}
	}

	/**
	 * Recursively copies each file under folder with OrochiTools.copyLibraryFromFile and stops at
	 * the first failure; a folder that does not exist returns true, so finishUpdate goes on when
	 * no library was downloaded.
	 */
	private boolean copySo2System(String folder) {
		boolean flag = true ;
		String oldPath = "" ;
		String fileName = "" ;
		File file = new File(folder) ;
		if(file.exists() && file.isDirectory()) {
			String[] filelist = file.list() ;
			for(int i = 0; i < filelist.length; i++) {
				File tmpFile = null ;
				oldPath = file.getPath() + "/" + filelist[i] ;
				tmpFile = new File(oldPath) ;
				fileName = filelist[i] ;
				if(!tmpFile.isDirectory()) {
					flag = OrochiTools.copyLibraryFromFile(mActivity, oldPath, fileName) ;
				}
				else if(tmpFile.isDirectory()) {
					flag = copySo2System(file.getPath() + "/" + filelist[i]) ;
				}
				if(!flag) {
					return false ;
				}
			}
			// Reached only when every entry copied; File.delete removes a directory only if it is
			// empty.
			file.delete() ;
		}
		return flag ;
	}

	/**
	 * Writes update url, fe ip and port, and the optional miniresdir and push urls; readUpdateUrl
	 * later reads back only update and push.
	 */
	private void saveConfigXml(String file) {
		XmlSerializer serializer = Xml.newSerializer() ;
		StringWriter writer = new StringWriter() ;
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true) ;
			serializer.startTag(null, "config");
			
			serializer.startTag(null, "update");
			serializer.attribute(null, "url", updateUrl);
			serializer.endTag(null, "update");

			serializer.startTag(null, "fe");
			serializer.attribute(null, "ip", feIP);
			serializer.attribute(null, "port", fePort);
			serializer.endTag(null, "fe");

			if(resUrl != null) {
				serializer.startTag(null, "miniresdir");
				serializer.attribute(null, "url", resUrl);
				serializer.endTag(null, "miniresdir");
			}
			if(pushUrl != null) {
				serializer.startTag(null, "push");
				serializer.attribute(null, "url", pushUrl);
				serializer.endTag(null, "push");
			}

			serializer.endTag(null, "config");
			serializer.endDocument();

			// The document is fully serialized before the file is opened, so a serializer error
			// leaves the old file untouched.
			FileOutputStream fos = new FileOutputStream(new File(file)) ;
			try {
				fos.write(writer.toString().getBytes("UTF-8")) ;
			} finally {
				fos.close() ;
			}
		} catch(Exception e) {
			e.printStackTrace() ;
		}
	}

	/**
	 * Returns the file's whole text as UTF-8, or null. Read errors are swallowed, and when
	 * isResource is set a missing or empty file falls back to the asset Resource/name.
	 */
	private String getFlagFileContent(String name, boolean isResource) {
		String path = mUpdatePanel.getResPath() + name;
		File file = new File(path) ;
		String result = null ;
		if(file.exists()) {
			FileInputStream fis ;
			try {
				fis = new FileInputStream(file) ;
				// The buffer is sized from the file length, and readFully fills it exactly.
				byte[] buffer = new byte[(int)file.length()] ;
				try {
					new DataInputStream(fis).readFully(buffer) ;
				} finally {
					fis.close() ;
				}
				result = new String(buffer, "UTF-8");
			} catch(FileNotFoundException e) {
			} catch(IOException e) {
			}
		}
		if(isResource && (result == null || result.isEmpty())) {
			byte[] buffer = OrochiTools.getFromAssets(mActivity, "Resource/" + name);
			if(buffer != null) {
				try {
					result = new String(buffer, "UTF-8") ;
				} catch(UnsupportedEncodingException e) {
				}
			}
		}
		return result ;
	}

	/**
	 * Overwrites the flag file with the given text; failures are only logged.
	 */
	private void saveFlag(String name, String ver) {
		String path = mUpdatePanel.getResPath() + name;
		File file = new File(path) ;
		try {
			FileOutputStream fos = new FileOutputStream(file) ;
			try {
				fos.write(ver.getBytes("UTF-8")) ;
			} finally {
				fos.close() ;
			}
		} catch(Exception e) {
			e.printStackTrace() ;
		}
	}

	@Override
	public void OnDownloadedOnePak(ResInfo info)
	{
		// Once a big package finishes, its flag becomes 2, and the next check sends bigpkg=2.
		if (info != null && info.isBigPkg)
			saveFlag(BIG_PKG_NAME, BIG_PKG_STATUS_DONE);
	}

	@Override
	public void OnDownloadFinished()
	{
		// Called by the panel when downloads are done, to save the flags and install the
		// libraries.
		finishUpdate();
	}

	@Override
	public void OnDownloadXML(String xml)
	{
		// The panel delivers the fetched reply here for parsing.
		parseXml(xml);
	}
}

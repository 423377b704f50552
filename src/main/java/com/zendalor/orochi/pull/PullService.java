/*
 * Runs a periodic background pull: each start reads a start mode from the intent's flags, decides
 * whether a pull is due, and either schedules the next wake-up alarm through AlarmManager or
 * starts a worker thread that fetches an XML reply over HTTP. Settings flow from config.xml and
 * config_push.xml into the shared fields pushUrl, interval and lastTime. Each file is read from
 * external storage, with the app's assets as fallback. The server reply can change interval and
 * pushUrl, and saveConfig writes them back with the new lastTime. A reply carrying non-empty title
 * and tips is shown as a notification that opens LogoActivity. The isConnecting flag keeps a
 * second start from overlapping a running pull, and the service stops itself either at the end of
 * onStart or, when a pull was started, at the end of the worker thread.
 */
package com.zendalor.orochi.pull;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Xml;

import com.zendalor.orochi.app.LogoActivity;
import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.OrochiTools;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.lib.SPPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 拉取服务
 * 
 */
public class PullService extends Service implements
		Thread.UncaughtExceptionHandler {
	/** 推送地址 */
	private String pushUrl = DEFAULT_PUSH_URL;

	/** 推送间隔(毫秒) */
	private long interval = DEFAULT_INTERVAL;
	/** 最后一次拉取时间 */
	private long lastTime = 0;
	/** 服务是否在运行 */
	private boolean isRunning = false;
	/** 是否正在连接 */
	private boolean isConnecting = false;

	/** 外部存储卡路径 */
	private String mExternalStoragePath = null;

	/** 配置文件夹路径 */
	private String resFolder = null;

	/** 推送服务的启动Intent */
	private Intent passIntent = null;

	/** The handler in place before this class, which reports the crash and ends the process */
	private static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	/** 默认的拉取时间间隔(毫秒) */
	private static final long DEFAULT_INTERVAL = 24l * 60l * 60l * 1000l;
	/** 默认检查时间间隔 */
	private static final long CIRCLE_CHECK_TIME = 60l * 60l * 1000l;
	/** 默认的推送地址 */
	public static final String DEFAULT_PUSH_URL = "http://push.example:30000/push?";

	/** 配置文件名 */
	private static final String PUSH_CONFIG_NAME = "config_push.xml";
	/**
	 * File under the resource folder holding the role id sent with each pull; it is read only from
	 * external storage, with no asset fallback.
	 */
	private static final String ROLE_ID_NAME = "roleID";

	/**
	 * Size in bytes of the chunk buffer used when reading the HTTP reply body (5 * 1024 = 5120).
	 */
	public static final int BUFFER = 5 * 1024;
	/** 连接超时时间 */
	public static final int CONN_TIME_OUT = 10 * 1000;
	/**
	 * Both timeouts grow with the retry count in startDownload: (connTimes + 1) * 10 s gives 10 s,
	 * 20 s and 30 s for the three attempts.
	 */
	public static final int SOCKET_TIME_OUT = 10 * 1000;
	/**
	 * Extra attempts after a failed first request, so a pull makes at most three requests to the
	 * same URL, not counting redirects.
	 */
	public static final int RECONN_TIMES = 2;

	/** 启动方式 */
	public static final int FLAG_BOOT = 1;
	/**
	 * Alarm starts and network-restored starts take the same path in onStart.
	 */
	public static final int FLAG_ALARM = 2;
	public static final int FLAG_NETWORK = 3;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is driven only by start requests.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installs this service as the process-wide handler for uncaught exceptions;
		// uncaughtException passes each one on to the handler captured in defaultHandler when the
		// class was loaded.
		Thread.setDefaultUncaughtExceptionHandler(this);
		System.out.println("PullService onCreate");
		isRunning = true;
		mExternalStoragePath = OrochiActivity.getExternalStorageDirectory(getApplication());
		// Every settings and role-id file is looked up under this folder, so it must be set before
		// onStart reads any of them.
		resFolder = mExternalStoragePath + "Resource/";
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// 启动检查
			if (!isConnecting && intent != null) {
				System.out.println("PullService onStart");
				boolean check_ok = true;
				// Kept so the worker thread can stop this same service once its pull finishes.
				passIntent = intent;
				// The intent's flags carry the start mode, matched against FLAG_BOOT, FLAG_ALARM
				// and FLAG_NETWORK; any other value matches no case and the service stops at once.
				int flag = intent.getFlags();

				// 判断启动方式
				switch (flag) {
				case FLAG_BOOT: { // 启动
					System.out.println("boot");
					// After boot only an hourly check alarm is set; the actual time check waits
					// for that alarm.
					startAlarm(this, CIRCLE_CHECK_TIME);
					break;
				}
				case FLAG_ALARM: // 执行
				case FLAG_NETWORK: // 网络恢复
				{

					System.out.println("alarm or net");
					// 检查是否到时间
					long passTime = SystemClock.elapsedRealtime();
					// Without external storage the settings cannot be kept, so the check is
					// retried in an hour.
					if (OrochiActivity.isExternalStorageExist(getApplication())) {
						// Together the two tests mean an uptime of at most 50 minutes. Example: at
						// 20 minutes uptime passTime is 1,200,000 ms, 2,400,000 ms short of an
						// hour, so the alarm fires 40 minutes later; at 55 minutes the gap is only
						// 5 minutes and the check goes ahead.
						if (passTime <= CIRCLE_CHECK_TIME
								&& Math.abs(passTime - CIRCLE_CHECK_TIME) >= 10 * 60 * 1000L) {
							// 开机不足一小时且距一小时还有10分钟以上，等到开机满一小时再检查
							startAlarm(this, CIRCLE_CHECK_TIME - passTime);
							break;
						}

						// 读取配置，创建配置文件夹
						File resDirs = new File(resFolder);
						// The folder must exist before saveConfig can create config_push.xml in
						// it.
						resDirs.mkdirs();

						// Order matters: config.xml sets pushUrl first, then readConfig lets the
						// url in config_push.xml override it, along with interval and lastTime.
						readPushUrl();

						readConfig();
						// An interval of zero or less, from the saved settings or from a server
						// reply, turns pulling off: no alarm is set here and the service stops.
						if (interval > 0) { // 拉取的情况下开启
							if (checkTime()) {
								System.out.println("time ok");
								// 可以连接了，检查网络
								if (isNetworkAvailable(this)) {
									// Clearing check_ok hands the stopService call over to the
									// worker thread.
									check_ok = false;
									pullData();
								} else {
									System.out.println("network error");
									startAlarm(this, CIRCLE_CHECK_TIME);
								}
							} else {
								// Waits out the rest of the interval; since checkTime failed, |now
								// − lastTime| ≤ interval, so the delay is never negative. Example:
								// interval 24 h and the last pull 2 h ago gives an alarm in 22 h.
								System.out.println("time interval");
								// 还没到时间，继续等
								startAlarm(this, interval
										- Math.abs(System.currentTimeMillis() - lastTime));
							}
						} else {
							System.out.println("close");
						}
						break;
					}

					// Reached only when external storage is missing.
					startAlarm(this, CIRCLE_CHECK_TIME);
					break;
				}
				}

				// 关闭自己
				if (check_ok) {
					stopService(passIntent);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker thread polls this flag: once false it makes no new request, stops reading the
		// reply and drops what it has read.
		isRunning = false;
		System.out.println("PullService onDestroy");
	}

	private boolean checkTime() {
		// The abs makes a lastTime in the future, such as after the clock was set back, count by
		// its distance too: true only when more than interval ms lie between now and lastTime in
		// either direction.
		return Math.abs(System.currentTimeMillis() - lastTime) > interval;
	}

	// 解析推送地址
	private void readPushUrl() {

		// Looks first in the resource folder, then in the app's assets under Resource/.
		String confData = getFlagFileContent("config.xml", true);
		String tmpURL = null;
		if (confData != null) {
			InputStream streamIn = null;
			try {
				streamIn = new ByteArrayInputStream(confData.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (streamIn != null) {
				XmlPullParser xmlParser;
				try {

					xmlParser = Xml.newPullParser();
					xmlParser.setInput(streamIn, "UTF-8");
					// 获得当前节点的类型
					int eventType = xmlParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG: {
							// 获得当前节点的名称
							String name = xmlParser.getName();
							// Only the url attribute of a push element is taken; the loop keeps
							// going, so with several push elements the last one wins.
							if (name.equals("push")) {
								tmpURL = xmlParser.getAttributeValue(null, "url");
								break;
							}
						}
						}
						// 获得下一个节点的类型
						eventType = xmlParser.next();
					}

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (java.lang.Exception e) {
					e.printStackTrace();
				}

			}
		}

		// The url is kept only if longer than ten characters; otherwise pushUrl keeps its default
		// or earlier value.
		if (tmpURL != null && tmpURL != "" && tmpURL.length() > 10) {
			pushUrl = tmpURL;
		}
	}

	// 解析配置文件
	private void readConfig() {
		// 读取上次启动的时间
		String confData = getFlagFileContent(PUSH_CONFIG_NAME, true);
		// config_push.xml holds the single push element written by saveConfig.
		if (confData != null) {
			InputStream streamIn = null;
			try {
				streamIn = new ByteArrayInputStream(confData.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (streamIn != null) {
				XmlPullParser xmlParser;
				try {
					xmlParser = Xml.newPullParser();
					xmlParser.setInput(streamIn, "UTF-8");
					// 获得当前节点的类型
					int eventType = xmlParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG: {
							// 获得当前节点的名称
							String name = xmlParser.getName();
							if (name.equals("push")) {
								String tmpURL = xmlParser.getAttributeValue(
										null, "url");
								String tmpInterval = xmlParser.getAttributeValue(
										null, "interval");
								String tmpLastTime = xmlParser
										.getAttributeValue(null, "lastTime");

								if (tmpURL != null && tmpURL.length() > 10) {
									pushUrl = tmpURL;
								}

								// A missing or empty interval attribute leaves the current value;
								// an unparsable one falls back to 24 hours.
								if (tmpInterval != null && !tmpInterval.equals("")) {
									try {
										interval = Long.parseLong(tmpInterval);
									} catch (java.lang.Exception e) {
										// 使用默认间隔
										interval = DEFAULT_INTERVAL;
									}
								}

								if (tmpLastTime == null || tmpLastTime.equals("")) {

								} else {
									try {
										lastTime = Long.parseLong(tmpLastTime);
									} catch (java.lang.Exception e) {
										// An unparsable lastTime is treated as a pull made just
										// now, which delays the next pull by a full interval.
										lastTime = System.currentTimeMillis();
									}
								}

							}

						}
						}
						// 获得下一个节点的类型
						eventType = xmlParser.next();
					}

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (java.lang.Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			// With no saved settings anywhere, the first run counts as a pull at this moment, so
			// the first real pull comes one default interval (24 hours) later.
			interval = DEFAULT_INTERVAL;
			lastTime = System.currentTimeMillis();
			saveConfig();
		}

		System.out.println("read config");
		System.out.println("interval:" + interval);
		System.out.println("lastTime:" + lastTime);
	}

	private void saveConfig() {
		System.out.println("save config");
		// Always written to external storage, so afterwards getFlagFileContent finds this copy
		// before the asset one.
		String strFile = resFolder + PUSH_CONFIG_NAME;
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			// 设置XML文档的开始
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(null, "config");
			xmlSerializer.startTag(null, "push");
			xmlSerializer.attribute(null, "url", pushUrl);
			xmlSerializer.attribute(null, "interval", interval + "");
			xmlSerializer.attribute(null, "lastTime", lastTime + "");

			xmlSerializer.endTag(null, "push");
			xmlSerializer.endTag(null, "config");

			// 设置XML文档的结束
			xmlSerializer.endDocument();

			// The XML is built in memory first, so a serialisation error leaves the existing file
			// untouched; any error is printed and ignored.
			FileOutputStream fileOS = new FileOutputStream(new File(strFile));
			try {
				fileOS.write(writer.toString().getBytes("UTF-8"));
			} finally {
				fileOS.close();
			}
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 判断网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true if any network reported by the system is in the CONNECTED state, whatever
		// its type.
		NetworkInfo[] info = conMgr.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	// 开启线程拉取
	private void pullData() {
		// Set before the thread starts and cleared at its end, so onStart ignores new starts
		// meanwhile.
		isConnecting = true;
		final Thread pullThread = new Thread(new Runnable() {
			// Retry counter shared by run and startDownload; it also scales the timeouts.
			private int connTimes = 0;

			private HttpResponse startDownload(String strUrl) {
				HttpResponse response = null;

				// Once the service has been destroyed no request is made and null is returned.
				if (isRunning && strUrl != null) {
					HttpGet get = new HttpGet(strUrl);
					get.addHeader("User-Agent", "sample client");
					DefaultHttpClient client = new DefaultHttpClient();

					HttpParams httpParams = client.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, (connTimes + 1)
							* CONN_TIME_OUT);
					HttpConnectionParams.setSoTimeout(httpParams, (connTimes + 1) * SOCKET_TIME_OUT);

					try {

						response = client.execute(get);

						int nStatus = response.getStatusLine().getStatusCode();

						// For 301, 302, 303 and 307 with a Location header, the new URL is fetched
						// by calling startDownload again and its response replaces this one;
						// without the header the redirect response itself is returned and, not
						// being 2xx, yields no data.
						if (nStatus == HttpStatus.SC_MOVED_PERMANENTLY
								|| // 网页被永久移走
								nStatus == HttpStatus.SC_MOVED_TEMPORARILY
								|| // 网页被暂时移走
								nStatus == HttpStatus.SC_SEE_OTHER || // 参看其他网页
								nStatus == HttpStatus.SC_TEMPORARY_REDIRECT)
						{
							// 使用新URL获取文件内容
							Header header = response.getFirstHeader("Location");
							if (null != header) {
								strUrl = header.getValue();
								response = startDownload(strUrl);
							}
						}

					} catch (java.lang.Exception e) {
						// Any failure returns null, which run treats as a reason to retry.
						response = null;
						e.printStackTrace();
					}
				}
				return response;
			}

			public void run() {
				int pushSPID = SPPlugin.getMetaInt(PullService.this, "spId");
				if (pushSPID == 0) {
					// Falls back to this id when the metadata gives 0.
					pushSPID = 1001;
				}
				String roleID = getFlagFileContent(ROLE_ID_NAME, false);
				// roleid falls back to 0 when the role-id file is missing or unreadable.
				if (roleID == null) {
					roleID = "0";
				}
				String url = "p=0&pid=" + pushSPID + "&product=txb&roleid=" + roleID;
				// 加密参数，拼接到推送地址后
				url = pushUrl + OrochiTools.encryptUrl(url, "&key=YOUR_KEY");

				String strResult = null;
				InputStream is = null;
				OutputStream os = null;
				try {
					// 开始下载 有中断机制
					HttpResponse response = startDownload(url);
					// 发生异常 重连
					while (response == null && connTimes < PullService.RECONN_TIMES
							&& isRunning) {
						// connTimes runs 0, 1, 2, so this loop adds at most two attempts, each
						// with a longer timeout.
						connTimes++;
						response = startDownload(url);
					}

					// If every attempt failed, or the status is outside 200–206, strResult stays
					// null and parseXML does nothing, yet lastTime is still updated below.
					if (response != null) {
						// 请求成功
						int nStatus = response.getStatusLine().getStatusCode();
						System.out.println("状态码："+nStatus);
						// 2xx正常状态，读取数据
						if (nStatus >= HttpStatus.SC_OK
								&& nStatus <= HttpStatus.SC_PARTIAL_CONTENT) {
							is = response.getEntity().getContent();

							ByteArrayOutputStream out = new ByteArrayOutputStream();
							os = out;
							try {
								byte[] buffer = new byte[BUFFER];
								// Reads until end of stream; if the service is destroyed mid-read
								// the loop ends and the partial body is dropped by the check
								// below.
								while (isRunning) {
									int bufReaded = is.read(buffer);
									if (bufReaded <= 0) {
										break;
									}

									out.write(buffer, 0, bufReaded);
								}
								// 完成了再处理
								if (isRunning) {
									// Decoded with the platform default charset, then encoded
									// again as UTF-8 for the parser.
									strResult = new String(out.toByteArray());
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (java.lang.Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (java.lang.Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (os != null) {
							os.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Runs after every pull, successful or not: lastTime becomes now, so a failed pull
				// is not retried before the next interval, and settings possibly changed by the
				// reply are saved.
				parseXML(strResult);
				lastTime = System.currentTimeMillis();
				saveConfig();
				// Uses interval as updated by parseXML, so a reply with Interval 0 sets no further
				// alarm.
				if (interval > 0) {
					startAlarm(PullService.this, interval);
				}

				isConnecting = false;
				// Stops the service started with the intent kept in onStart, ending this pull
				// cycle.
				stopService(passIntent);
			}
		});

		pullThread.start();
	}

	// 解析XML数据
	private void parseXML(String datas) {

		// Title, tips, Interval and newURL are read from the text that directly follows each
		// element's start tag.
		if (datas != null) {
			String title = null;
			String tips = null;
			// 解析
			InputStream streamIn = null;
			try {
				streamIn = new ByteArrayInputStream(datas.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (streamIn != null) {
				XmlPullParser xmlParser;
				try {

					xmlParser = Xml.newPullParser();
					xmlParser.setInput(streamIn, "UTF-8");
					// 获得当前节点的类型
					int eventType = xmlParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG: {
							// 获得当前节点的名称
							String name = xmlParser.getName();
							// 判断当前的节点标签是否是需要分析的元素，是则执行相关操作
							if (!name.equals("PushResult")) {
								// 移到标签内的文本节点
								eventType = xmlParser.next();
							}
							// For elements other than PushResult the parser was moved one event
							// on, so getText returns the element's text; PushResult matches none
							// of the names below and sets nothing.
							String tmpStr = xmlParser.getText();
							if (name.equals("title")) {
								title = tmpStr;
							} else if (name.equals("tips")) {
								tips = tmpStr;
							} else if (name.equals("Interval")) {
								if (tmpStr != null) {
									tmpStr = tmpStr.trim();
									try {
										// A server Interval that is not a number resets to 24
										// hours; the value is saved and used for the next alarm.
										interval = Long.parseLong(tmpStr);
									} catch (java.lang.Exception e) {
										interval = DEFAULT_INTERVAL;
									}
								}
							} else if (name.equals("newURL")) {
								if (tmpStr != null) {
									tmpStr = tmpStr.trim();
									// As with the config files, a new URL needs more than ten
									// characters to replace pushUrl.
									if (tmpStr.length() > 10) {
										pushUrl = tmpStr;
									}
								}
							}

							break;
						}
						}
						// 获得下一个节点的类型
						eventType = xmlParser.next();
					}

					// 通知
					notification(title, tips);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (java.lang.Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	// 通知
	private void notification(String title, String tips) {
		// Both texts must be non-empty after trimming, otherwise nothing is shown.
		if (title != null && tips != null) {
			title = title.trim();
			tips = tips.trim();
			if (!title.equals("") && !tips.equals("")) {
				// 通知
				System.out.println("notification：" + tips);
				NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.ic_launcher, title,
						System.currentTimeMillis());
				// The notification disappears when tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent it = new Intent(this, LogoActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// R.string.app_name doubles as request code and notification id, so each new
				// notification replaces the previous one and FLAG_UPDATE_CURRENT refreshes the
				// same pending intent.
				PendingIntent contentIntent = PendingIntent.getActivity(
						this, R.string.app_name, it,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, title, tips,
						contentIntent);
				mNotificationMgr.notify(R.string.app_name, notification);
			}
		}
	}

	/**
	 * 获取标志文件内容
	 * 
	 * @param strFileName
	 *            标志文件名
	 * @return
	 */
	private String getFlagFileContent(String strFileName, boolean readAsset) {
		String strContent = null;
		String strFile = resFolder + strFileName;
		File confFile = new File(strFile);
		if (confFile.exists()) {
			// The whole file is read into one buffer sized from its length; a read error leaves
			// strContent null.
			int nLen = (int) confFile.length();
			byte[] buffer = new byte[nLen];
			try {
				FileInputStream fis = new FileInputStream(confFile);
				try {
					new DataInputStream(fis).readFully(buffer);
				} finally {
					fis.close();
				}

				strContent = new String(buffer, "UTF-8");
				// 出错
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}
		}
		if (readAsset) {
			// Falls back to assets only when external storage gave nothing or an empty file.
			if (strContent == null || strContent.equals("")) {
				// 读不到SD卡内的时候，从assets读
				byte[] buffer = OrochiTools.getFromAssets(this, "Resource/" + strFileName);
				if (buffer != null) {
					try {
						strContent = new String(buffer, "UTF-8");
						// 出错
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}

		return strContent;
	}

	// 启动定时器
	private void startAlarm(Context context, long nextTimeMils) {
		// 设置下次启动的时间
		Intent intent = new Intent(context, PullReceiver.class);
		// Same target, action and request code 0 each time, so the PendingIntent is the same and
		// each call replaces the alarm set earlier instead of adding another.
		intent.setAction(PullReceiver.ALARM_ACTION);
		// AlarmManager使用PendingIntent
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Measured from boot time; ELAPSED_REALTIME_WAKEUP wakes the device when due and delivers
		// the PullReceiver broadcast.
		long firstTime = SystemClock.elapsedRealtime() + nextTimeMils;
		// 到时间后发出广播
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
	}

	// 停止定时器
	private void stopAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PullReceiver.class);
		intent.setAction(PullReceiver.ALARM_ACTION);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Prints the trace, then passes the exception on to the earlier handler, if there was one.
		ex.printStackTrace();
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}

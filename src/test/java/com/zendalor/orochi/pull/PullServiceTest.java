/*
 * Drives PullReceiver and PullService under Robolectric against a local UpdateServer and checks
 * what each broadcast leaves behind: the flag on the started service, the single wakeup alarm, the
 * config_push.xml under the Resource folder and any notification. Each test first sets the uptime,
 * the files and the server's answer, then calls broadcast, which delivers the intent, runs the
 * service that was started and waits for it to stop. Alarm, file and notification state are read
 * only after that. setUp writes config.xml with the push address at the server's port, so the
 * service's request reaches it.
 */
package com.zendalor.orochi.pull;

import static com.zendalor.orochi.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.zendalor.orochi.app.LogoActivity;
import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PullReceiver starts PullService, which pulls from the push server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PullServiceTest {
	/**
	 * Milliseconds in an hour, 3,600,000; DAY is 86,400,000, the interval the tests expect the
	 * service to fall back to.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	private final Application app = RuntimeEnvironment.getApplication();
	private UpdateServer server;
	private String resource;

	@Before
	public void setUp() throws Exception {
		// The Resource folder lies under external storage, so the shadow must report it mounted
		// before that path is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes a free loopback port, which is why pushUrl reads it back with getPort.
		server = new UpdateServer(0, new File("target"));
		resource = OrochiActivity.getExternalStorageDirectory(app) + "Resource/";
		// The push address in config.xml is the one a first alarm copies into config_push.xml.
		write("config.xml", "<config><push url=\"" + pushUrl() + "\"/></config>");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void upForTwoHours() {
		// Two hours of uptime gets past the first hour, which anUptimeUnderTheHourWaitsForTheHour
		// shows would otherwise postpone the pull.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
	}

	private String pushUrl() {
		// Ends with "?" because the service appends its query straight after it, as the request
		// checked in aDuePull shows.
		return "http://127.0.0.1:" + server.getPort() + "/push?";
	}

	private void write(String name, String text) throws Exception {
		new File(resource).mkdirs();
		// Creates the folder if needed and overwrites any existing file of that name.
		Files.write(new File(resource + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(resource + name).toPath()), StandardCharsets.UTF_8);
	}

	private void pushes(String body) {
		// The server answers this PushResult only if the query's sign is the MD5 of the query
		// before "&sign=" followed by this key; otherwise it answers responsecode 5.
		server.answer("/push", "&key=YOUR_KEY", "<PushResult>" + body + "</PushResult>");
	}

	/** Broadcasts the action as Android does, starts the service that the receiver asked for, and waits for it to stop. */
	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to PullReceiver, which records its
		// startService call.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		if (start != null) {
			// Robolectric only records the start, so the service is built with the receiver's
			// intent and given one startCommand.
			Robolectric.buildService(PullService.class, start).create().startCommand(0, 1);
			Intent[] stopped = new Intent[1];
			// The service may stop after startCommand returns, so this polls until the stop is
			// recorded; the later assertions then see its finished work.
			waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
			assertEquals(PullService.class.getName(), stopped[0].getComponent().getClassName());
		}
		// Null when the action started no service.
		return start;
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Each run must leave exactly one pending alarm, whatever the earlier state.
		assertEquals(1, alarms.size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The alarm's PendingIntent must lead back to PullReceiver with ALARM_ACTION, so the next
		// pull goes through the same path.
		Intent fires = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(PullReceiver.ALARM_ACTION, fires.getAction());
		assertEquals(PullReceiver.class.getName(), fires.getComponent().getClassName());
		return alarm;
	}

	private void assertAlarmIn(long ms) {
		// Time left until the alarm, allowed a minute either way; after upForTwoHours an alarm set
		// a DAY on gives about 86,400,000.
		long in = alarm().triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue("alarm in " + in, Math.abs(in - ms) < 60000);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void theReceiverStartsTheServiceWithTheFlagOfEachAction() {
		assertEquals(PullService.FLAG_BOOT, broadcast(Intent.ACTION_BOOT_COMPLETED).getFlags());
		assertEquals(PullService.FLAG_ALARM, broadcast(PullReceiver.ALARM_ACTION).getFlags());
		assertEquals(PullService.FLAG_NETWORK, broadcast(PullReceiver.CONNECT_CHANGED).getFlags());
		// Called directly with an action the receiver does not handle; it must start nothing.
		new PullReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootSetsTheAlarmAnHourOn() {
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertAlarmIn(HOUR);
		// Boot only schedules: nothing is requested from the server.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aFirstAlarmWritesTheConfigAndWaitsForTheInterval() throws Exception {
		upForTwoHours();
		long before = System.currentTimeMillis();
		broadcast(PullReceiver.ALARM_ACTION);
		// With no config_push.xml yet, the service writes it from config.xml's address with the
		// DAY interval and the current time, and does not pull.
		String config = read("config_push.xml");
		assertTrue(config, config.contains("url=\"" + pushUrl() + "\" interval=\"" + DAY + "\" lastTime=\""));
		// Pulls out the digits of lastTime; (?s) lets .* run across line breaks.
		long lastTime = Long.parseLong(config.replaceAll("(?s).*lastTime=\"(\\d+)\".*", "$1"));
		// lastTime is wall-clock milliseconds, between the times before and after the broadcast.
		assertTrue(lastTime >= before && lastTime <= System.currentTimeMillis());
		assertAlarmIn(DAY);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aDuePullNotifiesAndTakesTheNewIntervalAndAddress() throws Exception {
		upForTwoHours();
		// Last pull two days ago with a one-day interval, so a pull is due.
		write("config_push.xml", "<config><push interval=\"" + DAY + "\" lastTime=\"" + (System.currentTimeMillis() - 2 * DAY) + "\"/></config>");
		// The content of roleID must show up as roleid=77 in the query.
		write("roleID", "77");
		// The answer's Interval is 7,200,000 ms (two hours) and its newURL a new address; both
		// must be saved.
		pushes("<title>Event</title><tips>Double gold today</tips><Interval>7200000</Interval><newURL>http://127.0.0.1:1/next?</newURL>");
		long before = System.currentTimeMillis();

		broadcast(PullReceiver.CONNECT_CHANGED);

		// The sign varies with the query, so its value is cut off before comparing the rest.
		assertEquals("/push?p=0&pid=1042&product=txb&roleid=77&sign=", server.requests.get(0).replaceAll("sign=.*", "sign="));
		Notification notification = notifications().get(0);
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Double gold today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LogoActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		String config = read("config_push.xml");
		assertTrue(config, config.contains("url=\"http://127.0.0.1:1/next?\" interval=\"7200000\""));
		assertTrue(config, Long.parseLong(config.replaceAll("(?s).*lastTime=\"(\\d+)\".*", "$1")) >= before);
		// The next alarm follows the new two-hour interval, not the old DAY.
		assertAlarmIn(2 * HOUR);
	}

	@Test
	public void aPullWithoutRoleIdOrABadIntervalSendsRoleZeroAndTakesTheDefault() throws Exception {
		upForTwoHours();
		// A lastTime of 0 makes any interval due.
		write("config_push.xml", "<config><push interval=\"" + 2 * DAY + "\" lastTime=\"0\"/></config>");
		pushes("<title>Event</title><tips></tips><Interval>often</Interval>");

		broadcast(PullReceiver.ALARM_ACTION);

		assertTrue(server.requests.get(0), server.requests.get(0).contains("&roleid=0&"));
		// With empty tips no notification is posted.
		assertTrue(notifications().isEmpty());
		// "often" is not a number, so the saved interval of 2 * DAY gives way to the DAY default.
		assertTrue(read("config_push.xml").contains("interval=\"" + DAY + "\""));
		assertAlarmIn(DAY);
	}

	@Test
	public void anUnreachableServerStillSavesTheTimeAndSetsTheNextAlarm() throws Exception {
		upForTwoHours();
		write("config_push.xml", "<config><push interval=\"" + DAY + "\" lastTime=\"0\"/></config>");
		// With the port closed the request fails.
		server.stop();

		broadcast(PullReceiver.ALARM_ACTION);

		assertTrue(notifications().isEmpty());
		// lastTime still moves on from 0, so the failure waits a full interval rather than
		// retrying sooner.
		assertTrue(Long.parseLong(read("config_push.xml").replaceAll("(?s).*lastTime=\"(\\d+)\".*", "$1")) > 0);
		assertAlarmIn(DAY);
	}

	@Test
	public void noNetworkWaitsAnHour() throws Exception {
		upForTwoHours();
		write("config_push.xml", "<config><push interval=\"" + DAY + "\" lastTime=\"0\"/></config>");
		// Marks each network the ConnectivityManager lists as disconnected.
		for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

		broadcast(PullReceiver.ALARM_ACTION);

		// Without a network nothing is requested, and the retry comes an hour on rather than a
		// DAY.
		assertAlarmIn(HOUR);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void anUncaughtExceptionStillReachesTheHandlerThatWasThereBefore() throws Exception {
		List<Throwable> reported = new ArrayList<>();
		// Swaps PullService's static defaultHandler for a recorder and puts the old value back in
		// finally, so later tests see it unchanged.
		Object before = ReflectionHelpers.getStaticField(PullService.class, "defaultHandler");
		ReflectionHelpers.setStaticField(PullService.class, "defaultHandler", (Thread.UncaughtExceptionHandler) (thread, ex) -> reported.add(ex));
		try {
			// After the service is created, an uncaught exception on any thread must be passed on
			// to defaultHandler.
			Robolectric.buildService(PullService.class).create();
			RuntimeException crash = new RuntimeException("crash");
			Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			// join makes sure the handler has run before the list is checked.
			thread.join();
			assertEquals(Arrays.asList(crash), reported);
		} finally {
			ReflectionHelpers.setStaticField(PullService.class, "defaultHandler", before);
		}
	}

	@Test
	public void anUptimeUnderTheHourWaitsForTheHour() throws Exception {
		write("config_push.xml", "<config><push interval=\"" + DAY + "\" lastTime=\"0\"/></config>");
		ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
		// Only half an hour of uptime, so the alarm should come at the end of the first hour,
		// about 3,600,000 − 1,800,000 = 1,800,000 ms on.
		long toTheHour = HOUR - SystemClock.elapsedRealtime();

		broadcast(PullReceiver.ALARM_ACTION);

		assertAlarmIn(toTheHour);
		assertTrue(server.requests.isEmpty());
	}
}

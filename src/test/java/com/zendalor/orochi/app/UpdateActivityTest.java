/*
 * Tests the version check and patch update by running UpdateActivity against a local UpdateServer
 * on a free port. setUp stores the current versionCode so the launch is not a first run, then
 * writes a config.xml that points the update and push URLs at the server. Each test sets the
 * signed /vc reply with answer, then starts the activity and waits for a dialog or the next
 * started intent. The server records each request path in order; entry 0 is always the version
 * check, so downloads are read from index 1 on.
 */
package com.zendalor.orochi.app;

import static com.zendalor.orochi.Harness.next;
import static com.zendalor.orochi.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.R;
import com.zendalor.orochi.stubs.UpdateServer;
import com.zendalor.orochi.update.UpdatePanel;
import com.zendalor.orochi.update.VersionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The version check and patch update, run through UpdateActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	@Rule
	public TemporaryFolder downloads = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private UpdateServer server;
	private String external;
	private ActivityController<UpdateActivity> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The static retry counter would carry over between tests, so it restarts at zero here.
		UpdatePanel.reconnTimes = 0;
		// not a first run, so Resource/ keeps the config that points at the stand-in
		app.getSharedPreferences(VersionChecker.STR_SETTING, 0).edit()
				.putFloat(VersionChecker.STR_VERSION, OrochiActivity.getAppVersionNumber(app)).commit();
		// Port 0 lets the server choose a free port, read back with getPort.
		server = new UpdateServer(0, downloads.getRoot());
		external = OrochiActivity.getExternalStorageDirectory(app);
		// Written after the server starts so that the real port goes into the URLs.
		writeConfig(server.getPort());
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause();
		server.stop();
	}

	private void writeConfig(int port) throws Exception {
		// The update and push URLs both point at the server, and each ends in "?".
		write(new File(external + "Resource/config.xml"), ("<config><update url=\"http://127.0.0.1:" + port
				+ "/vc?\"/><push url=\"http://127.0.0.1:" + port + "/push?\"/></config>").getBytes(StandardCharsets.UTF_8));
	}

	private static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private void answer(String body) {
		// Every reply is wrapped in VerCheckResult and signed with the app's key, so each test
		// supplies only the body.
		server.answer("/vc", VersionChecker.ENCRYPT_KEY, "<VerCheckResult>" + body + "</VerCheckResult>");
	}

	private UpdateActivity startUpdate() {
		controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		return controller.get();
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getPort() + "/" + name;
	}

	/** A zip of name/content pairs in the download folder; returns its size. */
	private long zip(String zipName, String... entries) throws Exception {
		// Arguments come in name-then-content pairs, so their count must be even.
		File file = new File(downloads.getRoot(), zipName);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The zip's length, used as the patch's filesize.
		return file.length();
	}

	private static String patch(String tag, String verTag, int ver, String name, long size, String url, boolean big) {
		// Builds one patch element, e.g. patch and resver for a resource zip, or sopatch and sover
		// for a library zip; md5 is always 0.
		return "<" + tag + "><" + verTag + ">" + ver + "</" + verTag + "><name>" + name + "</name><filesize>" + size
				+ "</filesize><md5>0</md5><downurl>" + url + "</downurl><isBigPkg>" + big + "</isBigPkg></" + tag + ">";
	}

	private AlertDialog awaitDialog() {
		// Dialogs come from work off the test thread, so this polls until one has appeared.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The messages of every dialog shown so far, once the one with this message has shown. */
	private static List<String> awaitMessage(String message) {
		List<String> messages = new ArrayList<>();
		waitFor(() -> {
			// The list is rebuilt on each poll, so it holds every dialog shown up to the moment
			// the wanted message appears.
			messages.clear();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				messages.add(message((AlertDialog) dialog));
			return messages.contains(message);
		});
		return messages;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs whatever the click posted to the main thread before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return app.getString(id);
	}

	@Test
	public void newestWritesTheConfigClearsTheDownloadsAndStartsTheGame() throws Exception {
		write(new File(external + "update/old.zip"), new byte[] {1});
		write(new File(external + "libs/old.so"), new byte[] {1});
		// Code 0 with an fe address and a miniresdir means no update is needed.
		answer("<responsecode>0</responsecode><fe><ip>127.0.0.1</ip><port>7001</port></fe>"
				+ "<miniresdir>http://127.0.0.1/res</miniresdir>");

		Intent game = next(startUpdate());

		assertEquals(OrochiSamplesActivity.class.getName(), game.getComponent().getClassName());
		String config = read(external + "Resource/config.xml");
		// The reply's fe and miniresdir, and the existing update and push URLs, are written back
		// as attribute elements.
		assertTrue(config, config.contains("<fe ip=\"127.0.0.1\" port=\"7001\" />"));
		assertTrue(config, config.contains("<update url=\"http://127.0.0.1:" + server.getPort() + "/vc?\" />"));
		assertTrue(config, config.contains("<push url=\"http://127.0.0.1:" + server.getPort() + "/push?\" />"));
		assertTrue(config, config.contains("<miniresdir url=\"http://127.0.0.1/res\" />"));
		// Leftover update/ and libs/ folders on external storage are removed.
		assertFalse(new File(external + "update").exists());
		assertFalse(new File(external + "libs").exists());
	}

	@Test
	public void patchesAreConfirmedDownloadedUnpackedAndInstalled() throws Exception {
		long resSize = zip("res3.zip", "ui/title.txt", "title v3");
		long soSize = zip("so2.zip", "liborochi.so", "engine v2");
		// Level 2 shows the tips text as a confirm dialog before anything downloads.
		answer("<responsecode>2</responsecode><userconfirmlevel>2</userconfirmlevel><tips>New patch</tips>"
				+ patch("patch", "resver", 3, "res3.zip", resSize, url("res3.zip"), true)
				+ patch("sopatch", "sover", 2, "so2.zip", soSize, url("so2.zip"), false));
		UpdateActivity activity = startUpdate();
		TextView tips = activity.findViewById(R.id.tipsView);
		ProgressBar progress = activity.findViewById(R.id.updateProgressBar);

		AlertDialog confirm = awaitDialog();
		assertEquals("New patch", message(confirm));
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		Intent game = next(activity);

		assertEquals(OrochiSamplesActivity.class.getName(), game.getComponent().getClassName());
		// The resource zip unpacks into Resource/; the library zip goes to the private library
		// folder instead.
		assertEquals("title v3", read(external + "Resource/ui/title.txt"));
		// The applied versions are written as plain text files under Resource/.
		assertEquals("3", read(external + "Resource/version"));
		assertEquals("2", read(external + "Resource/soversion"));
		assertEquals("2", read(external + "Resource/big_pkg"));
		assertEquals("engine v2", read(app.getDir("libs", Context.MODE_PRIVATE) + "/liborochi.so"));
		// The tips view keeps its last status, unpacking plus the last zip's name, with the bar
		// full at 100.
		assertEquals(text(R.string.unpacking) + "so2.zip", tips.getText().toString());
		assertEquals(100, progress.getProgress());
		// After the version check, the resource patch downloads before the library patch.
		assertEquals(Arrays.asList("/res3.zip", "/so2.zip"), server.requests.subList(1, server.requests.size()));
	}

	@Test
	public void confirmLevelDecidesTheDialogAndCancelEndsTheActivity() throws Exception {
		answer("<responsecode>2</responsecode><userconfirmlevel>2</userconfirmlevel><tips>New patch</tips>"
				+ patch("patch", "resver", 3, "res3.zip", zip("res3.zip", "a.txt", "a"), url("res3.zip"), false));
		UpdateActivity activity = startUpdate();
		// Cancelling finishes the activity after the version check alone.
		click(awaitDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, server.requests.size());
		controller.pause();

		// level 0 asks nothing
		ShadowAlertDialog.reset();
		answer("<responsecode>2</responsecode><userconfirmlevel>0</userconfirmlevel><tips>New patch</tips>"
				+ patch("patch", "resver", 3, "res3.zip", new File(downloads.getRoot(), "res3.zip").length(), url("res3.zip"), false));
		next(startUpdate());
		// With level 0 the update runs without showing any dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("a", read(external + "Resource/a.txt"));
	}

	@Test
	public void aPartlyDownloadedPatchResumesWithRange() throws Exception {
		long size = zip("res3.zip", "ui/title.txt", "title v3");
		byte[] whole = Files.readAllBytes(new File(downloads.getRoot(), "res3.zip").toPath());
		// A .tmp file under update/ holding the first 40 bytes counts as a partial download.
		write(new File(external + "update/res3.zip.tmp"), Arrays.copyOf(whole, 40));
		answer("<responsecode>2</responsecode>" + patch("patch", "resver", 3, "res3.zip", size, url("res3.zip"), false));

		next(startUpdate());

		// The resumed request asks for bytes=40-, and the joined file unpacks whole.
		assertEquals(Arrays.asList("/res3.zip bytes=40-"), server.requests.subList(1, server.requests.size()));
		assertEquals("title v3", read(external + "Resource/ui/title.txt"));
	}

	@Test
	public void anEntryThatClimbsOutOfItsFolderFailsTheUnpack() throws Exception {
		// The entry ../evil.txt points outside the unpack folder; the unpack must fail rather than
		// write it.
		answer("<responsecode>2</responsecode>"
				+ patch("patch", "resver", 3, "evil.zip", zip("evil.zip", "../evil.txt", "x"), url("evil.zip"), false));
		startUpdate();
		String message = message(awaitDialog());
		// The message is unpack, the zip's path and storage_error, and more text may follow.
		assertTrue(message, message.startsWith(text(R.string.unpack) + external + "update/evil.zip" + text(R.string.storage_error)));
		assertFalse(new File(external + "evil.txt").exists());
	}

	@Test
	public void aNewApkIsDownloadedAndInstalled() throws Exception {
		write(new File(downloads.getRoot(), "game.apk"), "apk".getBytes(StandardCharsets.UTF_8));
		// Code 1 means a new APK: it downloads into update/ and goes to the package installer.
		answer("<responsecode>1</responsecode><apk><appver>2.0</appver><name>game.apk</name><filesize>3</filesize>"
				+ "<downurl>" + url("game.apk") + "</downurl></apk>");

		Intent install = next(startUpdate());

		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + external + "update/game.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk", read(external + "update/game.apk"));
	}

	@Test
	public void aNewApkWithoutItsEntryShowsTheApkError() {
		// Code 1 without an apk element leaves nothing to download.
		answer("<responsecode>1</responsecode>");
		startUpdate();
		assertEquals(text(R.string.apk_error), message(awaitDialog()));
	}

	@Test
	public void aSystemUpdateOpensTheDownloadAddress() {
		// Code 4 only opens the download URL; nothing is fetched.
		answer("<responsecode>4</responsecode><apk><downurl>http://127.0.0.1/new.apk</downurl></apk>");
		Intent view = next(startUpdate());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/new.apk", view.getDataString());
	}

	@Test
	public void errorCodesShowTheirTipsAndConfirmingEndsTheApp() {
		// Each pair is a response code and the tip it shows: 3 param_error, 5 sign_error, 6
		// channel_error.
		int[][] cases = {{3, R.string.param_error}, {5, R.string.sign_error}, {6, R.string.channel_error}};
		for (int[] c : cases) {
			ShadowAlertDialog.reset();
			answer("<responsecode>" + c[0] + "</responsecode>");
			UpdateActivity activity = startUpdate();
			AlertDialog dialog = awaitDialog();
			assertEquals(text(c[1]), message(dialog));
			click(dialog, AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
			// Paused before the next round, since each round starts a new activity.
			controller.pause();
		}
	}

	@Test
	public void aMalformedReplyShowsTheNetworkTip() {
		// An HTML page in place of the XML reply is treated as a network problem.
		server.answer("/vc", VersionChecker.ENCRYPT_KEY, "<html><body>Sign in<br></body></html>");
		startUpdate();
		assertEquals(text(R.string.net_tips), message(awaitDialog()));
	}

	@Test
	public void aWrongSignKeyIsRefusedAsASignError() {
		// Signed with another key, the reply fails the sign check.
		server.answer("/vc", "&key=ANOTHER_KEY", "<VerCheckResult><responsecode>0</responsecode></VerCheckResult>");
		startUpdate();
		assertEquals(text(R.string.sign_error), message(awaitDialog()));
	}

	@Test
	public void noExternalStorageShowsSdNotReady() {
		// Without mounted storage the check stops before making any request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startUpdate();
		assertEquals(text(R.string.sd_not_ready), message(awaitDialog()));
		assertEquals(0, server.requests.size());
	}

	@Test
	public void noNetworkOffersTheNetworkSettings() {
		// Every network is marked disconnected, so the check never reaches the server.
		for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		startUpdate();
		AlertDialog dialog = awaitDialog();
		assertEquals(text(R.string.net_tips), message(dialog));
		// The positive button offers the network settings, the dialog built by netDisConnected.
		assertEquals(text(R.string.set_net), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(0, server.requests.size());
	}

	@Test
	public void aMissingPatchShowsTheHttpError() throws Exception {
		answer("<responsecode>2</responsecode>" + patch("patch", "resver", 3, "gone.zip", 10, url("gone.zip"), false));
		startUpdate();
		// A 404 on the patch shows "Http error：" with the status code, followed by try_again.
		awaitMessage("Http error：404" + text(R.string.try_again));
	}

	@Test
	public void noServerShowsTheHttpErrorAfterTheRetries() throws Exception {
		// The config keeps the old port, but nothing listens there any more, so every attempt
		// fails.
		int port = server.getPort();
		server.stop();
		writeConfig(port);
		startUpdate();
		awaitMessage(text(R.string.http_error));
	}

	@Test
	public void backShowsTheExitDialog() {
		// Code 3 first shows its tip dialog; back then puts the exit dialog on top of it.
		answer("<responsecode>3</responsecode>");
		UpdateActivity activity = startUpdate();
		activity.onBackPressed();
		// The exit dialog is shown at once, so no wait is needed.
		assertEquals(text(R.string.ask_to_exit), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}

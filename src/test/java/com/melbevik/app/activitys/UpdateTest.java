/*
 * Robolectric tests of MainActivity's update flow against a local HTTP server on port 80, which
 * serves files from a temporary folder. Each test writes app/update.xml, and sometimes
 * app/new.apk, then starts the activity and waits for its background threads and main-looper
 * messages. It then checks the update dialog, the downloaded file, the signature check and the
 * install intent. clickYes prepares storage and package signatures so that a click on Yes drives a
 * full download.
 */
package com.melbevik.app.activitys;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melbevik.app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.PortalServer;

/* 版本检查、下载并安装，对着 stubs/ 中的门户替身 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The 13 characters repeated 250 times give 3,250 bytes, which are compared byte for byte
	 * after the download.
	 */
	private static final byte[] APK = "PK-apk-bytes ".repeat(250).getBytes(UTF_8);
	/**
	 * Set as the app's own signature; a downloaded archive must carry the same signature to be
	 * installed.
	 */
	private static final Signature APP_SIGNATURE = new Signature("0a0b0c");
	@Rule
	public TemporaryFolder portal = new TemporaryFolder();
	private HttpServer server;
	private MainActivity activity;

	@Before
	public void startPortal() throws Exception {
		portal.newFolder("app");
		// Port 80 must be free; the server answers /app/x with the file app/x under the folder's
		// root.
		server = PortalServer.start(80, portal.getRoot());
	}

	@After
	public void stopPortal() {
		server.stop(0);
	}

	private void serve(String name, byte[] body) throws Exception {
		Files.write(new File(portal.getRoot(), "app/" + name).toPath(), body);
	}

	private void serveUpdate(String version) throws Exception {
		// Per the tests below, version 2.0 counts as newer and 1.0 as the same; the apkurl names
		// new.apk.
		serve("update.xml", ("<info><version>" + version + "</version><description>修复已知问题</description>"
				+ "<apkurl>http://portal.example/app/new.apk</apkurl></info>").getBytes(UTF_8));
	}

	/* 执行操作，等它启动的后台线程结束，再处理主线程消息 */
	private void runAndWait(Runnable action) throws InterruptedException {
		// A snapshot of the live threads, used to tell which threads the action starts.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with default Thread- names are joined, each for up to ten seconds,
			// so other runtime threads are not waited on.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
		// Runs the results that the background work posted to the main thread, such as showing the
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start() throws InterruptedException {
		// The launch happens inside runAndWait so that the version check started at startup
		// finishes first.
		runAndWait(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void newerVersionShowsUpdateDialog() throws Exception {
		serveUpdate("2.0");
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.updata), text(dialog, R.id.txt_title));
		assertEquals("修复已知问题", text(dialog, R.id.txt_msg));
		assertEquals(activity.getString(R.string.Yes), text(dialog, R.id.btn_pos));
		assertEquals(activity.getString(R.string.No), text(dialog, R.id.btn_neg));
		// The negative button closes the dialog through AlertDialog's wrapped listener.
		dialog.findViewById(R.id.btn_neg).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		serveUpdate("1.0");
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void garbledAnswerOrNoServerShowsNoDialog() throws Exception {
		// Truncated XML yields no dialog, and then a stopped server must not bring up a dialog or
		// finish the activity either.
		serve("update.xml", "<info><version>2.0".getBytes(UTF_8));
		start();
		assertNull(ShadowDialog.getLatestDialog());
		server.stop(0);
		start();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity.isFinishing());
	}

	/* 服务器有新版本：存储已挂载，点击对话框的 Yes，等待下载结束 */
	private File clickYes(Signature downloaded) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serveUpdate("2.0");
		start();
		PackageManager pm = activity.getPackageManager();
		// Gives the installed package the reference signature that the download is compared
		// against.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {APP_SIGNATURE};
		// The download is expected at the external storage root, under the file name new.apk.
		File apk = new File(Environment.getExternalStorageDirectory(), "new.apk");
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {downloaded};
		// The shadow returns these signatures when the activity inspects the archive at that path.
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// Waits for the download thread so the caller can inspect the file and the intents.
		runAndWait(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick());
		return apk;
	}

	@Test
	public void yesDownloadsAndInstallsApkSignedAsThisApp() throws Exception {
		serve("new.apk", APK);
		File apk = clickYes(APP_SIGNATURE);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
		// The flag is stored as the text true, not as a boolean.
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(activity).getString("isFirstIn", null));
	}

	@Test
	public void apkWithOtherSignaturesIsDeleted() throws Exception {
		serve("new.apk", APK);
		// With a mismatched signature, the file is deleted and no install intent is sent.
		assertFalse(clickYes(new Signature("0d0e0f")).exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClosesProgressDialog() throws Exception {
		// No new.apk is served, so the download gets a 404: no file and no intent, and the latest
		// dialog, the progress dialog, is closed.
		assertFalse(clickYes(APP_SIGNATURE).exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

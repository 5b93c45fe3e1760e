/*
 * Exercises ScannerCaptureIB end to end under Robolectric against the IBScan stubs, which take the
 * scanner image and serial from system properties. Each test builds the intent a calling app would
 * send and advances the main looper by simulated time so the stub's one-second capture delay
 * passes. It then inspects views, the result intent, written files, toasts, tones, vibration and
 * started activities. setUp attaches a 40x20 image that is dark on the left and light on the right
 * before every test. tearDown clears both properties so no scanner carries over into the next
 * test.
 */
package com.nortatec.android.mobileidib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;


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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScannerCaptureIBTest
{
	/**
	 * Each test gets a fresh directory, so files written by one test cannot satisfy another test's
	 * exists() checks.
	 */
	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	/**
	 * Output paths for the first and second finger's PNG and WSQ; the activity writes them and the
	 * tests only read them.
	 */
	private File m_oBMP;
	private File m_oWSQ;
	private File m_oBMP2;
	private File m_oWSQ2;

	@Before
	public void setUp() throws Exception
	{
		m_oBMP = new File(m_oFolder.getRoot(), "finger.png");
		m_oWSQ = new File(m_oFolder.getRoot(), "finger.wsq");
		m_oBMP2 = new File(m_oFolder.getRoot(), "finger2.png");
		m_oWSQ2 = new File(m_oFolder.getRoot(), "finger2.wsq");
		// Must run before any activity is built, since the stub counts a scanner only while
		// ibscan.image names a readable file.
		attachScanner(40, 20);
		// Tests expect this serial back as DeviceId and on the device info screen.
		System.setProperty("ibscan.serial", "SN-TEST");
	}

	@After
	public void tearDown()
	{
		// System properties outlive a test, so clearing them keeps later tests from seeing a
		// scanner.
		System.clearProperty("ibscan.image");
		System.clearProperty("ibscan.serial");
	}

	/** Writes a scanner image: dark left half, light right half. */
	private void attachScanner(int iWidth, int iHeight) throws Exception
	{
		// Grey levels 40 and 220 have equal R, G and B, so the stubs' averaging keeps them exact
		// and tests can compare the red channel; for width 40, columns 0 to 19 are dark.
		Bitmap oBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < iWidth; x++)
			for (int y = 0; y < iHeight; y++)
				oBitmap.setPixel(x, y, x < iWidth / 2 ? Color.rgb(40, 40, 40) : Color.rgb(220, 220, 220));
		// A new file on each call, so attaching again swaps in a different image for later
		// captures.
		File oImage = m_oFolder.newFile();
		try (FileOutputStream oOut = new FileOutputStream(oImage))
		{
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		// The stub reads this path again on each capture, so re-attaching changes what the next
		// capture delivers.
		System.setProperty("ibscan.image", oImage.getPath());
	}

	/**
	 * Only the first finger's files are set; two-finger tests add the second pair themselves.
	 */
	private Intent captureIntent(String sFinger, String sAllowedFingers)
	{
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), ScannerCaptureIB.class);
		oIntent.putExtra("Finger", sFinger);
		oIntent.putExtra("AllowedFingers", sAllowedFingers);
		oIntent.putExtra("FPFileNameBMP", m_oBMP.getPath());
		oIntent.putExtra("FPFileNameWSQ", m_oWSQ.getPath());
		return oIntent;
	}

	private static void idle(long lMillis)
	{
		// Runs every main-looper task due within the simulated time, which is how the stub's
		// posted open and delayed image delivery take place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
	}

	/** Opens the screen as a calling app does and waits until the stand-in's image has arrived. */
	private static ScannerCaptureIB captured(Intent oIntent)
	{
		ScannerCaptureIB oActivity = Robolectric.buildActivity(ScannerCaptureIB.class, oIntent).setup().get();
		// 1500 ms covers the posted open plus the stub's 1000 ms delay before the image is
		// delivered.
		idle(1500);
		return oActivity;
	}

	private static void pressOK(ScannerCaptureIB oActivity)
	{
		oActivity.findViewById(R.id.btnOK).performClick();
		// Gives the save and finish work queued by OK time to complete before assertions.
		idle(1000);
	}

	private static String instructions(Activity oActivity)
	{
		return ((TextView) oActivity.findViewById(R.id.txtInstructions)).getText().toString();
	}

	private static Bitmap decode(File oFile)
	{
		return BitmapFactory.decodeFile(oFile.getPath());
	}

	@Test
	public void captureOneFinger_writesPngAndWsqAndReturnsResult() throws Exception
	{
		// Finger 2 is Right Index, which RT,RI offers.
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RT,RI"));
		assertNotNull(((ImageView) oActivity.findViewById(R.id.imgPreview)).getDrawable());
		assertEquals("Click OK to accept", instructions(oActivity));

		pressOK(oActivity);

		assertTrue(oActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oActivity).getResultCode());
		Intent oResult = shadowOf(oActivity).getResultIntent();
		assertEquals("true", oResult.getStringExtra("Captured"));
		assertEquals("2", oResult.getStringExtra("Finger"));
		// The serial compared next comes from the ibscan.serial property set in setUp.
		assertTrue(oResult.getBooleanExtra("NewDeviceId", false));
		assertEquals("SN-TEST", oResult.getStringExtra("DeviceId"));
		Bitmap oImage = decode(m_oBMP);
		// The PNG keeps the 40x20 size of the scanned image.
		assertEquals(40, oImage.getWidth());
		assertEquals(20, oImage.getHeight());
		byte[] oWSQ = Files.readAllBytes(m_oWSQ.toPath());
		// The WSQ stub frames its bytes with FF A0 at the start and FF A1 at the end, with width,
		// height and one grey byte per pixel in between.
		assertEquals(0xFF, oWSQ[0] & 0xFF);
		assertEquals(0xA0, oWSQ[1] & 0xFF);
		assertEquals(0xA1, oWSQ[oWSQ.length - 1] & 0xFF);
	}

	@Test
	public void captureTwoFingers_writesEachHalfToItsOwnFiles()
	{
		// Finger 14 is Left Slap; in two-finger mode the spinner is expected to offer the two
		// slaps instead of RI, as checked below.
		Intent oIntent = captureIntent("14", "RI");
		oIntent.putExtra("TwoFinger", true);
		oIntent.putExtra("FPFileNameBMP2", m_oBMP2.getPath());
		oIntent.putExtra("FPFileNameWSQ2", m_oWSQ2.getPath());
		ScannerCaptureIB oActivity = captured(oIntent);
		Spinner oSpinner = oActivity.findViewById(R.id.spinFinger);
		assertEquals("Left Slap", oSpinner.getItemAtPosition(0));
		assertEquals("Right Slap", oSpinner.getItemAtPosition(1));

		pressOK(oActivity);

		assertEquals("14", shadowOf(oActivity).getResultIntent().getStringExtra("Finger"));
		// The stub splits the 40-wide image at column 20, so the first files get the left half,
		// all grey 40 and 20 wide, and the second files get the right half, grey 220.
		Bitmap oLeft = decode(m_oBMP);
		Bitmap oRight = decode(m_oBMP2);
		assertEquals(20, oLeft.getWidth());
		assertEquals(20, oRight.getWidth());
		assertEquals(40, Color.red(oLeft.getPixel(5, 5)));
		assertEquals(220, Color.red(oRight.getPixel(5, 5)));
		assertTrue(m_oWSQ.exists());
		assertTrue(m_oWSQ2.exists());
	}

	@Test
	public void chooseFinger_listsAllowedNamesPreselectsFingerAndReturnsChoice()
	{
		// Finger 7 is Left Index, second among RT, LI, LM, so it is expected as the selected item.
		ScannerCaptureIB oActivity = captured(captureIntent("7", "RT,LI,LM"));
		Spinner oSpinner = oActivity.findViewById(R.id.spinFinger);
		assertEquals(3, oSpinner.getCount());
		assertEquals("Right Thumb", oSpinner.getItemAtPosition(0));
		assertEquals("Left Index", oSpinner.getSelectedItem());

		// Position 2 is LM, Left Middle, number 8; the short idle lets the selection callback run
		// before OK.
		oSpinner.setSelection(2);
		idle(100);
		pressOK(oActivity);

		assertEquals("8", shadowOf(oActivity).getResultIntent().getStringExtra("Finger"));
	}

	@Test
	public void chooseFinger_fingerNotOfferedLeavesFirstEntry()
	{
		// Finger 5, Right Little, is not among RT,LI, so the spinner stays on its first entry,
		// Right Thumb, number 1.
		ScannerCaptureIB oActivity = captured(captureIntent("5", "RT,LI"));
		pressOK(oActivity);

		assertEquals("1", shadowOf(oActivity).getResultIntent().getStringExtra("Finger"));
	}

	@Test
	public void captureAgain_newImageReplacesTheLast() throws Exception
	{
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));
		// A 30x16 image makes the second capture recognisable by its width.
		attachScanner(30, 16);

		oActivity.findViewById(R.id.btnCapture).performClick();
		idle(100);
		// 100 ms into the new capture the image has not yet arrived, so OK is expected to be
		// disabled.
		assertFalse(oActivity.findViewById(R.id.btnOK).isEnabled());
		// Passes the stub's one-second delay, so the new image has arrived and OK is enabled
		// again.
		idle(1500);
		assertTrue(oActivity.findViewById(R.id.btnOK).isEnabled());
		pressOK(oActivity);

		assertEquals(30, decode(m_oBMP).getWidth());
	}

	@Test
	public void cancel_backWhileCapturingOrUpAfterCapture_writesNoFile()
	{
		// Built without captured() and idled only 100 ms, so back is pressed before the one-second
		// image delivery.
		ScannerCaptureIB oCapturing = Robolectric.buildActivity(ScannerCaptureIB.class, captureIntent("2", "RI")).setup().get();
		idle(100);
		oCapturing.onBackPressed();
		// Idling past the delivery time checks that the cancelled capture never later fills the
		// preview.
		idle(2000);
		assertTrue(oCapturing.isFinishing());
		assertEquals("false", shadowOf(oCapturing).getResultIntent().getStringExtra("Captured"));
		assertNull(((ImageView) oCapturing.findViewById(R.id.imgPreview)).getDrawable());

		ScannerCaptureIB oCaptured = captured(captureIntent("2", "RI"));
		// android.R.id.home is the action bar's up button; leaving this way after a capture must
		// still return Captured false and write neither file.
		shadowOf(oCaptured).clickMenuItem(android.R.id.home);
		idle(1000);
		assertTrue(oCaptured.isFinishing());
		assertEquals("false", shadowOf(oCaptured).getResultIntent().getStringExtra("Captured"));
		assertFalse(m_oBMP.exists());
		assertFalse(m_oWSQ.exists());

		ActivityController<ScannerCaptureIB> oRotated = Robolectric.buildActivity(ScannerCaptureIB.class, captureIntent("2", "RI")).setup();
		idle(100);
		ScannerCaptureIB oOld = oRotated.get();
		// Recreating mid-capture, as a rotation does, must leave a Captured false result on the
		// old instance.
		oRotated.recreate();
		idle(2000);
		assertEquals("false", shadowOf(oOld).getResultIntent().getStringExtra("Captured"));
	}

	@Test
	public void autoNext_savesAndClosesAsSoonAsTheImageArrives()
	{
		// Robolectric gives each test a fresh application, so this switch does not carry into
		// other tests; it is stored before the build so the activity sees it.
		new AppPreferences(RuntimeEnvironment.getApplication()).putFPCaptureAutoNext(true);

		// No pressOK: the screen is expected to save and finish by itself within captured()'s 1500
		// ms.
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));

		assertTrue(oActivity.isFinishing());
		assertEquals("true", shadowOf(oActivity).getResultIntent().getStringExtra("Captured"));
		assertTrue(m_oBMP.exists());
	}

	@Test
	public void beepAndVibrate_soundWhenTheirSettingIsOn()
	{
		Context oContext = RuntimeEnvironment.getApplication();
		captured(captureIntent("2", "RI"));
		// Both switches are at their default off here, so no tone may be played.
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

		AppPreferences oPreferences = new AppPreferences(oContext);
		oPreferences.putFPCaptureBeep(true);
		oPreferences.putFPCaptureVibrate(true);
		// The second screen is built after the switches are stored; the tone list still holds
		// entries from the first screen, so exactly one tone means only this capture beeped.
		captured(captureIntent("2", "RI"));

		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(300, shadowOf((android.os.Vibrator) oContext.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void menuSettings_areStoredAndCheckedOnNextOpening()
	{
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));
		// Each click toggles and stores its switch; beep is left unclicked to show that only
		// clicked items change.
		shadowOf(oActivity).clickMenuItem(R.id.action_fpcaptureautonext);
		shadowOf(oActivity).clickMenuItem(R.id.action_fpcapturevibrate);

		ScannerCaptureIB oNext = Robolectric.buildActivity(ScannerCaptureIB.class, captureIntent("2", "RI")).setup().get();
		// PopupMenu supplies a real Menu, so the activity's own create and prepare methods can be
		// called directly and their checked states read.
		Menu oMenu = new PopupMenu(oNext, oNext.findViewById(R.id.btnOK)).getMenu();
		oNext.onCreateOptionsMenu(oMenu);
		oNext.onPrepareOptionsMenu(oMenu);
		assertTrue(oMenu.findItem(R.id.action_fpcaptureautonext).isChecked());
		assertFalse(oMenu.findItem(R.id.action_fpcapturebeep).isChecked());
		assertTrue(oMenu.findItem(R.id.action_fpcapturevibrate).isChecked());
	}

	@Test
	public void deviceInfo_showsMachinePhoneSimScannerAndSdk()
	{
		Context oContext = RuntimeEnvironment.getApplication();
		TelephonyManager oTelephony = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Shadow values the device info screen is expected to show as the phone serial and SIM.
		shadowOf(oTelephony).setDeviceId("IMEI-1");
		shadowOf(oTelephony).setSimSerialNumber("SIM-1");
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));

		shadowOf(oActivity).clickMenuItem(R.id.action_deviceinfo);
		// Robolectric only records started activities, so the intent is taken from its queue and
		// launched by hand.
		Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(DeviceInfoActivity.class.getName(), oIntent.getComponent().getClassName());
		DeviceInfoActivity oInfo = Robolectric.buildActivity(DeviceInfoActivity.class, oIntent).setup().get();

		assertEquals(android.os.Build.MODEL, text(oInfo, R.id.txtPhoneMachineName));
		assertEquals("IMEI-1", text(oInfo, R.id.txtPhoneSerialNumber));
		assertEquals("SIM-1", text(oInfo, R.id.txtPhoneSIM));
		assertEquals("SN-TEST", text(oInfo, R.id.txtScannerSerialNumber));
		// The fixed text the IBScan stub returns from getSdkVersion.
		assertEquals("IBScan stand-in 1.0", text(oInfo, R.id.txtScannerSDK));
		// The handler is called directly, so no view is passed.
		oInfo.btnOK_Click(null);
		assertTrue(oInfo.isFinishing());
	}

	private static String text(Activity oActivity, int iId)
	{
		// The device info fields are EditTexts; this cast fails if the layout changes their type.
		return ((EditText) oActivity.findViewById(iId)).getText().toString();
	}

	@Test
	public void viewImage_tapOnPreviewOpensImageWithFingerName()
	{
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));

		oActivity.findViewById(R.id.imgPreview).performClick();
		Intent oIntent = shadowOf(oActivity).getNextStartedActivity();
		// The Name extra carries the selected finger's label, which the viewer shows as its
		// subtitle.
		assertEquals("Right Index", oIntent.getStringExtra("Name"));
		DisplayImageActivity oDisplay = Robolectric.buildActivity(DisplayImageActivity.class, oIntent).setup().get();

		assertEquals("Right Index", oDisplay.getActionBar().getSubtitle());
		ImageView oImage = oDisplay.findViewById(R.id.imgImage);
		// Width 40 matches the scanned image.
		assertEquals(40, oImage.getDrawable().getIntrinsicWidth());
		oImage.performClick();
		assertTrue(oDisplay.isFinishing());
	}

	@Test
	public void instructions_doubleTapShowsTheirTextAsToast()
	{
		ScannerCaptureIB oActivity = captured(captureIntent("2", "RI"));
		TextView oInstructions = oActivity.findViewById(R.id.txtInstructions);

		long lNow = SystemClock.uptimeMillis();
		// Down, up and a second down 100 ms later make a double tap, which is recognised on the
		// second down, so no closing up is sent.
		oInstructions.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 5, 5, 0));
		oInstructions.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		oInstructions.dispatchTouchEvent(MotionEvent.obtain(lNow + 100, lNow + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));

		assertEquals("Click OK to accept", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scannerEvents_waitWithoutScannerOpenOnCountChangeCloseOnBreak() throws Exception
	{
		// With no image property the stub reports no device, so the screen must keep waiting
		// without an image and without finishing.
		System.clearProperty("ibscan.image");
		ScannerCaptureIB oActivity = Robolectric.buildActivity(ScannerCaptureIB.class, captureIntent("2", "RI")).setup().get();
		idle(2000);
		assertFalse(oActivity.isFinishing());
		assertNull(((ImageView) oActivity.findViewById(R.id.imgPreview)).getDrawable());

		attachScanner(40, 20);
		// Calls the listener callback directly after attaching the image, as on a scanner being
		// plugged in.
		oActivity.scanDeviceCountChanged(1);
		idle(100);
		assertEquals("Place finger on scanner", instructions(oActivity));

		// A direct break callback with no exception must send the screen back to initializing and
		// clear the preview.
		oActivity.deviceCommunicationBroken(null);
		idle(2000);
		assertEquals("Initializing ...", instructions(oActivity));
		assertNull(((ImageView) oActivity.findViewById(R.id.imgPreview)).getDrawable());
	}

	@Test
	public void errors_unwritableFileOrNoFingerAreShownAndScreenStaysOpen()
	{
		Intent oIntent = captureIntent("2", "RI");
		// The missing subdirectory does not exist, so writing the PNG fails; the screen must stay
		// open and show the error both as instructions and as a toast.
		oIntent.putExtra("FPFileNameBMP", new File(m_oFolder.getRoot(), "missing/finger.png").getPath());
		ScannerCaptureIB oUnwritable = captured(oIntent);
		pressOK(oUnwritable);
		assertFalse(oUnwritable.isFinishing());
		assertTrue(instructions(oUnwritable).startsWith("Error (doFinish): "));
		assertEquals(instructions(oUnwritable), ShadowToast.getTextOfLatestToast());

		// XX matches no code, so no finger can be chosen and OK asks for one instead of finishing.
		ScannerCaptureIB oNoFinger = captured(captureIntent("2", "XX"));
		pressOK(oNoFinger);
		assertFalse(oNoFinger.isFinishing());
		assertEquals("Select the finger captured.", instructions(oNoFinger));
	}
}

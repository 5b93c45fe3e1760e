/*
 * Runs a fingerprint capture screen on top of the IBScan SDK. It opens the first attached scanner
 * and runs a single-finger or two-finger flat capture while showing preview frames. On OK it
 * writes the result as PNG and WSQ files to paths taken from the launching Intent, then returns a
 * result. UI actions and SDK callbacks never change the state directly: they post AppState
 * ordinals to m_scanHandler, whose handleTransitionTo methods check m_savedData.state and either
 * advance it or log the request as unexpected. Leaving always goes through doFinish, which uses
 * m_bExiting to call itself again after capture is stopped and the device is closed.
 */
package com.nortatec.android.mobileidib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.integratedbiometrics.ibscanultimate.IBScan;
import com.integratedbiometrics.ibscanultimate.IBScanDevice;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerCountState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.FingerQualityState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageData;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageResolution;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.ImageType;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.PlatenState;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.PropertyId;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.RollingData;
import com.integratedbiometrics.ibscanultimate.IBScanDevice.SegmentPosition;
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener;
import com.integratedbiometrics.ibscanultimate.IBScanException;
import com.integratedbiometrics.ibscanultimate.IBScanListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Acts as both the SDK-wide listener (attach, count and open events) and the per-device listener
 * (preview, result, communication break). The per-device listener is only registered once the
 * state machine reaches CAPTURING.
 */
public class ScannerCaptureIB extends Activity
        implements IBScanListener, IBScanDeviceListener {

    /**
     * Both fields hold this activity. They are used where an inner class needs an outer Context,
     * for example when showing alerts and toasts.
     */
    private Activity m_oCurrentActivity = this;
    private Context m_oCurrentContext = this;

    /**
     * The tag, fixed device index, colours and timing values shared by the state handlers and the
     * SDK callbacks.
     */
    private static class Constants
    {
        public static final String TAG = "Simple Scan";

        /**
         * Matches the four entries preset in AppData.fingerQualityColors.
         */
        public static final int FINGER_QUALITIES_COUNT = 4;
        /**
         * The same index is used to fetch the description in REFRESH and to open the device in
         * INITIALIZING, so the serial number shown and reported always belongs to the device that
         * gets opened.
         */
        public static final int INITIALIZING_DEVICE_INDEX = 0;

        public static final int FINGER_QUALITY_GOOD_COLOR = 0xFF00FF00;
        public static final int FINGER_QUALITY_FAIR_COLOR = 0xFFFFFF00;
        public static final int FINGER_QUALITY_POOR_COLOR = 0xFFFF0000;
        public static final int FINGER_QUALITY_NOT_PRESENT_COLOR = 0xFFCCCCCC;
        public static final int DEVICE_DESCRIPTION_COLOR = 0xFF888888;
        public static final int NO_DEVICE_DESCRIPTION_COLOR = 0xFFFF0000;
        public static final int PREVIEW_IMAGE_BACKGROUND = 0xFFCCCCCC;
        public static final String NO_DEVICE_DESCRIPTION_STRING = "(no scanner)";

        /**
         * Interval at which STOPPING_CAPTURE re-posts itself while the SDK still reports an active
         * capture.
         */
        public static final int STOPPING_CAPTURE_DELAY_MILLIS = 250;
    }

    /**
     * Full result image from the latest capture. The preview click and single-finger saving read
     * it. Guard any use with m_bCaptured, because INITIALIZING sets it to null.
     */
    private ImageData m_lastImage;
    /**
     * The first and second entries of the split-image array. They are filled only in two-finger
     * mode and are saved as the primary and secondary file pairs.
     */
    private ImageData m_lastImageSplit1;
    private ImageData m_lastImageSplit2;

    /**
     * A plain Handler bound to the creating thread. The state machine does not post through it;
     * that goes through m_scanHandler.
     */
    final Handler m_oHandler = new Handler();

    /**
     * Replaced in onCreate by the "AllowedFingers" extra, which is a comma-separated list of
     * two-character finger codes. If that extra is absent, getStringExtra gives null and the split
     * in single-finger mode throws.
     */
    private String m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";    // RT,RI,RM,LT,LI,LM
    private String m_sFPFileNameBMP = "";
    private String m_sFPFileNameWSQ = "";
    private String m_sFPFileNameBMP2 = "";
    private String m_sFPFileNameWSQ2 = "";
    /**
     * Finger number reported back as the "Finger" extra. The spinner sets it from the selected
     * label. A value of 0 means nothing is selected, and doFinish refuses to save in that case.
     */
    private int m_iFinger = 0;

    private List<String> m_sFingers = null;

    private boolean m_bScannerInited = false;
    /**
     * True until the first successful INITIALIZED. While it is set, SCANNER_ATTACHED opens the
     * device and INITIALIZED starts capturing without user action, so a failed open that passes
     * through CLOSING and REFRESH retries by itself.
     */
    private Boolean m_bFirstLive = true;
    /**
     * Set by doCapture after it posts STARTING_CAPTURE. It is cleared when a result arrives or
     * when beginCaptureImage fails. The automatic first capture does not set it.
     */
    private boolean m_bLive = false;
    /**
     * True once a result image is stored. It is required, together with m_bOK, before doFinish
     * writes any files, and it also makes the preview clickable.
     */
    private boolean m_bCaptured = false;
    /**
     * Once set by doFinish, the INITIALIZED, SCANNER_ATTACHED and CLOSING handlers call doFinish
     * again instead of continuing the normal flow. This flag is how a close finishes the activity.
     */
    private Boolean m_bExiting = false;
    /**
     * Its toString ("true" or "false") is returned as the "Captured" extra. Only btnOK_Click sets
     * it, and doCancel clears it.
     */
    private Boolean m_bOK = false;
    /**
     * Filled by every int-returning helper before it reports a failure, so callers can show it in
     * an alert, a toast or the instructions text.
     */
    private String m_sLastError = "";
    /**
     * From the "TwoFinger" extra. It switches the capture type, replaces the finger list with the
     * two fixed codes, and makes doFinish write two file pairs from the split images.
     */
    private boolean m_bTwoFinger = false;

    /**
     * Beep, vibrate and auto-next flags are loaded from AppPreferences in onCreate. The options
     * menu toggles them and writes each change back at once.
     */
    private boolean m_bFPCaptureVibrate = false;
    private boolean m_bFPCaptureBeep = false;
    private boolean m_bFPCaptureAutoNext = false;

    /**
     * Used only when a result arrives and the beep preference is on.
     */
    private PlaySound m_oBeeper = new PlaySound();

    /**
     * Working copies that doFinish reuses for each image it converts and writes.
     */
    private Bitmap m_oBMP;
    private byte[] m_oWSQ;

    private AppPreferences m_oAppPreferences;

    private Spinner m_spinFinger;

    // -------------------------------------------
    // device references
    private IBScan m_ibScan;
    private ImageView m_imgPreview;
    private TextView m_txtInstructions;
    private String m_sDeviceSerialNumber = "";
    private String m_sDeviceReaderDescription = "";
    private boolean m_bDeviceDescFetched = false;
    private String m_sDeviceFirmwareVersion = "";
    private boolean m_bDeviceFirmwareFetched = false;
    private float m_fDeviceBatteryLevel = 0;
    private boolean m_bDeviceBatteryLevelFetched = false;

    /**
     * Passed to beginCaptureImage. onCreate sets it from m_bTwoFinger, and the preview callback
     * checks it for the rolling overlay.
     */
    private ImageType m_imageType = ImageType.FLAT_SINGLE_FINGER;

    /**
     * Assigned only when INITIALIZED receives a non-null device. It is set to null by CLOSING and
     * when the configuration instance is retained. INITIALIZED calls carrying null keep the
     * current device.
     */
    private IBScanDevice m_ibScanDevice;
    // -------------------------------------------

    private enum AppState
    {
        /**
         * Messages carry ordinal() in msg.what, and handleMessage maps it back with values(), so
         * any reordering of the constants is picked up automatically on both ends.
         */
        NO_SCANNER_ATTACHED,
        SCANNER_ATTACHED,
        REFRESH,
        INITIALIZING,
        INITIALIZED,
        CLOSING,
        STARTING_CAPTURE,
        CAPTURING,
        STOPPING_CAPTURE,
        IMAGE_CAPTURED,
        COMMUNICATION_BREAK
    }

    /**
     * The state-machine position and the last preview bitmap and description, grouped in one
     * object held in m_savedData.
     */
    private class AppData
    {
        public AppState state = AppState.NO_SCANNER_ATTACHED;
        public Bitmap imageBitmap = null;
        public int[] fingerQualityColors = new int[] { Constants.FINGER_QUALITY_NOT_PRESENT_COLOR, Constants.FINGER_QUALITY_NOT_PRESENT_COLOR, Constants.FINGER_QUALITY_NOT_PRESENT_COLOR, Constants.FINGER_QUALITY_NOT_PRESENT_COLOR };
        public boolean imagePreviewImageClickable = false;
        public String description = Constants.NO_DEVICE_DESCRIPTION_STRING;
        public int descriptionColor = Constants.NO_DEVICE_DESCRIPTION_COLOR;
    }

    /**
     * The single AppData instance. Its state field is the only record of the current AppState, and
     * every handleTransitionTo method switches on it.
     */
    private AppData m_savedData = new AppData();

    /**
     * Receives every transitionTo message on the looper of the thread that built the activity.
     * This is why the handlers can touch views directly while the SDK callbacks use runOnUiThread.
     * Each case runs the matching handleTransitionTo method, then adds the screen-specific
     * follow-up steps.
     */
    private Handler m_scanHandler = new Handler(new Handler.Callback()
    {
        public boolean handleMessage(Message msg)
        {
            // A what value outside the enum range would throw here. Only the transitionTo methods
            // post to this handler, and they always use a valid ordinal.
            AppState nextState = AppState.values()[msg.what];
            // Transitions from Capturing to Initialized are handled manually.

            switch (nextState)
            {
                case NO_SCANNER_ATTACHED:
                    handleTransitionToNoScannerAttached();
                    break;

                case SCANNER_ATTACHED:
                    String deviceDesc = (String) msg.obj;
                    int deviceCount = msg.arg1;
                    handleTransitionToScannerAttached(deviceDesc, deviceCount);

                    // Attaching while leaving means doFinish was waiting for the device to settle,
                    // so finishing is retried now instead of opening the scanner again.
                    if (m_bExiting) {
                        if (doFinish() != 0) { // error
                            showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                            m_txtInstructions.setText(m_sLastError);
                        }
                    }

                    // Only the first attach auto-opens the device. Later REFRESH rounds reach
                    // SCANNER_ATTACHED without opening anything until m_bFirstLive is set again.
                    if (!m_bExiting) {
                        if (m_bFirstLive) {
                            transitionToInitializing(Constants.INITIALIZING_DEVICE_INDEX);
                        }
                    }
                    break;

                // REFRESH re-reads the device list. The instructions text is set even when the
                // handler ignores the request because a capture is in progress.
                case REFRESH:
                    handleTransitionToRefresh();
                    m_txtInstructions.setText("Initializing ...");
                    break;

                case INITIALIZING:
                    int deviceIndex = msg.arg1;
                    handleTransitionToInitializing(deviceIndex);
                    break;

                // When msg.obj is null, the message is a return to idle after a capture or a stop;
                // only a non-null device replaces m_ibScanDevice.
                case INITIALIZED:
                    IBScanDevice scanDevice = (IBScanDevice) msg.obj;
                    handleTransitionToInitialized(scanDevice);
                    if (m_bExiting) {
                        if (doFinish() != 0) { // error
                            showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                            m_txtInstructions.setText(m_sLastError);
                        }
                    }
                    // The auto-start happens once. After that, new captures come only from
                    // doCapture.
                    if (!m_bExiting) {
                        if (m_bFirstLive) {
                            m_bFirstLive = false;
                            transitionToStartingCapture();
                        }
                    }
                    break;

                case CLOSING:
                    handleTransitionToClosing();
                    break;

                case STARTING_CAPTURE:
                    handleTransitionToStartingCapture();
                    break;

                // Runs the state change before setting the instructions, so the text changes even
                // if the handler logs an unexpected transition.
                case CAPTURING:
                    handleTransitionToCapturing();
                    if (m_bTwoFinger) {
                        m_txtInstructions.setText("Place two fingers on scanner");
                    } else {
                        m_txtInstructions.setText("Place finger on scanner");
                    }
                    break;

                case STOPPING_CAPTURE:
                    handleTransitionToStoppingCapture();
                    break;

                // The payload is the three-element array built by transitionToImageCaptured:
                // image, type and split images, in that order.
                case IMAGE_CAPTURED:
                    Object[] objects = (Object[])msg.obj;
                    ImageData imageData = (ImageData)objects[0];
                    ImageType imageType = (ImageType)objects[1];
                    ImageData[] splitImageArray = (ImageData[])objects[2];
                    handleTransitionToImageCaptured(imageData, imageType, splitImageArray);
                    m_txtInstructions.setText("Click OK to accept");
                    break;

                case COMMUNICATION_BREAK:
                    handleTransitionToCommunicationBreak();
                    break;
            }
            // Returning false lets Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_capture_ib);

        // The up arrow is routed to doCancel in onOptionsItemSelected, so leaving this way also
        // returns a "Captured" value of false.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent oIntent = getIntent();
        // All of these extras are required. A missing "Finger" extra gives null, and
        // Integer.valueOf then throws NumberFormatException.
        m_sAllowedFingers = oIntent.getStringExtra("AllowedFingers");
        m_sFPFileNameBMP = oIntent.getStringExtra("FPFileNameBMP");
        m_sFPFileNameWSQ = oIntent.getStringExtra("FPFileNameWSQ");
        m_sFPFileNameBMP2 = oIntent.getStringExtra("FPFileNameBMP2");
        m_sFPFileNameWSQ2 = oIntent.getStringExtra("FPFileNameWSQ2");
        m_bTwoFinger = oIntent.getBooleanExtra("TwoFinger", false);
        // The preselected finger is applied to the spinner only if its label is among the allowed
        // ones.
        m_iFinger = Integer.valueOf(oIntent.getStringExtra("Finger"));

        m_txtInstructions = findViewById(R.id.txtInstructions);
        m_imgPreview = findViewById(R.id.imgPreview);
        m_imgPreview.setBackgroundColor(Constants.PREVIEW_IMAGE_BACKGROUND);
        m_spinFinger = findViewById(R.id.spinFinger);

        m_oAppPreferences = new AppPreferences(getApplicationContext());
        m_bFPCaptureBeep = m_oAppPreferences.getFPCaptureBeep();
        m_bFPCaptureVibrate = m_oAppPreferences.getFPCaptureVibrate();
        m_bFPCaptureAutoNext = m_oAppPreferences.getFPCaptureAutoNext();

        // Builds the spinner list by converting each two-character code to a finger number and
        // that number to its display label, both through Common. For example, the list "RT,RI"
        // becomes two labels in that order.
        m_sFingers = new ArrayList<>();
        String[] sAllowedFingers;
        // Two-finger mode ignores the allowed-fingers extra and offers only the two fixed codes.
        if (m_bTwoFinger) {
            m_imageType = ImageType.FLAT_TWO_FINGERS;
            sAllowedFingers = "LS,RS".split(",");
        } else {
            m_imageType = ImageType.FLAT_SINGLE_FINGER;
            sAllowedFingers = m_sAllowedFingers.split(",");
        }
        for (int i = 0; i < sAllowedFingers.length; i++) {
            m_sFingers.add(Common.getFingerLabel(Common.getFingerNumberByLabelTwoCharacter(sAllowedFingers[i])));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, m_sFingers);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinFinger.setAdapter(dataAdapter);

        // Selection is set before the listener is attached, so it does not fire the listener.
        // m_iFinger keeps the value from the Intent.
        if (m_sFingers.contains(Common.getFingerLabel(m_iFinger))) {
            m_spinFinger.setSelection(dataAdapter.getPosition(Common.getFingerLabel(m_iFinger)));
        }

        // Converts the chosen label back to a finger number. This is the reverse of the mapping
        // used to fill the list.
        m_spinFinger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                m_iFinger = Common.getFingerNumberByLabel(m_sFingers.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                m_iFinger = 0;
            }
        });

        // Opens the full image in DisplayImageActivity as a lossless PNG byte array. It does
        // nothing until a result exists.
        m_imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_bCaptured) {
                    // Get the last captured image as PNG bytes
                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                    // m_lastImage is not null whenever m_bCaptured is true, because both are set
                    // together in handleTransitionToImageCaptured.
                    m_lastImage.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, oStream);
                    byte[] oBMPArray = oStream.toByteArray();
                    Intent oIntent = new Intent(ScannerCaptureIB.this, DisplayImageActivity.class);
                    oIntent.putExtra("Name", Common.getFingerLabel(m_iFinger));
                    oIntent.putExtra("Image", oBMPArray);
                    startActivity(oIntent);
                }
            }
        });

        // A double tap on the instructions repeats their text as a long toast, so messages cut off
        // in the view can still be read.
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            public boolean onDoubleTap(MotionEvent e) {
                Toast.makeText(m_oCurrentContext, m_txtInstructions.getText(), Toast.LENGTH_LONG).show();
                return true;
            }
        });

        m_txtInstructions.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return gestureDetector.onTouchEvent(event);
            }
        });

        setText(R.id.txtInstructions, "Initializing scanner...");
        // Scanner setup happens before the first REFRESH. On failure the state stays
        // NO_SCANNER_ATTACHED and nothing is posted.
        if (AcquireScanner() != 0) {
            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);
            setText(R.id.txtInstructions, "Error");
        } else {
            setText(R.id.txtInstructions, "");
            transitionToRefresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scanner_capture_ib, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are taken from the fields each time the menu is shown, so they follow values
        // loaded from preferences and toggled earlier.
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_fpcaptureautonext).setChecked(m_bFPCaptureAutoNext);
        menu.findItem(R.id.action_fpcapturebeep).setChecked(m_bFPCaptureBeep);
        menu.findItem(R.id.action_fpcapturevibrate).setChecked(m_bFPCaptureVibrate);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Goes through doFinish, so a device left open or capturing is told to stop and close.
        doCancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called. The activity ends only when doFinish reaches
        // finish() after the scanner has closed.
        doCancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // home cancels; device info passes the current serial number; the three check items flip
        // their flag, update the mark and save the preference.
        switch(id){
            case android.R.id.home:
                doCancel(true);
                break;
            case R.id.action_deviceinfo:
                Intent oIntent = new Intent(this, DeviceInfoActivity.class);
                oIntent.putExtra("DeviceId", m_sDeviceSerialNumber);
                startActivity(oIntent);
                break;
            case R.id.action_fpcaptureautonext:
                m_bFPCaptureAutoNext = !m_bFPCaptureAutoNext;
                item.setChecked(m_bFPCaptureAutoNext);
                m_oAppPreferences.putFPCaptureAutoNext(m_bFPCaptureAutoNext);
                break;
            case R.id.action_fpcapturebeep:
                m_bFPCaptureBeep = !m_bFPCaptureBeep;
                item.setChecked(m_bFPCaptureBeep);
                m_oAppPreferences.putFPCaptureBeep(m_bFPCaptureBeep);
                break;
            case R.id.action_fpcapturevibrate:
                m_bFPCaptureVibrate = !m_bFPCaptureVibrate;
                item.setChecked(m_bFPCaptureVibrate);
                m_oAppPreferences.putFPCaptureVibrate(m_bFPCaptureVibrate);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Clears the capture and OK flags first, so doFinish returns a "Captured" value of false and
     * writes no files even if an image exists.
     */
    private void doCancel(boolean bExit) {
        try
        {
            m_bCaptured = false;
            m_bOK = false;
            // doFinish returns 0 when closing has only started. An alert is shown only for its
            // error result, 1.
            if ((bExit) && (doFinish() == 1)) {
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);
            }
        }
        catch (Exception ex)
        {
            m_sLastError = "Error (doCancel): " + ex.toString();
            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Button handler bound from the layout. Errors from doCapture appear in an alert and as the
     * word "Error" in the instructions.
     */
    public void btnCapture_Click(View view)
    {
        if (doCapture() != 0) {
            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);
            setText(R.id.txtInstructions, "Error");
        }
    }

    /**
     * Returns 0 on success and 1 on an exception, with m_sLastError set. Both buttons are disabled
     * before the start is posted. They are enabled again when a result arrives, or, for Capture
     * only, when beginCaptureImage fails.
     */
    private int doCapture()
    {
        int iReturn = 0;
        try
        {
            // Guards against a second start while a capture is live. m_bLive is cleared when an
            // image arrives or the device fails to begin capturing.
            if (!m_bLive) {
                // Drops the previous result flag so that OK cannot save an older image while the
                // new capture runs.
                m_bCaptured = false;
                setViewEnabled(R.id.btnCapture, false);
                setViewEnabled(R.id.btnOK, false);
                transitionToStartingCapture();
                m_bLive = true;
            }
        }
        catch (Exception e)
        {
            iReturn = 1;
            m_sLastError = "Error (doCapture): " + e.toString();
        }
        return iReturn;
    }

    /**
     * Also called with a null view when auto-next is on and a result has just been stored.
     */
    public void btnOK_Click(View view)
    {
        m_bOK = true;
        if (doFinish() == 1) {
            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Returns 0 or 1, with m_sLastError set for 1. CloseScanner decides whether it can finish now.
     * Code 2 means a stop or close was posted, and the INITIALIZED or CLOSING handler calls
     * doFinish again once it completes. For example, from CAPTURING the path runs
     * STOPPING_CAPTURE, then INITIALIZED, then doFinish, then CLOSING, then doFinish, then case 0.
     */
    private int doFinish() {
        int iReturn = 0;

        try {
            m_bExiting = true;

            // Case 0 writes the files (if OK was pressed on a capture) and finishes. Case 1 is
            // never returned by CloseScanner. Case 2 defers.
            switch (CloseScanner()) {
                case 0:
                    // Only an accepted capture is saved. A cancel reaches setResult with a
                    // "Captured" value of false and leaves the files alone.
                    if (m_bCaptured && m_bOK) {
                        // Returns before setResult, so the activity stays open for the user to
                        // pick a finger. m_bExiting remains set.
                        if (m_iFinger == 0) {
                            m_sLastError = "Select the finger captured.";
                            return 1;
                        }
                        // Old files are deleted first so the existence checks below show whether
                        // this run wrote them.
                        File oFile = new File(m_sFPFileNameBMP);
                        if (oFile.exists()) {
                            oFile.delete();
                        }
                        oFile = new File(m_sFPFileNameWSQ);
                        if (oFile.exists()) {
                            oFile.delete();
                        }
                        // Single-finger mode saves the whole result image. Two-finger mode saves
                        // the two split images under the primary and secondary names.
                        if (!m_bTwoFinger) {
                            m_oBMP = m_lastImage.toBitmap();
                            m_oWSQ = WsqUtilities.compress(m_oBMP, 2.0f);
                            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                            m_oBMP.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                            byte[] oBMPArray = oStream.toByteArray();
                            this.writeFile(oBMPArray, m_sFPFileNameBMP);
                            this.writeFile(m_oWSQ, m_sFPFileNameWSQ);
                        }
                        else {
                            // The first split image goes to the primary BMP and WSQ names, and the
                            // second to the names ending in 2.
                            if (m_bTwoFinger) {
                                oFile = new File(m_sFPFileNameBMP2);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }
                                oFile = new File(m_sFPFileNameWSQ2);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }

                                m_oBMP = m_lastImageSplit1.toBitmap();
                                m_oWSQ = WsqUtilities.compress(m_oBMP, 2.0f);
                                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                                m_oBMP.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                                byte[] oBMPArray = oStream.toByteArray();
                                this.writeFile(oBMPArray, m_sFPFileNameBMP);
                                this.writeFile(m_oWSQ, m_sFPFileNameWSQ);

                                m_oBMP = m_lastImageSplit2.toBitmap();
                                m_oWSQ = WsqUtilities.compress(m_oBMP, 2.0f);
                                oStream = new ByteArrayOutputStream();
                                m_oBMP.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                                oBMPArray = oStream.toByteArray();
                                this.writeFile(oBMPArray, m_sFPFileNameBMP2);
                                this.writeFile(m_oWSQ, m_sFPFileNameWSQ2);
                            }
                        }

                        // Only the primary pair is verified. writeFile throws on an I/O failure,
                        // which the catch below turns into error 1.
                        oFile = new File(m_sFPFileNameBMP);
                        if (!oFile.exists()) {
                            m_sLastError = "Error writing BMP file (file not exists): " + m_sFPFileNameBMP;
                            return 1;
                        }
                        oFile = new File(m_sFPFileNameWSQ);
                        if (!oFile.exists()) {
                            m_sLastError = "Error writing WSQ file (file not exists)" + m_sFPFileNameWSQ;
                            return 1;
                        }
                    }

                    // Result extras: "Captured" is "true" or "false", and "Finger" is the number
                    // as a string. The device extras are added only when the serial number differs
                    // from the one stored in preferences.
                    Intent oIntent = new Intent();
                    oIntent.putExtra("Captured", m_bOK.toString());
                    oIntent.putExtra("Finger", String.valueOf(m_iFinger));
                    // For example, a stored id of A1 with scanner serial B2 adds "NewDeviceId" as
                    // true and "DeviceId" as B2. Identical ids add neither.
                    if (!m_oAppPreferences.getDeviceId().equals(m_sDeviceSerialNumber)) {
                        oIntent.putExtra("NewDeviceId", true);
                        oIntent.putExtra("DeviceId", m_sDeviceSerialNumber);
                    }
                    setResult(RESULT_OK, oIntent);
                    finish();
                    break;

                // CloseScanner only returns 0 or 2, so this branch and the default iReturn of 0
                // cover every case.
                case 1:
                    iReturn = 1;
                    break;

                case 2:
                    iReturn = 0;
            }
        }
        catch (Exception e) {
            m_sLastError = "Error (doFinish): " + e.getMessage();
            return 1;
        }
        return iReturn;
    }

    /**
     * Returns 0 or 1. It gets the process-wide IBScan instance with the application context and
     * registers this activity for attach, count and open events. It also stores the SDK version in
     * preferences.
     */
    private int AcquireScanner() {
        int iReturn = 0;
        try
        {
            // An exception anywhere in this block, including the version store, reports a
            // connection error and returns before m_bScannerInited is set.
            m_ibScan = IBScan.getInstance(getApplicationContext());
            m_ibScan.setScanListener(this);

            // Passes the system-wide configuration to the activity's own onConfigurationChanged.
            onConfigurationChanged(Resources.getSystem().getConfiguration());
            m_oAppPreferences.putScannerSDK(m_ibScan.getSdkVersion().toString());
        }
        catch (Exception e1)
        {
            iReturn = 1;
            m_sLastError = "Error connecting to scanner device: " + e1.toString();
            return iReturn;
        }

        // m_bScannerInited tells ReleaseScanner that there is a device to close.
        try
        {
            m_bScannerInited = true;
        }
        catch (Exception e)
        {
            iReturn = 1;
            m_sLastError = "Error (AcquireScanner): " + e.getMessage();
        }
        return iReturn;
    }

    /**
     * Only starts stopping or closing; the returned code tells doFinish whether it must wait. From
     * CAPTURING it posts STOPPING_CAPTURE. From INITIALIZED it posts CLOSING. Any other state,
     * such as CLOSING, IMAGE_CAPTURED or NO_SCANNER_ATTACHED, returns 0 and lets doFinish continue
     * at once.
     */
    private int CloseScanner()
    {
        int iReturn = 2;
        //0 - scanner already closed
        //2 - closing started, finish follows once closed

        if (m_savedData.state == AppState.CAPTURING) {
            m_txtInstructions.setText("Uninitializing ...");
            transitionToStoppingCapture();
        }
        else {
            if (m_savedData.state == AppState.INITIALIZED) {
                m_txtInstructions.setText("Uninitializing ...");
                transitionToClosing();
            }
            else {
                iReturn = 0;
            }
        }
        return iReturn;
    }

    /**
     * Cancels a live capture, then closes the device. It returns 1 and shows a short toast on
     * failure.
     */
    private int ReleaseScanner()
    {
        int iReturn = 0;
        // Records which step was running, so the error message names the call that threw.
        String sNotes = "begin";
        try
        {
            if (m_bLive)
            {
                sNotes = "cancel acq";
                m_ibScanDevice.cancelCaptureImage();
                m_bLive = false;
            }
            if (m_bScannerInited)
            {
                m_ibScanDevice.close();
                m_ibScanDevice = null;
                m_bScannerInited = false;
            }
        }
        catch (Exception e)
        {
            iReturn = 1;
            m_sLastError = "Error (ReleaseScanner - " + sNotes + " ): " + e.getMessage();
            Toast.makeText(m_oCurrentContext, m_sLastError, Toast.LENGTH_SHORT).show();
        }
        return iReturn;
    }

    /**
     * Replaces any existing file with exactly the given bytes. The try-with-resources block closes
     * the stream even when the write throws, and the IOException reaches the caller.
     */
    public void writeFile(byte[] data, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }

    /**
     * Called when the activity is being recreated for a configuration change. It drops all pending
     * state messages, cancels and closes the device, and returns nothing to carry over, so the new
     * instance starts from scratch.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // A null token removes every queued transition, including a pending delayed
        // STOPPING_CAPTURE poll, so none of them runs against the closed device.
        m_scanHandler.removeCallbacksAndMessages(null);

        if (m_ibScanDevice != null)
        {
            // canceling capture also stops it
            try
            {
                if (m_ibScanDevice.isCaptureActive())
                    m_ibScanDevice.cancelCaptureImage();
            }
            catch (IBScanException ibse)
            {
                Log.e(Constants.TAG, "error canceling capture " + ibse.getType().toString());
            }

            // to clean up resources device must be closed
            try
            {
                m_ibScanDevice.close();
            }
            catch (IBScanException ibse)
            {
                Log.e(Constants.TAG, "error closing device " + ibse.getType().toString());
            }

            m_ibScanDevice = null;
            // closed as in CLOSING, so the close that onDestroy starts has nothing left to stop
            m_savedData.state = AppState.CLOSING;
        }

        return null;
    }

    /**
     * Lets SDK callback threads and handlers show a toast with the application context without
     * caring which thread they run on.
     */
    private void showToastOnUiThread(final String message, final int duration)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    /**
     * Keeps the scanner description and its colour in m_savedData. The posted runnable makes no
     * view changes.
     */
    private void setDescription(String description, int color)
    {
        m_savedData.description = description;
        m_savedData.descriptionColor = color;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Accepts the list of capture types from REFRESH and INITIALIZED. The posted runnable makes no
     * view changes.
     */
    private void setCaptureTypes(String[] captureTypes)
    {
        // may be called off UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    /**
     * Each transitionTo method only posts a message and returns. The state changes later, in
     * order, on m_scanHandler's looper, so a caller never sees the new state right after calling
     * one.
     */
    private void transitionToNoScannerAttached()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.NO_SCANNER_ATTACHED.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToScannerAttached(String deviceDesc, int deviceCount)
    {
        // arg1 carries the device count and obj carries the "product - serial" description.
        Message msg = m_scanHandler.obtainMessage(AppState.SCANNER_ATTACHED.ordinal(), deviceCount, 0, deviceDesc);
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToRefresh()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.REFRESH.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToInitializing(int deviceIndex)
    {
        // arg1 carries the index that openDeviceAsync will use.
        Message msg = m_scanHandler.obtainMessage(AppState.INITIALIZING.ordinal(), deviceIndex, 0);
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToInitialized(IBScanDevice device)
    {
        // A null device is a return to idle that keeps the open device. A non-null device comes
        // only from scanDeviceOpenComplete.
        Message msg = m_scanHandler.obtainMessage(AppState.INITIALIZED.ordinal(), device);
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToClosing()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.CLOSING.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToStartingCapture()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.STARTING_CAPTURE.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToCapturing()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.CAPTURING.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToStoppingCapture()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.STOPPING_CAPTURE.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    /**
     * The polling form of STOPPING_CAPTURE. With the delay of 250, the next check runs about a
     * quarter-second later.
     */
    private void transitionToStoppingCaptureWithDelay(int delayMillis)
    {
        Message msg = m_scanHandler.obtainMessage(AppState.STOPPING_CAPTURE.ordinal());
        m_scanHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void transitionToImageCaptured(ImageData image, ImageType imageType, ImageData[] splitImageArray)
    {
        // Packs image, type and split images into one Object array in the order that the
        // IMAGE_CAPTURED case unpacks them.
        Message msg = m_scanHandler.obtainMessage(AppState.IMAGE_CAPTURED.ordinal(), 0, 0, new Object[] { image, imageType, splitImageArray });
        m_scanHandler.sendMessage(msg);
    }

    private void transitionToCommunicationBreak()
    {
        Message msg = m_scanHandler.obtainMessage(AppState.COMMUNICATION_BREAK.ordinal());
        m_scanHandler.sendMessage(msg);
    }

    /**
     * Accepted only from REFRESH, when the count is zero or the device query failed. The state
     * then stays NO_SCANNER_ATTACHED until another REFRESH.
     */
    private void handleTransitionToNoScannerAttached()
    {
        switch (m_savedData.state)
        {
            case REFRESH:
                // state data
                m_savedData.state = AppState.NO_SCANNER_ATTACHED;

                // view
                setDescription(Constants.NO_DEVICE_DESCRIPTION_STRING, Constants.NO_DEVICE_DESCRIPTION_COLOR);
                break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to NO_SCANNER_ATTACHED from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepted only from REFRESH. It records the description, and the SCANNER_ATTACHED case in
     * handleMessage then decides whether to open the device.
     */
    private void handleTransitionToScannerAttached(String deviceDesc, int deviceCount)
    {
        switch (m_savedData.state)
        {
            case REFRESH:
                // state data
                m_savedData.state = AppState.SCANNER_ATTACHED;

                // view
                setDescription(deviceDesc, Constants.DEVICE_DESCRIPTION_COLOR);

                break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to SCANNER_ATTACHED from " + m_savedData.state.toString());
        }
    }

    /**
     * From an idle or closed state it rescans USB devices and moves to SCANNER_ATTACHED or
     * NO_SCANNER_ATTACHED. In busy states the request is dropped. In INITIALIZED it probes the
     * open device instead.
     */
    private void handleTransitionToRefresh()
    {
        switch (m_savedData.state)
        {
            case NO_SCANNER_ATTACHED:
                // fall through
            case SCANNER_ATTACHED:
                // fall through
            case CLOSING: {
                // state data
                m_savedData.state = AppState.REFRESH;

                // ui
                setCaptureTypes(new String[]{});

                // request USB permission for every attached scan device that lacks it
                UsbManager manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
                // Permission requests are asynchronous. A device still waiting for permission can
                // make the count or the description query below fail, which leads to
                // NO_SCANNER_ATTACHED until the next count change posts REFRESH again.
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                while (deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    if (IBScan.isScanDevice(device)) {
                        // only ask for permission if it is not granted yet
                        if (!manager.hasPermission(device)) {
                            m_ibScan.requestPermission(device.getDeviceId());
                        }
                    }
                }

                // Each failure path posts NO_SCANNER_ATTACHED. Only a positive count with a
                // readable description posts SCANNER_ATTACHED and stores the serial number used by
                // the device-info menu and the result extras.
                try {
                    int deviceCount = m_ibScan.getDeviceCount();

                    if (deviceCount > 0) {
                        try {
                            // Only the device that INITIALIZING opens is described.
                            IBScan.DeviceDesc deviceDesc = m_ibScan.getDeviceDescription(Constants.INITIALIZING_DEVICE_INDEX);
                            transitionToScannerAttached(deviceDesc.productName + " - " + deviceDesc.serialNumber, deviceCount);
                            m_sDeviceSerialNumber = deviceDesc.serialNumber;
                        } catch (IBScanException ibse) {
                            Log.e(Constants.TAG, "Received exception getting device description " + ibse.getType().toString());
                            transitionToNoScannerAttached();
                        }
                    } else {
                        transitionToNoScannerAttached();
                    }
                } catch (IBScanException ibse) {
                    Log.e(Constants.TAG, "Received exception getting device count " + ibse.getType().toString());
                    transitionToNoScannerAttached();
                }
            }
            break;

            // These states own a device operation in progress. A count change arriving during them
            // is dropped, so nothing rescans mid-capture.
            case REFRESH:
                // fall through
            case INITIALIZING:
                // fall through
            case STARTING_CAPTURE:
                // fall through
            case CAPTURING:
                // fall through
            case STOPPING_CAPTURE:
                // fall through
            case IMAGE_CAPTURED:
                // fall through
            case COMMUNICATION_BREAK: {
                // ignore
            }
            break;

            // The return value is ignored. The call only tests that the device still answers.
            case INITIALIZED: {
                // a failing state query means the device is in error, so close it

                if (m_ibScanDevice != null) {
                    try {
                        m_ibScanDevice.isCaptureActive();
                    } catch (IBScanException ibse) {
                        transitionToClosing();
                    }
                }
            }
            break;

            default: {
                Log.e(Constants.TAG, "Received unexpected transition to REFRESH from " + m_savedData.state.toString());
            }
        }
    }

    /**
     * Accepted only from SCANNER_ATTACHED. It clears the old result and the preview clickability,
     * then asks the SDK to open the device. Completion arrives through scanDeviceOpenComplete.
     */
    private void handleTransitionToInitializing(int deviceIndex)
    {
        switch (m_savedData.state)
        {
            case SCANNER_ATTACHED:
            {
                // state data
                m_savedData.state = AppState.INITIALIZING;

                // item view
                m_imgPreview.setLongClickable(false);
                m_savedData.imagePreviewImageClickable = false;
                m_lastImage = null;

                // controller and initialization
                try
                {
                    // A synchronous failure here goes straight to CLOSING, which from INITIALIZING
                    // then posts REFRESH.
                    m_ibScan.openDeviceAsync(deviceIndex);
                }
                catch (IBScanException ibse)
                {
                    showToastOnUiThread("Could not initialize device with exception " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                    transitionToClosing();
                }
                break;
            }

            default:
                Log.e(Constants.TAG, "Received unexpected transition to INITIALIZING from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepts returns from opening, from a failed start, from stopping and from a finished
     * capture. The device is configured and stored only when one is passed in.
     */
    private void handleTransitionToInitialized(IBScanDevice device)
    {
        switch (m_savedData.state)
        {
            case INITIALIZING:
                // fall through

            case STARTING_CAPTURE:
                // fall through

            case STOPPING_CAPTURE:
                // fall through

            case IMAGE_CAPTURED:
            {
                // state data
                m_savedData.state = AppState.INITIALIZED;

                // controller and initialization
                if (device != null)
                {
                    try
                    {
                        // A failure here is only logged. Initialization continues without
                        // power-save mode.
                        device.setProperty(PropertyId.ENABLE_POWER_SAVE_MODE, "TRUE");
                    }
                    catch (IBScanException ibse)
                    {
                        Log.e(Constants.TAG, "Could not begin enable power save mode " + ibse.getType().toString());
                    }

                    // Only FLAT_TWO_FINGERS is tested, so the list holds at most that one type,
                    // and only if the device supports it at 500 resolution.
                    Vector<String> typeVector = new Vector<String>();
                    for (ImageType imageType : ImageType.values())
                    {
                        try
                        {
                            if (imageType == ImageType.FLAT_TWO_FINGERS) {
                                if (device.isCaptureAvailable(imageType, ImageResolution.RESOLUTION_500)) {
                                    typeVector.add(imageType.toDescription());
                                }
                            }
                        }
                        catch (IBScanException ibse)
                        {
                            Log.e(Constants.TAG, "Could not check capture availability " + ibse.getType().toString());
                        }
                    }

                    setCaptureTypes(typeVector.toArray(new String[0]));

                    // Stored last, after the property and availability calls, so an exception from
                    // those calls is already handled when the device becomes current.
                    m_ibScanDevice = device;
                }
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to INITIALIZED from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepted from INITIALIZING, INITIALIZED and COMMUNICATION_BREAK. It closes and drops the
     * device, logging a close failure but not acting on it.
     */
    private void handleTransitionToClosing()
    {
        switch (m_savedData.state)
        {
            case INITIALIZING:
                // fall through

            case INITIALIZED:
                // fall through

            case COMMUNICATION_BREAK:
            {
                // state data
                m_savedData.state = AppState.CLOSING;

                // controller
                if (m_ibScanDevice != null)
                {
                    try
                    {
                        m_ibScanDevice.close();
                    }
                    catch (IBScanException ibse)
                    {
                        Log.e(Constants.TAG, "Could not close device " + ibse.getType().toString());
                    }

                    m_ibScanDevice = null;
                }

                // While exiting, this is where the deferred doFinish from CloseScanner resumes.
                // The state is now CLOSING, so CloseScanner returns 0 and the activity finishes.
                // Otherwise the device list is rebuilt.
                if (m_bExiting) {
                    if (doFinish() != 0) { // error
                        showToastOnUiThread(m_sLastError, Toast.LENGTH_LONG);
                        m_txtInstructions.setText(m_sLastError);
                    }
                } else {
                    // restart with fresh list and certainly no scanner | scanner
                    transitionToRefresh();
                }
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to CLOSING from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepted only from INITIALIZED, so a Capture press in any other state is logged and ignored.
     * m_bLive is still set by doCapture in that case.
     */
    private void handleTransitionToStartingCapture()
    {
        switch (m_savedData.state)
        {
            case INITIALIZED:
            {
                // state data
                m_savedData.state = AppState.STARTING_CAPTURE;

                // controller
                try
                {
                    // Starts a capture of the configured type at 500 resolution. Frames and the
                    // result then arrive through the device listener, which is registered in
                    // CAPTURING.
                    m_ibScanDevice.beginCaptureImage(m_imageType, ImageResolution.RESOLUTION_500, 3);
                    transitionToCapturing();
                }
                catch (IBScanException ibse)
                {
                    showToastOnUiThread("Could not begin capturing with error " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                    // Undoes doCapture's flags so Capture can be pressed again, then returns to
                    // INITIALIZED with a null device, which keeps the open one.
                    m_bLive = false;
                    setViewEnabled(R.id.btnCapture, true);
                    transitionToInitialized(null);
                }
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to STARTING_CAPTURE from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepted only right after a successful beginCaptureImage. The device listener is registered
     * here, and then the preview and result callbacks begin to arrive.
     */
    private void handleTransitionToCapturing()
    {
        switch (m_savedData.state)
        {
            case STARTING_CAPTURE:
            {
                // state data
                m_savedData.state = AppState.CAPTURING;

                // item view
                setViewEnabled(R.id.btnOK, false);
                setViewEnabled(R.id.btnCapture, false);

                // controller
                m_ibScanDevice.setScanDeviceListener(this);

                // user instruction
                showToastOnUiThread("Now capturing...put fingers on the sensor", Toast.LENGTH_SHORT);
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to CAPTURING from " + m_savedData.state.toString());
        }
    }

    /**
     * Polls until the device reports no active capture. STOPPING_CAPTURE accepts itself so the
     * delayed re-posts keep going. Any error counts as done, so the loop always ends in
     * INITIALIZED.
     */
    private void handleTransitionToStoppingCapture()
    {
        switch (m_savedData.state)
        {
            case CAPTURING:
                // fall through

            case STOPPING_CAPTURE:
            {
                // state data and local variable
                m_savedData.state = AppState.STOPPING_CAPTURE;
                // Stays false only when cancelCaptureImage succeeded on an active capture. That
                // case waits 250 ms and asks again instead of assuming the cancel is already
                // complete.
                boolean done = false;

                // controller
                try
                {
                    if (!m_ibScanDevice.isCaptureActive()) {
                        done = true;
                    } else {
                        try
                        {
                            m_ibScanDevice.cancelCaptureImage();
                        }
                        catch (IBScanException ibse)
                        {
                            showToastOnUiThread("Could not cancel capturing with error " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                            done = true;
                        }
                    }
                }
                catch (IBScanException ibse)
                {
                    showToastOnUiThread("Could not query capture active state " + ibse.getType().toString(), Toast.LENGTH_SHORT);
                    done = true;
                }

                if (done) {
                    transitionToInitialized(null);
                } else {
                    // check the capture state again after a short delay
                    transitionToStoppingCaptureWithDelay(Constants.STOPPING_CAPTURE_DELAY_MILLIS);
                }
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to STOPPING_CAPTURE from " + m_savedData.state.toString());
        }
    }

    /**
     * Accepted only from CAPTURING. It stores the images, gives the configured beep or vibration
     * feedback, re-enables both buttons, and returns to INITIALIZED with the device left open.
     */
    private void handleTransitionToImageCaptured(ImageData image, ImageType imageType, ImageData[] splitImageArray)
    {
        switch (m_savedData.state)
        {
            case CAPTURING:
            {
                // state data
                m_savedData.state = AppState.IMAGE_CAPTURED;

                // item view
                m_lastImage = image;
                // Two-finger mode expects at least two split images. Index 0 becomes the primary
                // file pair and index 1 the secondary.
                if (m_bTwoFinger) {
                    m_lastImageSplit1 = splitImageArray[0];
                    m_lastImageSplit2 = splitImageArray[1];
                }
                m_savedData.imagePreviewImageClickable = true;
                m_imgPreview.setLongClickable(true);
                if (m_bFPCaptureBeep) {
                    m_oBeeper.playSound();
                }
                if (m_bFPCaptureVibrate) {
                    doVibrate(300);
                }
                m_bCaptured = true;
                m_bLive = false;
                setViewEnabled(R.id.btnOK, true);
                setViewEnabled(R.id.btnCapture, true);
                // With auto-next, the result is accepted at once. The state is still
                // IMAGE_CAPTURED, so CloseScanner returns 0 and files are written immediately. The
                // INITIALIZED message posted on the next line then meets a set m_bExiting and runs
                // doFinish again through CLOSING.
                if (m_bFPCaptureAutoNext) {
                    btnOK_Click(null);
                }
                // Posted after the flags are set, so by the time INITIALIZED is handled, the image
                // and m_bCaptured are already in place for doFinish.
                transitionToInitialized(null);
            }
            break;

            default:
                showToastOnUiThread("Received unexpected transition to IMAGE_CAPTURED from " + m_savedData.state.toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Accepted from INITIALIZED, CAPTURING and STOPPING_CAPTURE. It marks the break and posts
     * CLOSING, which accepts COMMUNICATION_BREAK as a source.
     */
    private void handleTransitionToCommunicationBreak()
    {
        switch (m_savedData.state)
        {
            case INITIALIZED:
                // fall through
            case CAPTURING:
                // fall through
            case STOPPING_CAPTURE:

            {
                // state data
                m_savedData.state = AppState.COMMUNICATION_BREAK;
                transitionToClosing();
            }
            break;

            default:
                Log.e(Constants.TAG, "Received unexpected transition to COMMUNICATION_BREAK from " + m_savedData.state.toString());
        }
    }

    /**
     * A newly attached scanner only gets a permission request. The count-change callback is what
     * starts the rescan.
     */
    @Override
    public void scanDeviceAttached(int deviceId) {
        if (!m_ibScan.hasPermission(deviceId)) {
            m_ibScan.requestPermission(deviceId);
        }
    }

    @Override
    public void scanDeviceDetached(int deviceId) {
        // not used
    }

    @Override
    public void scanDevicePermissionGranted(int deviceId, boolean permissionGranted) {
        // not used
    }

    /**
     * Every change of the device count restarts detection through REFRESH. How the request is
     * handled depends on the current state, as described in handleTransitionToRefresh.
     */
    @Override
    public void scanDeviceCountChanged(int deviceCount) {
        transitionToRefresh();
    }

    @Override
    public void scanDeviceInitProgress(int deviceIndex, int progressValue) {
        // not used
    }

    /**
     * The exception argument is not inspected. A null device is treated as a failed open and leads
     * through CLOSING back to REFRESH.
     */
    @Override
    public void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException ibse) {
        if (device != null)
            transitionToInitialized(device);
        else
            transitionToClosing();
    }

    /**
     * Shows a toast, then posts COMMUNICATION_BREAK, which closes the device. After that, REFRESH
     * runs again unless the screen is exiting.
     */
    @Override
    public void deviceCommunicationBroken(IBScanDevice device) {
        showToastOnUiThread("Communication break with device", Toast.LENGTH_SHORT);
        transitionToCommunicationBreak();
    }

    @Override
    public void deviceFingerCountChanged(IBScanDevice device, FingerCountState fingerCountState) {
        // not used
    }

    @Override
    public void deviceAcquisitionBegun(IBScanDevice device, ImageType imageType) {
        // not used
    }

    @Override
    public void deviceAcquisitionCompleted(IBScanDevice device, ImageType imageType) {
        // not used
    }

    @Override
    public void deviceFingerQualityChanged(IBScanDevice device, final FingerQualityState fingerQualities[]) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finger quality is not displayed
                for (int i = 0; i < fingerQualities.length; ++i) {
                    switch (fingerQualities[i]) {
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Fits each frame into the preview view while keeping its aspect ratio. The bitmap is built on
     * the callback thread, and only setImageBitmap is posted to the UI thread.
     */
    @Override
    public void deviceImagePreviewAvailable(IBScanDevice device, final ImageData image) {
        // get desired preview image dimensions
        int dstWidth = m_imgPreview.getWidth();
        int dstHeight = m_imgPreview.getHeight();
        // Integer maths picks the limiting side. For example, a 400x500 image in a 300x300 view
        // gives a height of 500*300/400=375, which is more than 300. The width then becomes
        // 400*300/500=240, so the frame is drawn at 240x300.
        int dstHeightTemp = image.height * dstWidth / image.width;
        if (dstHeightTemp > dstHeight) {
            dstWidth = image.width * dstHeight / image.height;
        } else {
            dstHeight = dstHeightTemp;
        }

        // create new scaled preview image
        final Bitmap bitmapScaled;

        // Only roll captures ask the device for rolling data to draw the roll line. This screen
        // sets only flat types, so it takes the plain scaling branch.
        if (m_imageType.equals(ImageType.ROLL_SINGLE_FINGER)) {
            RollingData rollingData;
            try {
                rollingData = m_ibScanDevice.getRollingInfo();
            } catch (IBScanException ibse) {
                rollingData = null;
                Log.e(Constants.TAG, "failure getting rolling line " + ibse.getType().toString());
            }

            if (rollingData != null) {
                bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight,
                        rollingData.rollingState,
                        rollingData.rollingLineX);
            } else {
                bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);
            }
        } else {
            bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);
        }

        if (bitmapScaled != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_savedData.imageBitmap = bitmapScaled;
                    m_imgPreview.setImageBitmap(m_savedData.imageBitmap);
                }
            });
        }
    }

    @Override
    public void deviceImageResultAvailable(IBScanDevice device, ImageData image, ImageType imageType, ImageData[] splitImageArray) {
        // not used
    }

    /**
     * Shows the final image in the preview the same way as a frame, then hands the full image and
     * split images to IMAGE_CAPTURED. The exception and finger-count arguments are not used.
     */
    @Override
    public void deviceImageResultExtendedAvailable(final IBScanDevice device, IBScanException exception, final ImageData image, ImageType imageType, int detectedFingerCount, final ImageData[] splitImageArray, SegmentPosition[] segmentPositionArray) {
        // create new scaled preview image
        int dstWidth = m_imgPreview.getWidth();
        int dstHeight = m_imgPreview.getHeight();
        int dstHeightTemp = image.height * dstWidth / image.width;
        if (dstHeightTemp > dstHeight) {
            dstWidth = image.width * dstHeight / image.height;
        } else {
            dstHeight = dstHeightTemp;
        }

        // Uses the same fit-to-view sizes as the preview callback, without the rolling overlay.
        final Bitmap bitmapScaled = image.toBitmapScaled(dstWidth, dstHeight);
        if (bitmapScaled != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_savedData.imageBitmap = bitmapScaled;
                    m_imgPreview.setImageBitmap(m_savedData.imageBitmap);
                }
            });
        }
        showToastOnUiThread("Image result available", Toast.LENGTH_SHORT);
        // Posted even if no bitmap could be made. The stored result depends only on the image
        // data, not on the preview.
        transitionToImageCaptured(image, imageType, splitImageArray);
    }

    @Override
    public void devicePlatenStateChanged(IBScanDevice device, PlatenState platenState) {
        // not used
    }

    /**
     * Warnings are shown as a toast only. They do not change the state.
     */
    @Override
    public void deviceWarningReceived(IBScanDevice device, IBScanException warning) {
        showToastOnUiThread("Warning received " + warning.getType().toString(), Toast.LENGTH_SHORT);
    }

    public void devicePressedKeyButtons(IBScanDevice device, int pressedKeyButtons)
    {
        showToastOnUiThread("PressedKeyButtons ", Toast.LENGTH_SHORT);
    }

    /**
     * Sets a view's text now or posts it, depending on whether the view has a Handler yet. Only
     * the posted branch also handles a TextSwitcher.
     */
    private void setText(int id, String text) {
        final View v = findViewById(id);
        if (v != null) {
            if (v.getHandler() == null) {
                // Must be on main thread
                ((TextView) v).setText(text);
            } else {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (v instanceof TextView) {
                            ((TextView) v).setText(text);
                        } else if (v instanceof TextSwitcher) {
                            ((TextSwitcher) v).setText(text);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same now-or-post rule as setText. The state handlers and doCapture use it to enable and
     * disable the OK and Capture buttons.
     */
    protected void setViewEnabled(int id, final boolean bEnabled)
    {
        final View v = findViewById(id);
        if (v != null) {
            if (v.getHandler() == null) {
                // Must be on main thread
                v.setEnabled(bEnabled);
            } else {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(bEnabled);
                    }
                });
            }
        }
    }

    /**
     * Sets an image view's bitmap with the same now-or-post rule as setText and setViewEnabled.
     */
    private void setBitmap(int id, Bitmap bitmap)
    {
        final ImageView iv = findViewById(id);
        if (iv != null) {
            if (iv.getHandler() == null) {
                // Must be on main thread
                iv.setImageBitmap(bitmap);
            } else {
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        iv.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    /**
     * Vibrates for the given number of milliseconds. Captures use 300.
     */
    private void doVibrate(long lMilliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(lMilliseconds);
    }
}

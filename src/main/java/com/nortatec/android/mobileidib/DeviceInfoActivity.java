/*
 * Shows read-only device details in a form: the machine name and scanner SDK from the app
 * preferences, the device and SIM serials from the telephony service, and a scanner serial.
 * onCreate loads the preferences and the "DeviceId" intent extra before calling fillInfoFields,
 * which reads both. A failure there is turned into a single alert rather than a crash. The up
 * arrow and the OK button both just close the screen.
 */
package com.nortatec.android.mobileidib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class DeviceInfoActivity extends Activity
{
	private AppPreferences m_oAppPreferences;
	/**
	 * Scanner id received through the intent, shown only when the stored preference id equals one
	 * of the two literals checked in fillInfoFields.
	 */
	private String m_sDeviceId = "";
	private String m_sLastError = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//get application preferences
		m_oAppPreferences = new AppPreferences(getApplicationContext());
		
		//get device id
		m_sDeviceId = getIntent().getStringExtra("DeviceId");

		// A non-zero result means some field could not be filled, and m_sLastError then holds the
		// message shown in the alert.
		if (fillInfoFields() != 0)
			Alert.showInfo(DeviceInfoActivity.this, 
			getResources().getString(R.string.app_name), m_sLastError);
	}
	
	/**
	 * Returns 0 on success or 1 after catching any exception, so fields set before the failure
	 * keep their new text and later ones keep their layout values.
	 */
	private int fillInfoFields()
	{
		try
		{
			TelephonyManager oTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			EditText oEditText = findViewById(R.id.txtPhoneMachineName);
			oEditText.setText(m_oAppPreferences.getMachine());
			
			oEditText = findViewById(R.id.txtPhoneSerialNumber);
			oEditText.setText(oTelephonyManager.getDeviceId());
	
			oEditText = findViewById(R.id.txtPhoneSIM);
			oEditText.setText(oTelephonyManager.getSimSerialNumber());
	
			oEditText = findViewById(R.id.txtScannerSerialNumber);
			// If the stored id equals either literal, the intent's id is shown; any other stored
			// value, including an empty one, is shown as it is.
			if ("ibnoscanner".equals(m_oAppPreferences.getDeviceId()) || "noscanner".equals(m_oAppPreferences.getDeviceId()))
				oEditText.setText(m_sDeviceId);
			else
				oEditText.setText(m_oAppPreferences.getDeviceId());
	
			oEditText = findViewById(R.id.txtScannerSDK);
			oEditText.setText(m_oAppPreferences.getScannerSDK());
		}
		catch (Exception ex)
		{
			m_sLastError = "Error (fillInfoFields): " + ex.getMessage();
			return 1;
		}
		
		return 0;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void btnOK_Click(View v)
	{
		finish();
	}
}

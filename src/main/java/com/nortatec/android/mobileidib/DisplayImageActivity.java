/*
 * Displays one image passed as bytes in the "Image" extra, with the "Name" extra as the action bar
 * subtitle. onCreate decodes the bytes into the image view, scaled to fit and centred. Tapping the
 * image or the up arrow closes the screen.
 */
package com.nortatec.android.mobileidib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class DisplayImageActivity extends Activity
{
	private String m_sName = "";
	private ImageView m_imgImageView;
	private byte [] m_oImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_image);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//Get intent info
    	Intent oIntent = getIntent();
    	m_sName = oIntent.getStringExtra("Name");
    	m_oImage = oIntent.getByteArrayExtra("Image");
    	
		getActionBar().setTitle(R.string.app_name);
		getActionBar().setSubtitle(m_sName);
		
		//Display image
		m_imgImageView = findViewById(R.id.imgImage);
		// Decodes the whole array from offset 0; the extra must be present, because its length is
		// read here.
		m_imgImageView.setImageBitmap(BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length));
		m_imgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
        // Any exception from finish is caught and ignored, so a tap on the image never ends in a
        // crash.
        m_imgImageView.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
                try
                {
                	//Close window
                	finish();
                }
                catch (Exception ex)
                {
                }
            }
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            // Home (the up arrow) just closes this screen; every other item falls through to
	            // the default handling.
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}

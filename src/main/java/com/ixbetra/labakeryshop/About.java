/*
 * Shows the contacto layout as a screen of its own, with no further behaviour.
 */
package com.ixbetra.labakeryshop;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class About extends FragmentActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacto);		
	}

	
}

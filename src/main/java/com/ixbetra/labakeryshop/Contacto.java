/*
 * Shows the contact screen and makes the email text open a chooser for sending a message to the
 * shop's contact address with a preset subject.
 */
package com.ixbetra.labakeryshop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Contacto extends FragmentActivity {
	

	private Context cntx;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacto);	
		// Kept because inside the click listener "this" is the listener, and the toast needs the
		// activity.
		cntx = this;
		TextView tv = (TextView) findViewById(R.id.email);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);  
				// This MIME type limits the chooser to apps that handle email messages.
				i.setType("message/rfc822") ;
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contacto@mail.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "Contacto con LaBakeryShop");
				try {
				    startActivity(Intent.createChooser(i, "Contactar con LaBakeryShop"));
				} catch (ActivityNotFoundException ex) {
				    // When no app can take the intent, a short toast is shown instead.
				    Toast.makeText(cntx, "No hay aplicacion disponible para enviar el email.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		
	}
}

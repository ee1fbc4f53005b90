/*
 * Shared check that a tap on the email view starts a chooser around an ACTION_SEND message
 * carrying the contact address and subject. Contacto and page 2 of Principal4 must both build this
 * same intent.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

/** What tapping the email view asks Android for. */
final class Correo {

	static void compruebaSelector(Intent selector) {
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals("message/rfc822", correo.getType());
		assertArrayEquals(new String[] {"contacto@mail.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Contacto con LaBakeryShop", correo.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}

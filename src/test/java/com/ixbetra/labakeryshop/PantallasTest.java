/*
 * Starts the Contacto and About activities on their own, outside the pager, and checks the email
 * tap and the views About holds.
 */
package com.ixbetra.labakeryshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Contacto and About screens. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	@Test
	public void contactoAbreElSelectorDeCorreoOAvisaSinAppDeCorreo() {
		Contacto contacto = Robolectric.setupActivity(Contacto.class);
		contacto.findViewById(R.id.email).performClick();
		Correo.compruebaSelector(shadowOf(contacto).getNextStartedActivity());
		// No toast appears here, because by default Robolectric starts an activity without
		// checking that anything handles the intent.
		assertNull(ShadowToast.getTextOfLatestToast());

		// With checkActivities on, an intent that no activity handles throws
		// ActivityNotFoundException, and the tap must turn that into the toast below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		contacto.findViewById(R.id.email).performClick();
		assertEquals("No hay aplicacion disponible para enviar el email.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutMuestraLaPantallaDeContacto() {
		About about = Robolectric.setupActivity(About.class);
		assertNotNull(about.findViewById(R.id.email));
		// About holds the contact views too, the settings checkbox included.
		assertNotNull(about.findViewById(R.id.checkAlarmas));
	}
}

/*
 * Checks, under Robolectric, that the private PictureCalendarActivity.buildPublicKey returns
 * Base64 text that parses as an X.509-encoded 2048-bit RSA public key.
 */
package de.quanolin.android.picturecalendar.util.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.quanolin.android.picturecalendar.AppWidgetConfigure_;
import de.quanolin.android.picturecalendar.PictureCalendarActivity;

@RunWith(RobolectricTestRunner.class)
public class EncodedKeyPartsTest {

	@Test
	public void theActivityAssemblesAnRsaPublicKeyFromTheParts() throws Exception {
		// Reflection is needed because buildPublicKey is private. Method.invoke accepts an
		// AppWidgetConfigure_ only because it is a PictureCalendarActivity; any other class would
		// throw IllegalArgumentException.
		Method buildPublicKey = PictureCalendarActivity.class.getDeclaredMethod("buildPublicKey");
		buildPublicKey.setAccessible(true);
		String key = (String) buildPublicKey.invoke(new AppWidgetConfigure_());

		// The prefix and suffix checks make a key that was wrongly joined fail plainly before it
		// is parsed.
		assertTrue(key.startsWith("MIIBIjAN"));
		assertTrue(key.endsWith("IDAQAB"));
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		// The modulus length pins the key size: a shorter or longer key fails here even if it
		// parses.
		assertEquals(2048, publicKey.getModulus().bitLength());
	}
}

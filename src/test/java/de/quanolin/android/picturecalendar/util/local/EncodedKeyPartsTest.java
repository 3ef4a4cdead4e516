package de.quanolin.android.picturecalendar.util.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;

import de.quanolin.android.picturecalendarlib.util.Constants;

public class EncodedKeyPartsTest {

	// PictureCalendarActivity.buildPublicKey does not compile yet: this is its loop
	@Test
	public void thePickedPartsSpellAnRsaPublicKey() throws Exception {
		StringBuffer sb = new StringBuffer();
		int keyIndex = 0;
		for (int i = 0; i < Constants.someIndex.length; i++) {
			keyIndex += Constants.someIndex[i];
			sb.append(EncodedKeyParts.keyParts[keyIndex]);
		}
		String key = sb.toString();

		assertTrue(key.startsWith("MIIBIjAN"));
		assertTrue(key.endsWith("IDAQAB"));
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
		assertEquals(2048, publicKey.getModulus().bitLength());
	}
}

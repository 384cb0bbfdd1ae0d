/*
 * Checks that Encryptor changes the text, turns it back on decryption even with a non-ASCII
 * character in it, and keeps null as null through both calls.
 */
package com.selvavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

	@Test
	public void roundTripHidesTheTextAndKeepsNull() {
		String encrypted = Encryptor.encrypt("pässword");
		assertNotEquals("pässword", encrypted);
		assertEquals("pässword", Encryptor.decrypt(encrypted));
		assertNull(Encryptor.decrypt(Encryptor.encrypt(null)));
	}
}

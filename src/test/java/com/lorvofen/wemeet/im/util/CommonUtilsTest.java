package com.lorvofen.wemeet.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * The API signature is an MD5 of the joined parameters, and a QR card carries its JSON as Base64
 * in the path of a jump URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilsTest {

    @Test
    public void md5IsLowerHexOfUtf8() {
        // Standard MD5 test vectors, expected as lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.md5(""));
    }

    @Test
    public void qrPayloadSurvivesUrlPath() {
        // bytes 0xfb/0xff give '+' and '/' in plain Base64
        String json = "{\"type\":\"1\",\"result\":\"??>>~~\",\"gtype\":\"0\"}";
        String encoded = CommonUtils.base64Encode(json);
        // A jump URL carries the payload in one path segment, so the encoding must not contain
        // '/', '+' or line breaks.
        assertFalse(encoded.contains("/") || encoded.contains("+") || encoded.contains("\n"));
        assertEquals(json, CommonUtils.base64Decode(encoded));
        // Input that is not Base64 decodes to null rather than throwing.
        assertNull(CommonUtils.base64Decode("not*base64"));
    }
}

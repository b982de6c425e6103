/*
 * Checks how ReferralCodeManager splits a code into an eight-character user id and a share suffix,
 * and when it accepts a new user code. Also checks how Event.parseUri turns a link into an in-app
 * path plus the referral code found in its _m parameter. The manager is built around the user code
 * abcdefgh, which every parsed code below begins with.
 */
package co.garlador.garlador;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules of referral codes and of the links that carry them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralRulesTest {
    private final ReferralCodeManager codes = new ReferralCodeManager("abcdefgh");

    @Test
    public void codesSplitIntoUserIdAndShareSuffix() {
        // The first eight characters are the user id and the rest the share id; seven characters
        // are too few to form a code.
        ReferralCode code = codes.parseCode("abcdefgh12cd");
        assertEquals("abcdefgh", code.getUserId());
        assertEquals("12cd", code.getShareId());
        assertEquals("abcdefgh12cd", code.toString());
        assertEquals("", codes.parseCode("abcdefgh").getShareId());
        assertNull(codes.parseCode("abcdefg"));
        assertNull(codes.parseCode(null));
    }

    @Test
    public void onlyAnEightCharacterUserCodeReplacesTheOldOne() {
        codes.setCode("abcdefghi");
        codes.setCode(null);
        // Neither the nine-character code nor null replaced abcdefgh.
        assertEquals("abcdefgh", codes.generateCode().getUserId());
        codes.setCode("12345678");
        ReferralCode generated = codes.generateCode();
        assertEquals("12345678", generated.getUserId());
        // A generated code keeps the user id and adds a four-character share id.
        assertEquals(4, generated.getShareId().length());
    }

    @Test
    public void linksLoseTheirFirstHttpsSegmentAndTheirCode() {
        Event.ParsedLink link = Event.parseUri(Uri.parse("https://share-links.example/v1/level/2?_m=abcdefgh12&x=1#end"), codes);
        // On an https link the first path segment is dropped and the _m parameter removed, while
        // other parameters and the fragment stay.
        assertEquals("/level/2?x=1#end", link.url);
        assertEquals("12", link.referralCode.getShareId());

        assertEquals("/level/2?x=1", Event.parseUri(Uri.parse("https://share-links.example/v1/level/2?x=1&_m=abcdefgh12"), codes).url);
        assertEquals("/", Event.parseUri(Uri.parse("https://share-links.example/v1"), codes).url);
        // Percent-encoded characters stay encoded in the result.
        assertEquals("/bonus%20round?x=a%26b", Event.parseUri(Uri.parse("https://share-links.example/v1/bonus%20round?x=a%26b&_m=abcdefgh12"), codes).url);
        // Other schemes keep the whole path, which does not include the host.
        assertEquals("/level", Event.parseUri(Uri.parse("game://open/level"), codes).url);
        assertNull(Event.parseUri(Uri.parse("game://open/level"), codes).referralCode);
    }
}

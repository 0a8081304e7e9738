/*
 * Checks two helpers of general: the hex form of md5, and cutToOneLine's trimming and shortening.
 */
package hu.fendanex.notificationdecoder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeneralTest {
    @Test
    public void md5KeepsTheLeadingZeroOfEachByte() {
        // The expected digest contains bytes 00 and 04, so hex formatting that drops leading zeros
        // would give fewer than 32 characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", general.md5(""));
    }

    @Test
    public void cutToOneLineCutsOnlyWhatIsLongAfterTrimming() {
        assertEquals("Hello", general.cutToOneLine("Hello                    "));
        // Trimming comes first: "Hello" stays whole, while the 19 trimmed letters become the first
        // 15 plus "...", 18 characters in all.
        assertEquals("abcdefghijklmno...", general.cutToOneLine(" abcdefghijklmnopqrs "));
    }
}

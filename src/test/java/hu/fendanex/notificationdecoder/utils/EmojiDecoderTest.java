/*
 * Checks the two text helpers of emojiDecoder: toText, which writes emoji as codes between bars
 * and evens out spacing, and removeAccents, which turns accented letters into plain ASCII letters.
 */
package hu.fendanex.notificationdecoder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmojiDecoderTest {
    @Test
    public void emojiBecomeCodesWithTidySpaces() {
        // Each code gets a space on both sides, and double spaces shrink to one; a flag pair
        // becomes a code, a heart becomes "<3", and a keycap digit becomes a word code.
        assertEquals("Hi |wave| there", emojiDecoder.toText("Hi\ud83d\udc4bthere"));
        assertEquals("a\n|wave| ", emojiDecoder.toText("a\n\ud83d\udc4b"));
        assertEquals("Go |hu| <3 ", emojiDecoder.toText("Go  \ud83c\udded\ud83c\uddfa\u2764"));
        assertEquals("1 |one| ", emojiDecoder.toText("1 1\u20e3"));
    }

    @Test
    public void accentsBecomePlainLetters() {
        assertEquals("Arvizturo tukorfurogep", emojiDecoder.removeAccents("\u00c1rv\u00edzt\u0171r\u0151 t\u00fck\u00f6rf\u00far\u00f3g\u00e9p"));
        assertEquals("scIiSC", emojiDecoder.removeAccents("\u015f\u00e7\u0130\u0131\u015e\u00c7"));
    }
}

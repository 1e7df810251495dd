/*
 * Checks that Tokenizer keeps empty tokens, throws NoSuchElementException past the last token, and
 * handles its static list helpers, including null input.
 */
package se.pridatra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.Test;

public class TokenizerTest {

    @Test
    public void splitsLineKeepingEmptyTokens() {
        // The four tokens are "12", "", "x" and ""; the trailing separator yields a final empty
        // token.
        Tokenizer tk = new Tokenizer("12,,x,", ',');
        assertEquals(4, tk.countTokens());
        assertEquals(12, tk.nextInt());
        // The second token is empty, so the given default 7 comes back.
        assertEquals(7, tk.nextIntOrDefault(7));
        assertEquals("x", tk.nextToken());
        assertEquals("", tk.nextToken());
        assertFalse(tk.hasMore());
    }

    @Test(expected = NoSuchElementException.class)
    public void readingPastTheEndThrows() {
        Tokenizer tk = new Tokenizer("a", ';');
        tk.nextToken();
        tk.nextToken();
    }

    @Test
    public void listHelpers() {
        // The trimmed first argument takes the place of the list's first entry: " x " with "a;b;c"
        // gives "x;b;c".
        assertEquals("x;b;c", Tokenizer.appendList(" x ", "a;b;c"));
        assertNull(Tokenizer.appendList(null, "a"));
        // The raw Vector holds the comma-separated parts as Strings.
        Vector parts = Tokenizer.splitList("a,b");
        assertEquals(2, parts.size());
        assertEquals("b", parts.elementAt(1));
        assertNull(Tokenizer.splitList(null));
    }
}

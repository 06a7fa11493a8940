/*
 * Checks helper routines in SystemFileSystem.Companion and AppUtils against fixed inputs from
 * LibraryExample: suffix-rule matching, protocol list encoding, HTTP cacheability and write-method
 * rules, null-safe comparison, rounding, Base64 and resource closing. Each test is a table of
 * single calls with no shared state beyond the AppUtils instance.
 */
package app.filesystem;

import static examples.LibraryExample.RULES;
import static examples.LibraryExample.labels;
import static examples.LibraryExample.response;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.AppUtils;
import examples.LibraryExample;

import java.util.Arrays;

import okhttp3.Protocol;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemFileSystemTest {
    private final AppUtils u = AppUtils.INSTANCE;

    @Test
    public void rulesAndProtocols() {
        SystemFileSystem.Companion fs = SystemFileSystem.Companion;
        assertEquals("co.uk", fs.findMatchingRule(RULES, labels("www.example.co.uk"), 2));
        assertEquals("uk", fs.findMatchingRule(RULES, labels("www.example.co.uk"), 3));
        assertEquals("ac", fs.findMatchingRule(RULES, labels("x.ac"), 1));
        assertNull(fs.findMatchingRule(RULES, labels("example.co.uk"), 0));
        assertNull(fs.findMatchingRule(RULES, labels("a.co"), 1));
        assertNull(fs.findMatchingRule(RULES, labels("b.org"), 1));
        // Each protocol name is preceded by its length in one byte, and HTTP/1.0 is left out of
        // the encoding.
        assertArrayEquals(new byte[] {8, 'h', 't', 't', 'p', '/', '1', '.', '1', 2, 'h', '2'},
                fs.encodeProtocols(Arrays.asList(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2)));
    }

    /**
     * Passes the response's own request, so the request side of the cache decision comes from how
     * LibraryExample.response built it.
     */
    private boolean cacheable(Response r) {
        return u.isCacheable(r.request(), r);
    }

    @Test
    public void httpRules() {
        // A 404 is cacheable with no headers, a 500 is not even with max-age, and a 302 is
        // cacheable only once Cache-Control or Expires allows it.
        assertTrue(cacheable(response(404, null)));
        assertFalse(cacheable(response(500, null, "Cache-Control", "max-age=60")));
        assertFalse(cacheable(response(302, null)));
        assertTrue(cacheable(response(302, null, "Cache-Control", "private")));
        assertTrue(cacheable(response(307, null, "Expires", "Thu, 01 Jan 2099 00:00:00 GMT")));
        // no-store, whether in the second argument or in the response's Cache-Control header,
        // blocks caching.
        assertFalse(cacheable(response(200, "no-store")));
        assertFalse(cacheable(response(301, null, "Cache-Control", "no-store")));
        // HEAD counts as a read and OPTIONS as a write; lower-case get is treated as a write too.
        assertFalse(u.isWriteMethod("HEAD"));
        assertTrue(u.isWriteMethod("OPTIONS"));
        assertTrue(u.isWriteMethod("get"));
    }

    @Test
    public void comparingRoundingAndClosing() {
        // null sorts before any value and equals only null.
        assertEquals(-1, u.compareNullable(null, "a"));
        assertEquals(1, u.compareNullable("a", null));
        assertEquals(0, u.compareNullable(null, null));
        // roundToInt clamps out-of-range values to the int limits, rounds -2.5 up to -2 and maps
        // NaN to 0; roundToLong also maps NaN to 0.
        assertEquals(Integer.MAX_VALUE, u.roundToInt(3e9));
        assertEquals(Integer.MIN_VALUE, u.roundToInt(-3e9));
        assertEquals(-2, u.roundToInt(-2.5));
        assertEquals(0, u.roundToInt(Double.NaN));
        assertEquals(0L, u.roundToLong(Double.NaN));
        assertEquals("", u.base64Encode(new byte[0]));
        RuntimeException pending = new RuntimeException("read");
        IllegalStateException closeFailure = new IllegalStateException("close");
        // A close failure is added as suppressed to the pending exception. When close throws the
        // pending exception itself, it is not added to itself, so exactly one suppressed entry
        // remains.
        u.closeResource(LibraryExample.closing("a", closeFailure), pending);
        u.closeResource(LibraryExample.closing("b", pending), pending);
        assertArrayEquals(new Throwable[] {closeFailure}, pending.getSuppressed());
    }
}

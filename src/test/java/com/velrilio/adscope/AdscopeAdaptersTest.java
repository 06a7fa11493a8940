/*
 * Runs AdscopeExample once with System.out redirected into a buffer and restores the real stream
 * in finally, even if the run throws. It then echoes the captured log and checks it for the
 * expected adapter calls and SDK requests: the bid price before load success under client bidding,
 * the reward callback, the three timeouts, both ad sizes and each error code.
 */
package com.velrilio.adscope;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import examples.AdscopeExample;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the app's own Application is not in the build yet
public class AdscopeAdaptersTest {
    @Test
    public void adaptersLoadBidShowAndFail() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            new AdscopeExample().run();
        } finally {
            System.setOut(out);
        }
        String log = buf.toString();
        out.print(log);
        // under client bidding the price comes before load success
        for (String ad : new String[] {"[reward] ", "[express] "}) {
            // Both indexOf calls must find their text; a missing callLoadSuccess gives -1 and
            // fails the comparison.
            int price = log.indexOf(ad + "callLoadBiddingSuccess 150");
            assertTrue(ad, price >= 0 && price < log.indexOf(ad + "callLoadSuccess"));
        }
        assertTrue(log.contains("[reward] callVideoAdReward true"));
        assertTrue(log.contains("timeout=3000ms") && log.contains("timeout=4000ms") && log.contains("timeout=5000ms"));
        assertTrue(log.contains("300x200dp") && log.contains("300.0x250.0dp"));
        for (String code : new String[] {"/141,", "/142,", "/140,", "/144,", "/143,", "{40020,", "{5003,"}) {
            assertTrue(code, log.contains(code));
        }
    }
}

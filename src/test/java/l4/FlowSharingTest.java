/*
 * Checks how commands change the replayCache of one shared t0 object. A new z is built for every
 * call, but the same t0 carries its state from call to call, so each assertion depends on the ones
 * before it.
 */
package l4;

import static org.junit.Assert.assertEquals;

import examples.LibraryExample;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FlowSharingTest {
    @Test
    public void eachCommandActsOnTheSharedFlow() {
        t0 shared = new t0(2);
        new z(0, LibraryExample.UPSTREAM, shared, 0f).run(l0.START, LibraryExample.DONE);
        // Expected: [2f, 3f] after START, unchanged after STOP, [3f, 0f] after
        // STOP_AND_RESET_REPLAY_CACHE with 0f, and [0f, null] when the fourth argument is null.
        assertEquals(Arrays.asList(2f, 3f), shared.replayCache);
        new z(0, LibraryExample.UPSTREAM, shared, 0f).run(l0.STOP, LibraryExample.DONE);
        assertEquals(Arrays.asList(2f, 3f), shared.replayCache);
        new z(0, LibraryExample.UPSTREAM, shared, 0f).run(l0.STOP_AND_RESET_REPLAY_CACHE, LibraryExample.DONE);
        assertEquals(Arrays.asList(3f, 0f), shared.replayCache);
        new z(0, LibraryExample.UPSTREAM, shared, null).run(l0.STOP_AND_RESET_REPLAY_CACHE, LibraryExample.DONE);
        assertEquals(Arrays.asList(0f, null), shared.replayCache);
    }

    @Test
    public void startedModesCollectOrResetThroughCommands() {
        t0 shared = new t0(1);
        new z(1, LibraryExample.UPSTREAM, shared, 0f).run(m0.INSTANCE.getA(), LibraryExample.DONE);
        assertEquals(Collections.singletonList(3f), shared.replayCache);
        // An empty anonymous q0 subclass is passed as a command that is neither the m0 value nor
        // an l0 constant.
        q0 whileSubscribed = new q0() { };
        new z(1, LibraryExample.UPSTREAM, shared, 0f).run(whileSubscribed, LibraryExample.DONE);
        assertEquals(Collections.singletonList(3f), shared.replayCache); // no subscriber: nothing until a START
        // The subscriber count is set and c() is called before the next call; the expected cache
        // still reads [3f].
        shared.subscribers = 1;
        shared.c();
        new z(1, LibraryExample.UPSTREAM, shared, 0f).run(whileSubscribed, LibraryExample.DONE);
        assertEquals(Collections.singletonList(3f), shared.replayCache);
    }
}

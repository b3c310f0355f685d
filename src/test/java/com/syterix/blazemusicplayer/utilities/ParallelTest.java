/*
 * Checks that Parallel.forEach, given three elements whose second throws, comes back within ten
 * seconds without passing the exception on, and still runs the other two.
 */
package com.syterix.blazemusicplayer.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Parallel.forEach, which the library's tag pass runs each file through. */
public class ParallelTest {

    @Test(timeout = 10000)
    public void returnsWhenTheOperationThrows() {
        final AtomicInteger done = new AtomicInteger();
        Parallel.forEach(Arrays.asList(1, 2, 3), x -> {
            if (x == 2) throw new IllegalStateException("unreadable file");
            done.incrementAndGet();
            return null;
        });
        // Elements 1 and 3 each count once; element 2 throws before it counts.
        assertEquals(2, done.get());
    }
}

/*
 * Checks that NamedThreadFactory names threads as prefix-number-thread-count. The count starts at
 * 1 within each factory, and two factories with the same prefix get different numbers.
 */
package com.weltaria.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NamedThreadFactoryTest {
    @Test
    public void namesThreadsPerFactory() {
        Runnable task = () -> { };
        NamedThreadFactory first = new NamedThreadFactory("io");
        NamedThreadFactory second = new NamedThreadFactory("io");
        String a1 = first.newThread(task).getName();
        String a2 = first.newThread(task).getName();
        String b1 = second.newThread(task).getName();

        assertTrue(a1, a1.matches("io-\\d+-thread-1"));
        // The second thread's name differs from the first only in its count.
        assertEquals(a1.replace("-thread-1", "-thread-2"), a2);
        assertTrue(b1, b1.matches("io-\\d+-thread-1"));
        assertNotEquals(a1, b1);
    }
}

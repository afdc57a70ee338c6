/*
 * Checks the small value types: field access and comma-joined toString for Pair and Three, and
 * emptiness rules and the Name[field=value] toString format of Interval and Register.
 */
package ru.torrario.util.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.testng.annotations.Test;

public class TuplesTest {

    @Test
    public void tuplesAndIntervals() {
        Pair<String, Integer> pair = Pair.valueOf("a", 1);
        assertEquals(pair.first, "a");
        assertEquals(pair.toString(), "a,1");
        Three<String, Integer, Boolean> three = Three.valueOf("b", 2, true);
        assertEquals(Arrays.asList(three.first, three.second, three.third), Arrays.asList("b", 2, true));

        // An interval is empty only when both bounds are null; a single bound makes it non-empty.
        assertTrue(new Interval<Integer>(null, null).isEmpty());
        assertFalse(new Interval<Integer>(1, null).isEmpty());
        assertEquals(new Interval<>(1, 5).toString(), "Interval[from=1,to=5]");

        // A register with a null list and null intervals counts as empty.
        Register<Integer> empty = new Register<>(null, null);
        assertTrue(empty.isEmpty());
        Register<Integer> register = new Register<>(Arrays.asList(1, 2), Collections.singletonList(new Interval<>(3, 4)));
        assertFalse(register.isEmpty());
        assertEquals(register.toString(), "Register[list=[1, 2],intervals=[Interval[from=3,to=4]]]");
    }
}

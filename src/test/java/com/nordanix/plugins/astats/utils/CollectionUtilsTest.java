/*
 * Checks two helpers. CollectionUtils.putFirstN copies the first n entries of a map in its
 * iteration order, and putAll adds key/value pairs from a flat array.
 */
package com.nordanix.plugins.astats.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionUtilsTest {

    @Test
    public void putFirstNCopiesTheFirstEntriesInSourceOrder() {
        Map<String, Integer> src = new LinkedHashMap<>();
        src.put("c", 3);
        src.put("a", 1);
        src.put("b", 2);
        Map<String, Integer> dst = new LinkedHashMap<>();

        CollectionUtils.putFirstN(dst, src, 2);
        // LinkedHashMap keeps insertion order, so n=2 takes c and then a.
        assertEquals("{c=3, a=1}", dst.toString());

        Map<String, Integer> none = new HashMap<>();
        // An n of 0 or -1, or a null source, adds nothing.
        CollectionUtils.putFirstN(none, src, 0);
        CollectionUtils.putFirstN(none, src, -1);
        CollectionUtils.putFirstN(none, null, 2);
        assertTrue(none.isEmpty());
    }

    @Test
    public void putAllTakesPairsIgnoringATrailingElementAndNull() {
        Map<String, String> map = new LinkedHashMap<>();
        // Five elements make two pairs, and the odd fifth element is dropped.
        CollectionUtils.putAll(map, new String[] {"k1", "v1", "k2", "v2", "odd"});
        assertEquals("{k1=v1, k2=v2}", map.toString());

        CollectionUtils.putAll(map, null);
        assertEquals(2, map.size());
    }
}

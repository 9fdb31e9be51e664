/*
 * Checks how AbstractClaimProcessor.getMapFromClaimStore reads a claim as a map of string arrays.
 * A missing claim gives an empty map, list values become arrays, array values keep their elements,
 * and a claim that is not a map is refused.
 */
package com.telmerex.ambientdata.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.DefaultClaimStore;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbstractClaimProcessorTest {

    private static final URI MAP = URI.create("test:map");

    /**
     * The empty anonymous subclass only exposes the inherited helper; the base class asks for no
     * method to be implemented.
     */
    private final AbstractClaimProcessor processor = new AbstractClaimProcessor() {
    };

    private final ClaimStore store = new DefaultClaimStore();

    @Test
    public void readsMapsOfStringArraysFromTheStore() {
        // An absent claim gives an empty map rather than null.
        assertTrue(processor.getMapFromClaimStore(store, MAP).isEmpty());

        Map<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList("a", "b"));
        map.put("array", new String[]{"c"});
        store.put(MAP, map);
        Map<String, String[]> result = processor.getMapFromClaimStore(store, MAP);
        // The list of "a" and "b" comes back as a String array with the same elements in the same
        // order.
        assertArrayEquals(new String[]{"a", "b"}, result.get("list"));
        assertArrayEquals(new String[]{"c"}, result.get("array"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAClaimThatIsNoMap() {
        // A list is not a map, so the helper throws IllegalArgumentException.
        store.put(MAP, Collections.singletonList("a"));
        processor.getMapFromClaimStore(store, MAP);
    }
}

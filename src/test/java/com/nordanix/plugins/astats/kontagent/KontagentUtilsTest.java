/*
 * Checks KontagentUtils.prepareParameters. Keys such as st1, v and n stay as they are, while every
 * other key goes into a JSON object that replaces data, Base64-encoded. A map without other keys
 * passes through unchanged. For example, st1, v, data=old and level=12 become st1, v and data
 * holding {"level":"12"}.
 */
package com.nordanix.plugins.astats.kontagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KontagentUtilsTest {

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8 to get the JSON text back.
     */
    private static String decode(String data) {
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }

    @Test
    public void extraKeysGoIntoEncodedJsonDataReplacingAGivenOne() {
        Map<String, String> params = new HashMap<>();
        params.put("st1", "quest");
        params.put("v", "3");
        params.put("data", "old");
        params.put("level", "12");

        Map<String, String> prepared = KontagentUtils.prepareParameters(params);

        assertEquals("quest", prepared.get("st1"));
        assertEquals("3", prepared.get("v"));
        // The three entries are st1, v and the new data. level moved into data, and the given data
        // value is dropped.
        assertEquals(3, prepared.size());
        assertEquals("{\"level\":\"12\"}", decode(prepared.get("data")));
        // The result is a new map, and the input keeps all four of its entries.
        assertEquals("the caller's map is not changed", 4, params.size());
        assertEquals("old", params.get("data"));
    }

    @Test
    public void quotesAndBackslashesInExtraValuesStayValidJson() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("say", "a \"b\" c:\\d");

        // Parsing with JSONObject fails unless the quotes and backslashes were escaped.
        JSONObject data = new JSONObject(decode(KontagentUtils.prepareParameters(params).get("data")));

        assertEquals("a \"b\" c:\\d", data.getString("say"));
    }

    @Test
    public void givenDataWithoutExtraKeysAndEmptyOrNullPassThrough() {
        Map<String, String> params = new HashMap<>();
        params.put("n", "name");
        params.put("data", "raw");
        // The content is equal, though it is not asserted to be the same instance, unlike the
        // empty map below.
        assertEquals(params, KontagentUtils.prepareParameters(params));

        Map<String, String> empty = new HashMap<>();
        assertSame(empty, KontagentUtils.prepareParameters(empty));
        assertNull(KontagentUtils.prepareParameters(null));
    }
}

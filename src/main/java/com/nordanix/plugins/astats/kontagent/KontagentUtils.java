package com.nordanix.plugins.astats.kontagent;

import com.nordanix.plugins.astats.utils.Base64;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class KontagentUtils {
    private static final Collection<String> STANDARD_KEYS = new HashSet<String>(Arrays.asList("st1", "st2",
        "st3", "v", "l", "data", "tu", "n", "s"));

    public static Map<String, String> prepareParameters(Map<String, String> params) {
        // preprocesses the parameters provided by the game into something kontagent will accept
        // if parameters are null, they are returned as-is
        // any parameters that don't match the kontagent spec are dumped into a json object, encoded and posted into the 'data' field, replacing it if it already exists

        String dataString = null;
        // The caller's own "data" value is remembered so it can be told apart from a JSON string
        // built by filterParameters.
        if (params != null) {
            dataString = params.get("data");
        }

        // A non-empty input comes back as a new map, so the put below never alters the caller's
        // map.
        params = filterParameters(params);

        if (params != null) {
            String filteredDataString = params.get("data");
            // A caller-supplied "data" passes through unencoded when there are no extra keys. Any
            // extra keys replace it with the encoded JSON.
            if (filteredDataString != null && !filteredDataString.equals(dataString)) {
                // only encode if the data key was built from the filtered parameters
                params.put("data", encodeData(filteredDataString));
            }
        }

        return params;
    }

    /**
     * e.g. {"st1":"a","level":"3"} becomes st1=a, data={"level":"3"}. Entries join in the source
     * map's iteration order.
     */
    public static Map<String, String> filterParameters(Map<String, String> params) {
        // the ordering of the params isn't important
        // i.e. {"level":"3"} and {"test":"you"} could be either "level:3,test:you" or "test:you,level:3"
        // it's key:value, not key:value:key:value

        if (params != null && params.size() != 0) {
            // these are the acceptable values, everything else gets dumped into data
            // add each other key to the json string, don't add a comma if it's first

            int dataSet   = 0;
            String dataStr  = "{";
            Map<String, String> inputData = new HashMap<String, String>();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                // "data" is a standard key, so a caller's value is copied here and then
                // overwritten below if any extra key exists.
                if (STANDARD_KEYS.contains(entry.getKey())) {
                    // valid, just copy over
                    inputData.put(entry.getKey(), entry.getValue());
                } else {
                    // not valid, add to json data object
                    if (dataSet > 0) {
                        dataStr += ",";
                    }
                    dataStr += JSONObject.quote(entry.getKey()) + ":" + JSONObject.quote(String.valueOf(entry.getValue()));

                    ++dataSet;
                }
            }
            dataStr += "}";

            // With no extra keys, no "data" entry is added.
            if (dataSet > 0) {
                inputData.put("data", dataStr);
            }

            params = inputData;
        }

        return params;
    }

    public static String encodeData(String data) {
        byte[] byteData = null;
        try {
            byteData = data.getBytes("UTF-8");
        } catch (Exception e) {
            // byteData stays null if it fails
        }
        return Base64.encode(byteData);
    }
}

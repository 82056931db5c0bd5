// Stand-in for the framework's vn.jalteno.data.dbms.nonRelational.NRDbClient: an in-memory
// key-value store of JSON values, with optional expiry.
package vn.jalteno.data.dbms.nonRelational;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vn.jalteno.Result;
import vn.jalteno.ResultCode;
import vn.jalteno.data.json.JSONObject;

public class NRDbClient {
    private record Entry(String value, long expiresAt) {
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Success with a copy of the stored value; NotFound when the key is absent or expired.
     */
    public Result<JSONObject> get(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            return new Result<>(ResultCode.NotFound, key + " not found");
        }
        return new Result<>(ResultCode.Success, JSONObject.fromString(entry.value), null);
    }

    public Result<Void> put(String key, JSONObject value) {
        entries.put(key, new Entry(value.toString(), Long.MAX_VALUE));
        return new Result<>(ResultCode.Success);
    }

    /**
     * Stores the value for the given number of seconds, replacing any value under the key.
     */
    public Result<Void> insertCache(String key, JSONObject value, int secondsToLive) {
        entries.put(key, new Entry(value.toString(), System.currentTimeMillis() + secondsToLive * 1000L));
        return new Result<>(ResultCode.Success);
    }
}

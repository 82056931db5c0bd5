/*
 * Reads and updates per-card payment counters stored as JSON under a string key.
 */
package vn.jalteno.payment;

import vn.jalteno.Result;
import vn.jalteno.data.json.JSONObject;

public interface CardPaymentCounter {
    Result<JSONObject> getCurrentValue(String key);
    void increase(String key, JSONObject counterInfo);
}

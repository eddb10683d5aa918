/*
 * Engine stand-in: the engine's call log result list, kept under the handle the engine passes;
 * each record is [number, date, type, duration].
 */
package engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.CallLogImpl")
public class ShadowCallLogImpl {

    @Implementation
    protected static void addRecordToResult(long result, String number, long date, int type, int duration) {
        Engine.log("addRecordToResult", result, number, date, type, duration);
        Records.list(result, "records").add(Arrays.<Object>asList(number, date, type, duration));
    }
}

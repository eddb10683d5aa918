/*
 * Engine stand-in: the engine's SMS and MMS result list, kept under the handle the engine passes.
 * An SMS record is [sender, date, dateSent, body, type, isUnread], an MMS record
 * [id, addresses, date, dateSent, text, type, isUnread], an attachment [contentType, bytes].
 */
package engine;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.SMSLogImpl")
public class ShadowSMSLogImpl {

    @Implementation
    protected static void addRecordToResult(long result, String sender, long date, long dateSent, String body, int type, int isUnread) {
        Engine.log("addRecordToResult", result, sender, date, dateSent, body, type, isUnread);
        Records.list(result, "records").add(Arrays.<Object>asList(sender, date, dateSent, body, type, isUnread));
    }

    @Implementation
    protected static void addMMSRecord(long result, String id, String[] addresses, long date, long dateSent, String text, int type, int isUnread) {
        Engine.log("addMMSRecord", result, id, addresses, date, dateSent, text, type, isUnread);
        Records.list(result, "records").add(Arrays.<Object>asList(id, Arrays.asList(addresses), date, dateSent, text, type, isUnread));
    }

    @Implementation
    protected static void addMMSAttachment(long result, String contentType, byte[] data) {
        Engine.log("addMMSAttachment", result, contentType, data);
        Records.list(result, "attachments").add(Arrays.<Object>asList(contentType, data));
    }
}

/*
 * Engine stand-in: the engine's contact records. A contact is kept under the handle the engine
 * passes: its names, organization, note, birthday and photo as values, and its phones, e-mails,
 * addresses, IMs, URLs, events and relations as lists of element handles. An element keeps its
 * type index (or custom label), its raw provider type, its value and, for an IM, its protocol.
 * Account lists and account pairs are kept the same way.
 */
package engine;

import android.location.Address;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.ContactManagerImpl")
public class ShadowContactManagerImpl {

    private static String get(String name, long contact) {
        Engine.log("Get" + name, contact);
        return (String) Records.get(contact, name);
    }

    private static void set(String name, long contact, Object value, String column) {
        Engine.log("Set" + name, contact, value, column);
        Records.put(contact, name, value);
    }

    private static long add(String list, long contact, int type, String label, boolean custom, Object value) {
        long element = Engine.newHandle();
        Records.put(element, "type", type);
        Records.put(element, "label", label);
        Records.put(element, "custom", custom);
        Records.put(element, "value", value);
        Records.list(contact, list).add(element);
        return element;
    }

    private static long[] elements(String list, long contact) {
        Engine.log("Get" + list, contact);
        List<Object> handles = Records.list(contact, list);
        long[] result = new long[handles.size()];
        for (int i = 0; i < result.length; i++) result[i] = (Long) handles.get(i);
        return result;
    }

    private static Object element(String name, long element, String key) {
        Engine.log(name, element);
        return Records.get(element, key);
    }

    @Implementation
    protected static void InsertAccountToArray(long list, int i, String name, String type) {
        Engine.log("InsertAccountToArray", list, i, name, type);
        Records.list(list, "accounts").add(i, name + "/" + type);
    }

    @Implementation
    protected static void SetAccountData(long pair, String name, String type) {
        Engine.log("SetAccountData", pair, name, type);
        Records.put(pair, "account", name + "/" + type);
    }

    @Implementation
    protected static void SetContactAccount(long contact, String name, String type) {
        Engine.log("SetContactAccount", contact, name, type);
        Records.put(contact, "account", name + "/" + type);
    }

    @Implementation protected static String GetFirstName(long c) { return get("FirstName", c); }
    @Implementation protected static void SetFirstName(long c, String v, String column) { set("FirstName", c, v, column); }
    @Implementation protected static String GetMiddleName(long c) { return get("MiddleName", c); }
    @Implementation protected static void SetMiddleName(long c, String v, String column) { set("MiddleName", c, v, column); }
    @Implementation protected static String GetLastName(long c) { return get("LastName", c); }
    @Implementation protected static void SetLastName(long c, String v, String column) { set("LastName", c, v, column); }
    @Implementation protected static String GetPhoneticFirstName(long c) { return get("PhoneticFirstName", c); }
    @Implementation protected static void SetPhoneticFirstName(long c, String v, String column) { set("PhoneticFirstName", c, v, column); }
    @Implementation protected static String GetPhoneticMiddleName(long c) { return get("PhoneticMiddleName", c); }
    @Implementation protected static void SetPhoneticMiddleName(long c, String v, String column) { set("PhoneticMiddleName", c, v, column); }
    @Implementation protected static String GetPhoneticLastName(long c) { return get("PhoneticLastName", c); }
    @Implementation protected static void SetPhoneticLastName(long c, String v, String column) { set("PhoneticLastName", c, v, column); }
    @Implementation protected static String GetPrefix(long c) { return get("Prefix", c); }
    @Implementation protected static void SetPrefix(long c, String v, String column) { set("Prefix", c, v, column); }
    @Implementation protected static String GetSuffix(long c) { return get("Suffix", c); }
    @Implementation protected static void SetSuffix(long c, String v, String column) { set("Suffix", c, v, column); }
    @Implementation protected static String GetNickName(long c) { return get("NickName", c); }
    @Implementation protected static void SetNickName(long c, String v, String column) { set("NickName", c, v, column); }
    @Implementation protected static String GetOrganization(long c) { return get("Organization", c); }
    @Implementation protected static void SetOrganization(long c, String v, String column) { set("Organization", c, v, column); }
    @Implementation protected static String GetDepartment(long c) { return get("Department", c); }
    @Implementation protected static void SetDepartment(long c, String v, String column) { set("Department", c, v, column); }
    @Implementation protected static String GetJobTitle(long c) { return get("JobTitle", c); }
    @Implementation protected static void SetJobTitle(long c, String v, String column) { set("JobTitle", c, v, column); }
    @Implementation protected static String GetNote(long c) { return get("Note", c); }
    @Implementation protected static void SetNote(long c, String v, String column) { set("Note", c, v, column); }

    @Implementation
    protected static long GetBirthday(long c) {
        Engine.log("GetBirthday", c);
        Object birthday = Records.get(c, "Birthday");
        return birthday == null ? Long.MIN_VALUE : (Long) birthday;
    }

    @Implementation protected static void SetBirthday(long c, long v, String column) { set("Birthday", c, v, column); }

    @Implementation
    protected static byte[] GetPhoto(long c) {
        Engine.log("GetPhoto", c);
        return (byte[]) Records.get(c, "Photo");
    }

    @Implementation protected static void SetPhoto(long c, byte[] v, String column) { set("Photo", c, v, column); }

    @Implementation protected static long[] GetPhoneNumbers(long c) { return elements("PhoneNumbers", c); }
    @Implementation protected static long[] GetEmails(long c) { return elements("Emails", c); }
    @Implementation protected static long[] GetAddresses(long c) { return elements("Addresses", c); }
    @Implementation protected static long[] GetIMs(long c) { return elements("IMs", c); }
    @Implementation protected static long[] GetURLs(long c) { return elements("URLs", c); }
    @Implementation protected static long[] GetEvents(long c) { return elements("Events", c); }
    @Implementation protected static long[] GetRelations(long c) { return elements("Relations", c); }

    @Implementation
    protected static void AddPhoneNumberI(long c, int index, String value, String column) {
        Engine.log("AddPhoneNumberI", c, index, value, column);
        add("PhoneNumbers", c, index, null, false, value);
    }

    @Implementation
    protected static void AddPhoneNumberSpec(long c, int index, String value, String column, int type) {
        Engine.log("AddPhoneNumberSpec", c, index, value, column, type);
        Records.put(add("PhoneNumbers", c, index, null, false, value), "spec", type);
    }

    @Implementation
    protected static void AddPhoneNumberS(long c, String label, String value, String column) {
        Engine.log("AddPhoneNumberS", c, label, value, column);
        add("PhoneNumbers", c, 0, label, true, value);
    }

    @Implementation
    protected static void AddEmailI(long c, int index, String value, String column) {
        Engine.log("AddEmailI", c, index, value, column);
        add("Emails", c, index, null, false, value);
    }

    @Implementation
    protected static void AddEmailS(long c, String label, String value, String column) {
        Engine.log("AddEmailS", c, label, value, column);
        add("Emails", c, 0, label, true, value);
    }

    @Implementation
    protected static void AddAddressI(long c, int index, Address value, String column) {
        Engine.log("AddAddressI", c, index, value, column);
        add("Addresses", c, index, null, false, value);
    }

    @Implementation
    protected static void AddAddressS(long c, String label, Address value, String column) {
        Engine.log("AddAddressS", c, label, value, column);
        add("Addresses", c, 0, label, true, value);
    }

    @Implementation
    protected static void AddIMI(long c, int index, String protocol, String id, String column) {
        Engine.log("AddIMI", c, index, protocol, id, column);
        Records.put(add("IMs", c, index, null, false, id), "protocol", protocol);
    }

    @Implementation
    protected static void AddIMS(long c, String label, String protocol, String id, String column) {
        Engine.log("AddIMS", c, label, protocol, id, column);
        Records.put(add("IMs", c, 0, label, true, id), "protocol", protocol);
    }

    @Implementation
    protected static void AddURLI(long c, int index, String value, String column) {
        Engine.log("AddURLI", c, index, value, column);
        add("URLs", c, index, null, false, value);
    }

    @Implementation
    protected static void AddURLS(long c, String label, String value, String column) {
        Engine.log("AddURLS", c, label, value, column);
        add("URLs", c, 0, label, true, value);
    }

    @Implementation
    protected static void AddEvent(long c, String label, long date, String column) {
        Engine.log("AddEvent", c, label, date, column);
        add("Events", c, 0, label, true, date);
    }

    @Implementation
    protected static void AddRelationI(long c, int index, String value, String column) {
        Engine.log("AddRelationI", c, index, value, column);
        add("Relations", c, index, null, false, value);
    }

    @Implementation
    protected static void AddRelationS(long c, String label, String value, String column) {
        Engine.log("AddRelationS", c, label, value, column);
        add("Relations", c, 0, label, true, value);
    }

    @Implementation protected static int GetElementTypeInteger(long e) { return (Integer) element("GetElementTypeInteger", e, "type"); }
    @Implementation protected static String GetElementTypeString(long e) { return (String) element("GetElementTypeString", e, "label"); }
    @Implementation protected static boolean isElementStringType(long e) { return (Boolean) element("isElementStringType", e, "custom"); }
    @Implementation protected static String GetElementValue(long e) { return (String) element("GetElementValue", e, "value"); }
    @Implementation protected static Address GetAddressElementValue(long e) { return (Address) element("GetAddressElementValue", e, "value"); }
    @Implementation protected static long GetEventElementValue(long e) { return (Long) element("GetEventElementValue", e, "value"); }
    @Implementation protected static int GetImElementTypeInteger(long e) { return (Integer) element("GetImElementTypeInteger", e, "type"); }
    @Implementation protected static String GetImElementTypeString(long e) { return (String) element("GetImElementTypeString", e, "label"); }
    @Implementation protected static boolean isImElementStringType(long e) { return (Boolean) element("isImElementStringType", e, "custom"); }
    @Implementation protected static String GetImElementId(long e) { return (String) element("GetImElementId", e, "value"); }
    @Implementation protected static String GetImElementImType(long e) { return (String) element("GetImElementImType", e, "protocol"); }

    @Implementation
    protected static int GetElementTypeSpec(long e) {
        Object spec = element("GetElementTypeSpec", e, "spec");
        return spec == null ? -1 : (Integer) spec;
    }
}

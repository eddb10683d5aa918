/*
 * Drives the telephony helpers: dialing, sending SMS one by one or through a chooser, and the
 * receivers and call-log observer that report call states and incoming SMS to the engine with the
 * instance number they were created with. The static helpers broadcast through the app activity
 * and then idle the main looper, so receivers and observers have run before each assertion.
 * states() packs arguments 0, 1, 3 and 4 of each NativePhoneStateChanged call into one string so
 * that a whole call sequence is compared as one list.
 */
package com.e1c.mobile;

import static com.e1c.mobile.TestProvider.add;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import engine.Engine;
import engine.SmsService;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

	/**
	 * sendBroadcast only queues delivery here; idling the main looper runs the receivers.
	 */
	static void send(Intent intent) {
		App.sActivity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void state(String state, String number) {
		send(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state).putExtra("incoming_number", number));
	}

	/**
	 * The log row copies the value the engine got as argument 2 of the last state call, so the
	 * observer finds the row for this call; TestProvider.insert notifies observers, and the idle
	 * lets that notification run.
	 */
	static void outgoingCallThatTheLogEnds(String number) {
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		add("content://call_log/calls", "number", number, "date", Engine.last("NativePhoneStateChanged").arg(2), "duration", 42);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> states() {
		List<String> states = new ArrayList<>();
		// Argument 2, the value copied into the log row, is left out.
		for (Engine.Call c : Engine.find("NativePhoneStateChanged")) states.add(c.arg(0) + " " + c.arg(1) + " " + c.arg(3) + " " + c.arg(4));
		return states;
	}

	@Test
	public void dialAndSendMessagesToSeveralNumbersOrThroughTheChooser() throws Exception {
		App app = Start.launch("").get();
		SmsService.install();
		assertTrue(TelephonyToolsImpl.supportTelephony());
		// false dials with ACTION_DIAL and a tel: URI; true places the call with ACTION_CALL.
		TelephonyToolsImpl.dialNumber("+100", false);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:+100", dial.getAction() + " " + dial.getData());
		TelephonyToolsImpl.dialNumber("+100", true);
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

		// 77 is the number this instance reports as the engine's first argument.
		TelephonyToolsImpl tools = new TelephonyToolsImpl(77);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2", "+3"}, "hello", null, false);
		List<String> sent = new ArrayList<>();
		// If all three messages were sent at once only "+3" would be seen, so the list of all
		// three in order shows each recipient gets its message only after the previous send result
		// comes back; the loop stops at four so that a sender that keeps sending cannot spin
		// forever.
		for (ShadowSmsManager.TextMultipartParams p; sent.size() < 4 && (p = sms.getLastSentMultipartTextMessageParams()) != null; ) {
			sms.clearLastSentMultipartTextMessageParams();
			sent.add(p.getDestinationAddress() + p.getParts());
			if (p.getSentIntents() != null) p.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(asList("+1[hello]", "+2[hello]", "+3[hello]"), sent);

		// A binary attachment gets a numeric name with the extension for its MIME type.
		String file = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {1, 2}, "image/png");
		assertTrue(file, file.matches(".*/attachments/\\d+\\.png"));
		// The attachments come as path and MIME type pairs; "/none" does not exist and is dropped,
		// and with the chooser the real intent travels in the chooser's EXTRA_INTENT.
		TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "hi", new String[] {file, "image/png", "/none", "text/plain"}, true);
		Intent target = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Recipients are joined with ";" in "address", the text goes in "sms_body", and the PNG
		// travels as a content URI.
		assertEquals(asList(Intent.ACTION_SEND_MULTIPLE, "image/png", "+1;+2", "hi", asList(Utils.createUri(file))),
				asList(target.getAction(), target.getType(), target.getStringExtra("address"), target.getStringExtra("sms_body"),
						target.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
		assertEquals("content", Utils.createUri(file).getScheme());
		// Without attachments the target is an smsto: URI with the joined numbers.
		TelephonyToolsImpl.sendMessage(new String[] {"+1", "+2"}, "hi", null, true);
		target = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("smsto:+1;+2 hi", target.getDataString() + " " + target.getStringExtra("sms_body"));
		tools.unregisterReceivers();
	}

	@Test
	public void callStatesAndIncomingSmsReachTheEngineUntilUnregistered() throws Exception {
		ActivityController<App> controller = Start.launch("");
		// The call log provider must exist before the instance starts observing it.
		TestProvider.register("call_log");
		TelephonyToolsImpl tools = new TelephonyToolsImpl(77);
		state("RINGING", "+500");
		state("OFFHOOK", "+500");
		state("IDLE", "+500");
		state("RINGING", "+600");
		state("IDLE", "+600");
		outgoingCallThatTheLogEnds("+700");
		// Trace: +500 rings, is answered and hangs up, giving states 0, 1 and 3 with a final field
		// of 1; +600 rings and goes idle without being answered, giving 0 and then 3 with a final
		// field of 2; the outgoing +700 gives 2 and then 4 from the log, with a final field of 0.
		assertEquals(asList("77 +500 0 1", "77 +500 1 1", "77 +500 3 1", "77 +600 0 1", "77 +600 3 2", "77 +700 2 0", "77 +700 4 0"), states());
		// an SMS-DELIVER PDU from +12345678901 with the UCS-2 text "Hi"
		byte[] pdu = new BigInteger("100040B912143658709F10008520121310000000400480069", 16).toByteArray();
		// The "pdus" extra holds one byte array per PDU; the BigInteger's first byte is dropped
		// before sending.
		send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {java.util.Arrays.copyOfRange(pdu, 1, pdu.length)}));
		// The first three arguments are the instance number, the sender and the decoded text.
		assertEquals("[77, +12345678901, Hi]", asList(Engine.last("NativeOnSmsReceive").args).subList(0, 3).toString());

		tools.unregisterReceivers();
		Engine.clear();
		// After unregistering, a ringing call no longer reaches the engine.
		state("RINGING", "+800");
		assertFalse(Engine.called("NativePhoneStateChanged"));
		// A new instance starts reporting under its own number, 78.
		new TelephonyToolsImpl(78);
		outgoingCallThatTheLogEnds("+900");
		assertEquals(asList("78 +900 2 0", "78 +900 4 0"), states());
		new TelephonyToolsImpl(79).unregisterReceivers(); // 78 keeps the call log observer
		Engine.clear();
		// Every report still carries 78, and a caller without a number is reported as null.
		state("RINGING", null); // a hidden caller, then another call
		state("RINGING", "+901");
		outgoingCallThatTheLogEnds("+902");
		assertEquals(asList("78 null 0 1", "78 +901 0 1", "78 +902 2 0", "78 +902 4 0"), states());
		// Destroying the activity empties TelephonyToolsImpl.instances, including 78, which the
		// test never unregistered.
		controller.pause().stop().destroy();
		assertTrue(TelephonyToolsImpl.instances.isEmpty());
	}
}

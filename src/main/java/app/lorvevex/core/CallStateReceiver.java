/*
 * Tracks the phone's call state from broadcasts that carry a state string and an incoming number.
 * For incoming calls it calls onCallEvent with the caller's number and the time ringing began. The
 * progress of a call is kept in static fields shared by every receiver instance. The switch only
 * runs when the state changes, and pendingAction holds an event until a later broadcast supplies
 * the number.
 */
package app.lorvevex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class CallStateReceiver extends BroadcastReceiver {
    /**
     * The state from the previous broadcast; it is what lets the code tell an answered or
     * unanswered incoming call apart from an outgoing one.
     */
    public static int lastState = TelephonyManager.CALL_STATE_IDLE;
    public static Date callStartTime;
    public static boolean inCall;
    public static String phoneNumber;

    /**
     * 0 means nothing is waiting, 1 means an incoming call whose number is not yet known, and 2
     * means an outgoing call in the same case.
     */
    public static Byte pendingAction = 0;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String stateStr = intent.getExtras().getString("state");
        final String number = intent.getExtras().getString("incoming_number");
        // An unrecognised state string leaves state at 0, the value of CALL_STATE_IDLE, so it is
        // handled as idle.
        int state = 0;

        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        }
        else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }

        if (number != null) {
            phoneNumber = number;
        }

        if (lastState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: // RINGING - Incoming call
                    inCall = true;
                    callStartTime = new Date();
                    // This takes the broadcast's number even when it is null, which drops any
                    // number left over from an earlier call.
                    phoneNumber = number;
                    if (phoneNumber != null) {
                        onCallEvent(context, phoneNumber, callStartTime);
                    }
                    else {
                        pendingAction = 1;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK: // OFFHOOK
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        // Incoming call answered: nothing to do
                    }
                    else {
                        // Outgoing call
                        inCall = false;
                        callStartTime = new Date();
                        phoneNumber = number;
                        if (phoneNumber == null) {
                            pendingAction = 2;
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE: // IDLE
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        // Ringing stopped without an answer: nothing to do
                    }
                    else if (inCall) {
                        final Date incomingCallEndTime = new Date();
                    }
                    else {
                        final Date outgoingCallEndTime = new Date();
                    }
                    pendingAction = 0;
                    break;
            }

            lastState = state;
        }

        // Example: a first RINGING broadcast without a number sets pendingAction to 1. A second
        // RINGING broadcast carrying 5551234 causes no state change but does set phoneNumber, so
        // this block calls onCallEvent with that number and the first broadcast's start time. An
        // action of 2 is only cleared.
        if (pendingAction != 0 && phoneNumber != null) {
            final byte action = pendingAction;
            final String number2 = phoneNumber;
            final Date dt = callStartTime;

            if (action == 1) {
                onCallEvent(context, number2, dt);
            }

            pendingAction = 0;
        }
    }

    public void onCallEvent(final Context context, final String phoneNumber, final Date dt) {

    }
}

package com.galnolio.lorvevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import app.lorvevex.core.SmsImporter;

/**
 * Acts only on incoming SMS broadcasts.
 */
public class SmsListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		String messageBody;
		try {
			Object[] pdu = (Object[]) bundle.get("pdus");
			if (pdu.length == 0) {
				return;
			}
			SmsMessage[] messages = new SmsMessage[pdu.length];
			for (int i = 0; i < messages.length; i++) {
				messages[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
				messageBody = messages[i].getMessageBody();
			}
			// When the import reports new messages and neither MessagesActivity nor
			// DataViewActivity is showing, the login screen opens in a new, cleared task.
			if (new SmsImporter(context).importSms(false)) {
				if (!MessagesActivity.appVisible && !DataViewActivity.resumed) {
					final Intent newIntent = new Intent(context, LoginActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(newIntent);
				}
			}
		} catch(Exception e) {
			e.toString();
		}
	}
}

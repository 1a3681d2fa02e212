package com.sytera.avnotificationssdkandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AVNotificationsAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

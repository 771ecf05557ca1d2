package com.dravira.ecalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravira.ecalendar.AlarmUtils;

public class StartupReceiver extends BroadcastReceiver {
    /**
     * This receiver is used to set all reminder and load auto-sync alarm to AlarmManager at startup.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms are cleared on reboot, so reminders and auto-sync are scheduled again here.
        AlarmUtils.setAllReminder(context);
        AlarmUtils.loadAutoSync(context);
    }
}

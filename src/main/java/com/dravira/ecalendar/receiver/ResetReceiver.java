package com.dravira.ecalendar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravira.ecalendar.AlarmUtils;

public class ResetReceiver extends BroadcastReceiver {
    /**
     * This receiver is used to set/reset all reminder and auto-sync alarms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // reset all reminder
        AlarmUtils.cancelAllReminder(context);
        // Cancel before setting, so every alarm is rebuilt from current data rather than added on
        // top of existing ones.
        AlarmUtils.setAllReminder(context);
        // reset all auto-sync alarm
        AlarmUtils.cancelAutoSync(context);
        AlarmUtils.setAutoSync(context);
    }

}

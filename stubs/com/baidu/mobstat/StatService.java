package com.baidu.mobstat;

import android.content.Context;

/** Stand-in for an outside usage-statistics (analytics) service, which no registry here serves: it records and sends nothing. */
public class StatService {

    public static void setAuthorizedState(Context context, boolean authorized) {
    }

    public static void start(Context context) {
    }
}

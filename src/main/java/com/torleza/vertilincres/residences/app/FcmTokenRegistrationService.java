/*
 * An IntentService whose worker thread takes the name given in the constructor; each started
 * intent is delivered to onHandleIntent on that thread.
 */
package com.torleza.vertilincres.residences.app;

import android.app.IntentService;
import android.content.Intent;

public class FcmTokenRegistrationService extends IntentService {

    public FcmTokenRegistrationService() {
        super("FcmTokenRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}

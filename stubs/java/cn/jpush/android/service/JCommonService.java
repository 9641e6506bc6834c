// Stand-in for the JPush client, written for this project: the service the app subclasses for its
// manifest entry. There is no push connection here, so it does nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

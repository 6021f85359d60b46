package com.cynelor.lagust12offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache: it answers each request with local broadcasts that carry
 * the request's extras, where AudioCacheService listens, and knows when it was stopped mid-way.
 */
abstract class AudioCacheWorker extends IntentService {

    volatile boolean stopped;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * @return a broadcast of the action with the request's extras
     */
    static Intent result(Intent request, String action) {
        Intent intent = new Intent(action).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    final void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

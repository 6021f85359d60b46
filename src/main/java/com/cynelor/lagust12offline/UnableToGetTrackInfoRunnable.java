/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.cynelor.lagust12offline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audio556689 _parent;
    
    UnableToGetTrackInfoRunnable(Audio556689 parent) {
        _parent = parent;
    }
    
    public final void run() {
        _parent.removeDialog(3);
        Toast.makeText(_parent,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

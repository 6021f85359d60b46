package com.cynelor.lagust12offline;

/**
 * Hands the remote metadata of an audio item to the activity. For the error codes -3 and -1 the
 * text passed with the error is kept on the activity.
 */
final class TrackInfoResultListener implements RemoteMetadataTask.ResultListener {
    
    final Audio556689 _parent;
    final AudioItem _audioItem;
    
    TrackInfoResultListener(Audio556689 parent, AudioItem audioItem) {
        _parent = parent;
        _audioItem = audioItem;
    }

    @Override
    public final void onError(String uriWithKnownError, int code) {
        // Other codes are ignored. Each later -3 or -1 error overwrites the stored text.
        if (code == -3 || code == -1) {
            _parent.lastBadHtml = uriWithKnownError;
        }
    }
    
    @Override
    public final void onResult(RemoteMetadata trackInfo) {
        // The audio item given at construction is passed along with the result.
        _parent.showTrackInfo(_audioItem, trackInfo);
    }

}

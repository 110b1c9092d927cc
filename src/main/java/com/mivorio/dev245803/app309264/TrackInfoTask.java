package com.mivorio.dev245803.app309264;

import android.os.AsyncTask;

/**
 * The common base of the track info lookups (MetadataTask, AssetInfoTask, RemoteInfoTask), so a
 * screen can hold whichever one runs in one field and cancel it. A cancelled lookup never calls
 * its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.selroren.dsfchgktjigbf;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks and the type of each screen's task field. The screens call the
 * field's raw execute with a String (a url or path) or an AssetFileDescriptor; the task reads the
 * first one and reports from onPostExecute, on the main thread. cancel(true) stops the task: a
 * cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * final, so subclasses supply only read(). execute needs at least one argument, and any after
     * the first are ignored.
     */
    @Override
    protected final R doInBackground(P... params)
    {
        // A raw execute(x) hands over an Object[], not a P[]; only the element itself is cast.
        return read(params[0]);
    }

    /** Runs in the background; gives the result for the source, or null when it has none. */
    abstract R read(P source);
}

// Stand-in for the Adobe AIR runtime's FREContext (com.adobe.fre). On a device the runtime gives the
// context its Activity and carries status events to the ActionScript side; here whoever plays the
// runtime (the example, a test) sets both. Not part of the extension's jar.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {

    private Activity activity;
    private BiConsumer<String, String> statusListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** The runtime's part: the Activity that the AIR application runs in. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** The runtime's part: who receives the status events (code, level). */
    public void setStatusListener(BiConsumer<String, String> statusListener) {
        this.statusListener = statusListener;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        if (statusListener != null) {
            statusListener.accept(code, level);
        }
    }
}

/*
 * Gives every ActivityLifecycleCallbacks method an empty body, so a subclass registered with the
 * Application still receives all events but acts only on those it overrides.
 */
package com.elvenor.advlib.__remote__.ui.front;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 子类只需覆盖关心的回调
 */
public abstract class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * outState is left untouched unless a subclass writes to it.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

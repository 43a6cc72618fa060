/* Stand-in for React Native's ReactActivityDelegate: starts the application's ReactHost and hands
 * the activity's life-cycle and results to it. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;

    /**
     * mainComponentName is ignored here, while React Native's delegate loads that JS component.
     */
    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) mActivity.getApplication()).getReactHost();
    }

    protected void onCreate(Bundle savedInstanceState) {
        getReactHost().start();
    }

    protected void onResume() {
        getReactHost().onHostResume(mActivity);
    }

    protected void onDestroy() {
        getReactHost().onHostDestroy(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(mActivity, requestCode, resultCode, data);
    }
}

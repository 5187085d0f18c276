// Stand-in for the uni-app runtime's SDK: the page instance that the runtime hands to each module
// (its Context and the page's bundle URL). Written from its callers in this project.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;
    private final String bundleUrl;

    public UniSDKInstance(Context context, String bundleUrl) {
        this.context = context;
        this.bundleUrl = bundleUrl;
    }

    public Context getContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }
}

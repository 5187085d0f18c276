// Stand-in for the uni-app runtime's SDK: the application hook that the runtime calls for the
// hooksClass registered in dcloud_uniplugins.json. Written from its callers in this project.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {

    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}

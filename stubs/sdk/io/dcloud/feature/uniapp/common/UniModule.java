// Stand-in for the uni-app runtime's SDK: the base class of a module; the runtime sets its
// instance before calling it. Written from its callers in this project.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}

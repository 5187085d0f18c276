// Stand-in for the uni-app runtime's SDK: the JavaScript callback handed to a module method.
// Written from its callers in this project.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}

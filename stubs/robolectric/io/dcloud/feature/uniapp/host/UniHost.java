// Stand-in for the uni-app runtime (the host app): reads the app's registration
// assets/dcloud_uniplugins.json, calls each hooksClass's onCreate, creates the registered modules
// by name, gives each its instance and calls their @UniJSMethod methods by name with JSON options.
package io.dcloud.feature.uniapp.host;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UniHost {

    public static final String APP_ID = "__UNI__ELTEREN";
    public static final String BUNDLE_URL = "file:///android_asset/apps/" + APP_ID + "/www/index.html";

    private final Application application;
    private final Map<String, String> moduleClasses = new HashMap<>();
    private final Map<String, UniModule> modules = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UniHost(Application application) throws Exception {
        this.application = application;
        JSONObject registration;
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object entry : registration.getJSONArray("nativePlugins")) {
            JSONObject nativePlugin = (JSONObject) entry;
            String hooksClass = nativePlugin.getString("hooksClass");
            if (hooksClass != null) {
                UniAppHookProxy hook = (UniAppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance();
                hook.onCreate(application);
            }
            for (Object p : nativePlugin.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) p;
                if ("module".equals(plugin.getString("type"))) {
                    moduleClasses.put(plugin.getString("name"), plugin.getString("class"));
                }
            }
        }
    }

    /** The app's _doc area, which a "_doc/..." path of the app's JavaScript names. */
    public static File docDir(Context context) {
        File apps = new File(context.getExternalFilesDir("").getParentFile(), "apps");
        return new File(new File(apps, APP_ID), "doc");
    }

    public UniModule module(String name) throws ReflectiveOperationException {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (className == null) {
                throw new ClassNotFoundException("no module registered as " + name);
            }
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(application, BUNDLE_URL);
            modules.put(name, module);
        }
        return module;
    }

    /**
     * Calls a module's method as the app's JavaScript does: a JSONObject parameter gets the options
     * parsed, a String parameter the options as they are, a UniJSCallback the callback. uiThread
     * methods are posted to the main looper; an exception thrown by a method is logged.
     */
    public void call(String moduleName, String methodName, String options, UniJSCallback callback)
            throws ReflectiveOperationException {
        UniModule module = module(moduleName);
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod js = method.getAnnotation(UniJSMethod.class);
            if (js == null || !method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    args[i] = callback;
                } else if (types[i] == String.class) {
                    args[i] = options;
                } else {
                    args[i] = JSON.parseObject(options);
                }
            }
            Runnable run = () -> {
                try {
                    method.invoke(module, args);
                } catch (Exception e) {
                    Log.e("UniHost", moduleName + "." + methodName + " failed", e.getCause() != null ? e.getCause() : e);
                }
            };
            if (js.uiThread()) {
                mainHandler.post(run);
            } else {
                run.run();
            }
            return;
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }
}

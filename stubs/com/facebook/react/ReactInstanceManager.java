// Stand-in for React Native's ReactInstanceManager: no JS engine runs here, but the native
// module registry is real, and invoke() calls a @ReactMethod as JS's NativeModules call would.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private final String mJSBundle;

  ReactInstanceManager(Context context, List<ReactPackage> packages, String jsBundle) {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    mJSBundle = jsBundle;
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        mModules.put(module.getName(), module);
      }
    }
  }

  public String getJSBundle() {
    return mJSBundle;
  }

  public NativeModule getNativeModule(String name) {
    return mModules.get(name);
  }

  /** Calls moduleName.methodName(args), which must be a @ReactMethod, as JavaScript would. */
  public Object invoke(String moduleName, String methodName, Object... args) throws Exception {
    NativeModule module = mModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
          && method.getParameterCount() == args.length) {
        return method.invoke(module, args);
      }
    }
    throw new NoSuchMethodException(moduleName + "." + methodName);
  }
}

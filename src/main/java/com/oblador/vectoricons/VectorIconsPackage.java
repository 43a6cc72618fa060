/*
 * Supplies React Native with one native module named "RNVectorIcons". getModule builds a
 * VectorIconsModule only for that exact name and returns null for any other. The info provider
 * describes the module under the same name, so the two methods must keep that string in step.
 */
package com.oblador.vectoricons;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class VectorIconsPackage extends BaseReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals("RNVectorIcons")) {
      return new VectorIconsModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The map key, the module name and the class name all use the same string that getModule
      // matches.
      moduleInfos.put(
          "RNVectorIcons",
          new ReactModuleInfo(
              "RNVectorIcons",
              "RNVectorIcons",
              false,
              false,
              false,
              false,
              true
      ));
      return moduleInfos;
    };
  }
}

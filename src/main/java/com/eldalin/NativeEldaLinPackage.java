package com.eldalin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Paquet React Native qui enregistre NativeEldaLinModule auprès de l'hôte.
 */
public class NativeEldaLinPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new NativeEldaLinModule(reactContext));
  }
}

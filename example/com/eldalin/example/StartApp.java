package com.eldalin.example;

import static org.robolectric.Shadows.shadowOf;

import com.eldalin.MainActivity;
import com.eldalin.NativeEldaLinModule;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts EldaLin in its host here: Robolectric creates MainApplication from the manifest and
 * drives MainActivity to resumed; then, playing the JS side once, it asks the "NativeEldaLin"
 * module of the app's own React host for the protection status.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("application : " + RuntimeEnvironment.getApplication().getClass().getName());
    System.out.println("activité reprise : " + activity.getClass().getName());

    NativeModule module = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactHost()
        .getCurrentReactContext().getNativeModule("NativeEldaLin");
    System.out.println("module enregistré : " + module.getName());

    System.out.println("permission demandée : " + Arrays.toString(
        shadowOf(activity).getLastRequestedPermission().requestedPermissions));

    ((NativeEldaLinModule) module).getProtectionStatus(new Promise() {
      @Override public void resolve(Object value) {
        System.out.println("getProtectionStatus : " + value);
      }
      @Override public void reject(String code, String message) {
        System.out.println("getProtectionStatus rejeté : " + code);
      }
      @Override public void reject(String code, Throwable throwable) {
        System.out.println("getProtectionStatus rejeté : " + code);
      }
    });
  }
}

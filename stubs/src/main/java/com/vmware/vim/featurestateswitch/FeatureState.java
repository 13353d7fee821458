// Stand-in for the machine's feature switch library: the static feature getters, read from a
// properties file (system property featureState.file, default stubs/featureState.properties;
// a missing file leaves every feature off).
package com.vmware.vim.featurestateswitch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class FeatureState {
   private static volatile Properties _states = new Properties();

   private FeatureState() {
   }

   /** Loads the feature states. */
   public static void init() {
      Properties states = new Properties();
      try (InputStream in = new FileInputStream(
            System.getProperty("featureState.file", "stubs/featureState.properties"))) {
         states.load(in);
      } catch (IOException e) {
         // No switch file: every feature is off.
      }
      _states = states;
   }

   public static boolean getRISE() {
      return isEnabled("RISE");
   }

   public static boolean getRISE_vSphere() {
      return isEnabled("RISE_vSphere");
   }

   private static boolean isEnabled(String feature) {
      return Boolean.parseBoolean(_states.getProperty(feature, "false").trim());
   }
}

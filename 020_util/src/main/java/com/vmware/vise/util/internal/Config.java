package com.vmware.vise.util.internal;

import com.vmware.vise.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Settings of the util package, read from the class path file
 * {@value #CONFIG_FILE_NAME}. Each list setting holds comma-separated
 * <code>fully.qualified.Class#method</code> names.
 */
public final class Config {

   private static final Log _logger = LogFactory.getLog(Config.class);

   static final String CONFIG_FILE_NAME = "java-util.properties";

   /**
    * Methods whose operation ids are logged at trace level instead of debug.
    */
   public static final Set<Pair<String, String>> OP_ID_LOGGING_METHODS_TRACE_LEVEL;

   /**
    * Methods that are known to be slow, so their slow invocations are not logged.
    */
   public static final Set<Pair<String, String>> OP_ID_LOGGING_METHODS_WHITELIST_SLOW;

   static {
      Properties props = new Properties();
      InputStream in = Config.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME);
      if (in == null) {
         _logger.warn(CONFIG_FILE_NAME + " not found; using the defaults.");
      } else {
         try {
            props.load(in);
         } catch (IOException e) {
            _logger.warn("Failed to read " + CONFIG_FILE_NAME + "; using the defaults.", e);
         } finally {
            try {
               in.close();
            } catch (IOException e) {
               // ignore
            }
         }
      }
      OP_ID_LOGGING_METHODS_TRACE_LEVEL =
            parseMethods(props.getProperty("opId.logging.methods.traceLevel"));
      OP_ID_LOGGING_METHODS_WHITELIST_SLOW =
            parseMethods(props.getProperty("opId.logging.methods.whitelistSlow"));
   }

   private Config() {
   }

   /**
    * Parses "a.B#m1, a.C#m2" into the pairs (a.B, m1), (a.C, m2).
    */
   static Set<Pair<String, String>> parseMethods(String value) {
      Set<Pair<String, String>> methods = new HashSet<Pair<String, String>>();
      if (value != null) {
         for (String item : value.split(",")) {
            String method = item.trim();
            int index = method.lastIndexOf('#');
            if (index > 0 && index < method.length() - 1) {
               methods.add(new Pair<String, String>(method.substring(0, index),
                     method.substring(index + 1), true));
            } else if (!method.isEmpty()) {
               _logger.warn("Ignoring malformed method name in " + CONFIG_FILE_NAME + ": "
                     + method);
            }
         }
      }
      return Collections.unmodifiableSet(methods);
   }
}

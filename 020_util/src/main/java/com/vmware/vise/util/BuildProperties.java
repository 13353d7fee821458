/*
 * Loads a classpath properties file once, during class initialization, into one shared Properties
 * object that every static getter reads. Any read failure, including a missing file, becomes an
 * ExceptionInInitializerError, which leaves the class unusable. Absent keys give null or false.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

/**
 * Used to access some build time properties.
 */
public final class BuildProperties {

   private static final String BUILD_PROPERTIES_FILE = "java-util-build.properties";
   private static final Properties PROPERTIES;

   static {
      ClassPathResource res =
            new ClassPathResource(BUILD_PROPERTIES_FILE, BuildProperties.class
                  .getClassLoader());

      PROPERTIES = new Properties();
      InputStream is = null;
      try {
         is = res.getInputStream();
         PROPERTIES.load(is);
      } catch (IOException e) {
         throw new ExceptionInInitializerError(e);
      } finally {
         // Closed in finally so the stream is released even when loading fails.
         StreamUtil.close(is);
      }
   }

   public static boolean isH5Client() {
      String res = PROPERTIES.getProperty("build.isH5Client");
      // parseBoolean is true only for "true" in any case; a missing key gives false.
      return Boolean.parseBoolean(res);
   }

   public static String getXsrfCookieName() {
      return PROPERTIES.getProperty("build.xsrf.cookie.name");
   }

   public static String getXsrfHeaderName() {
      return PROPERTIES.getProperty("build.xsrf.header.name");
   }

   public static boolean isReleaseBuild() {
      return "release".equals(PROPERTIES.getProperty("build.type"));
   }
}

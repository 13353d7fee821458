package com.vmware.vise.util;

import java.util.Arrays;

/**
 * A version of the form <code>major[.minor[.micro[.build]]]</code>, e.g. 4,
 * 4.5, 4.5.1 or 4.5.1.123. Versions compare component by component; missing
 * components count as 0, so 6.0 equals 6.0.0.
 */
public final class Version implements Comparable<Version> {

   private static final int MAX_COMPONENTS = 4;

   /**
    * The first three components; 0 when not given.
    */
   public final int major;
   public final int minor;
   public final int revision;

   private final int[] _components;

   private final String _text;

   /**
    * @throws IllegalArgumentException if the text is not a valid version
    */
   public Version(String version) {
      _components = parse(version);
      if (_components == null) {
         throw new IllegalArgumentException("Invalid version: " + version);
      }
      _text = version.trim();
      major = component(0);
      minor = component(1);
      revision = component(2);
   }

   /**
    * @return true if the text is a valid version
    */
   public static boolean isValidVersion(String version) {
      return parse(version) != null;
   }

   /**
    * Checks whether the target version is one of the supported versions. A
    * supported version matches the target versions it is a prefix of, so 6.5
    * matches 6.5, 6.5.0 and 6.5.1.1234 but not 6.7.
    *
    * @return false for a null or invalid target, or no supported versions
    */
   public static boolean isSupportedVersion(String[] supportedVersions, String targetVersion) {
      int[] target = parse(targetVersion);
      if (supportedVersions == null || target == null) {
         return false;
      }
      for (String supportedVersion : supportedVersions) {
         int[] supported = parse(supportedVersion);
         if (supported != null && supported.length <= target.length
               && Arrays.equals(supported, Arrays.copyOf(target, supported.length))) {
            return true;
         }
      }
      return false;
   }

   @Override
   public int compareTo(Version other) {
      int length = Math.max(_components.length, other._components.length);
      for (int i = 0; i < length; i++) {
         int diff = Integer.compare(component(i), other.component(i));
         if (diff != 0) {
            return diff;
         }
      }
      return 0;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof Version && compareTo((Version) obj) == 0;
   }

   @Override
   public int hashCode() {
      // Trailing zeros are left out, so that equal versions hash alike.
      int length = _components.length;
      while (length > 0 && _components[length - 1] == 0) {
         length--;
      }
      return Arrays.hashCode(Arrays.copyOf(_components, length));
   }

   @Override
   public String toString() {
      return _text;
   }

   private int component(int index) {
      return index < _components.length ? _components[index] : 0;
   }

   /**
    * @return the components, or null if the text is not a valid version
    */
   private static int[] parse(String version) {
      if (version == null) {
         return null;
      }
      String[] parts = version.trim().split("\\.", -1);
      if (parts.length > MAX_COMPONENTS) {
         return null;
      }
      int[] components = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         if (!parts[i].matches("\\d{1,9}")) {
            return null;
         }
         components[i] = Integer.parseInt(parts[i]);
      }
      return components;
   }
}

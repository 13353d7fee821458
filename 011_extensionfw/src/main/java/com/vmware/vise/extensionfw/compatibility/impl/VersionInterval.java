package com.vmware.vise.extensionfw.compatibility.impl;

import com.vmware.vise.util.Version;

/**
 * Example representations for version intervals:
 * <ul>
 * <li>1.0.0 - only version 1.0.0 is matched
 * <li>[1.0.0,2.0.0) - all versions from 1.0.0 to 2.0.0 are matched (including
 * 1.0.0 and excluding 2.0.0)
 * </ul>
 * 
 */
class VersionInterval {

   /**
    * Default endpoint values used when an interval end is not specified.
    * Whether an interval is unbounded is determined by identity comparison
    * against these instances.
    */
   private static final Version MIN_VERSION = new Version("0");
   private static final Version MAX_VERSION = new Version("10000");

   private Endpoint _minEndpoint;
   private Endpoint _maxEndpoint;


   public VersionInterval(String min, String max) {
      init(min, max);
   }


   /**
    * A null version matches only when both ends are still the shared MIN_VERSION and MAX_VERSION
    * defaults, meaning nothing was specified. Otherwise the version must lie between the ends, and
    * an end it equals counts only if that end is inclusive. For example, with [1.0,2.0), 2.0 gives
    * maxComp 0 on an exclusive end and is rejected.
    */
   public boolean contains(Version verToCheck) {

      if (verToCheck == null) {
         if (_minEndpoint.value == MIN_VERSION && _maxEndpoint.value == MAX_VERSION) {
            return true;
         }
         return false;
      }

      int minComp, maxComp;
      minComp = verToCheck.compareTo(_minEndpoint.value);
      maxComp = verToCheck.compareTo(_maxEndpoint.value);

      if (minComp >= 0 && maxComp <= 0) {
         if (minComp == 0 && !_minEndpoint.isInclusive) {
            return false;
         }

         if (maxComp == 0 && !_maxEndpoint.isInclusive) {
            return false;
         }

         return true;
      }
      return false;
   }


   /**
    * A null or empty bound is unbounded and inclusive. It gets the shared default instance, not a
    * copy, because contains() tests for unboundedness with ==.
    */
   private void init(String min, String max) {
      if (min == null || min.isEmpty()) {
         _minEndpoint = new Endpoint(MIN_VERSION, true);
      } else {
         _minEndpoint = parseIntervalEndpoint(min);

         /**
          * Handle an endpoint without a version, e.g. [,2.0)
          */
         if (_minEndpoint.value == null) {
            _minEndpoint.value = MIN_VERSION;
            _minEndpoint.isInclusive = true;
         }
      }

      if (max == null || max.isEmpty()) {
         _maxEndpoint = new Endpoint(MAX_VERSION, true);
      } else {
         _maxEndpoint = parseIntervalEndpoint(max);

         /**
          * Handle an endpoint without a version, e.g. [1.0,]
          */
         if (_maxEndpoint.value == null) {
            _maxEndpoint.value = MAX_VERSION;
            _maxEndpoint.isInclusive = true;
         }
      }
   }


   /**
    * The leading bracket is checked before the trailing one, so both "[1.0" and "2.0)" parse. A
    * string with no bracket is one inclusive version. A lone bracket, such as "[", yields a null
    * value that init() replaces.
    */
   private static Endpoint parseIntervalEndpoint(String intervalString) {
      Endpoint result = new Endpoint();

      if (intervalString.startsWith("[")) {
         result.isInclusive = true;
         String ver = intervalString.substring(1); // trim "[" symbol
         result.value = ver.isEmpty() ? null : new Version(ver);
      } else if (intervalString.endsWith("]")) {
         result.isInclusive = true;
         String ver = intervalString.substring(0, intervalString.length() - 1); // trim "]" symbol
         result.value = ver.isEmpty() ? null : new Version(ver);
      } else if (intervalString.startsWith("(")) {
         result.isInclusive = false;
         String ver = intervalString.substring(1); // trim "(" symbol
         result.value = ver.isEmpty() ? null : new Version(ver);
      } else if (intervalString.endsWith(")")) {
         result.isInclusive = false;
         String ver = intervalString.substring(0, intervalString.length() - 1);
         result.value = ver.isEmpty() ? null : new Version(ver);
      } else {
         result.isInclusive = true;
         result.value = new Version(intervalString);
      }

      return result;
   }

   /**
    * Helper class to represent an endpoint inside version interval, e.g:
    * <ul>
    * <li>[1.0 - represents endpoint with inclusive value 1.0</li>
    * <li>2.0) - represents endpoint with exclusive value 2.0</li>
    * </ul>
    * 
    */
   private static class Endpoint {

      public Endpoint() {
      }


      public Endpoint(Version value, boolean isInclusive) {
         this.value = value;
         this.isInclusive = isInclusive;
      }


      public boolean isInclusive = false;
      public Version value = null;
   }
}

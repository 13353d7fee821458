package com.vmware.vise.extensionfw.compatibility.impl;

import com.vmware.vise.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version range consists of list of intervals.
 * <p>
 * Main representations are: solo version, interval or whatever combination
 * between them e.g.
 * 
 * <pre>
 * 		1.0.0
 * 		1.0.0 1.2.0 4.5.6...
 * 		[1.0.0,2.0)
 * 		[1.0.0,2.0) 3.0.0...
 * </pre>
 * 
 * The range [1.0.0,2.0) 3.0.0 contains the version intervals
 * [1.0.0,2.0) and [3.0.0,3.0.0].
 */
class VersionRange {

   private String _value;
   private List<VersionInterval> _intervals;


   public VersionRange(String value) {
      _value = value;
      init();
   }


   /**
    * Indicates whether the given version could be evaluated against some of the
    * available intervals inside the range.
    * 
    * NOTE: some intervals are just single versions
    */
   boolean contains(Version verToCheck) {

      for (VersionInterval interval : _intervals) {
         boolean contains = interval.contains(verToCheck);
         if (contains) {
            return contains;
         }
      }

      return false;
   }


   private void init() {
      _intervals = new ArrayList<VersionInterval>();

      // A null or empty range becomes one fully open interval, so every version matches, and so
      // does null.
      if (_value == null || _value.isEmpty()) {
         _intervals.add(new VersionInterval(null, null));
         return;
      }

      // A token is either a bracketed group up to the first ']' or ')', or a run of digits and
      // dots. Everything between tokens, such as spaces, is skipped.
      String regex = "(?<interval>(\\[|\\()[^\\]\\)]*(\\]|\\)))|(?<version>[\\d\\.]+)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(_value);

      String intervalStr;
      String versionStr;
      while (matcher.find()) {
         intervalStr = matcher.group("interval");
         if (intervalStr != null) {
            initInterval(intervalStr);
            continue;
         }

         versionStr = matcher.group("version");
         if (versionStr != null) {
            initVersion(versionStr);
         }
      }
   }


   private void initInterval(String str) {
      // The text must contain a comma. "[1.0,2.0)" gives min "[1.0" and max "2.0)". Text with no
      // comma has no second element and throws ArrayIndexOutOfBoundsException.
      String[] minMaxVersions = str.split(",");
      String min = minMaxVersions[0].trim();
      String max = minMaxVersions[1].trim();

      VersionInterval interval = new VersionInterval(min, max);
      _intervals.add(interval);
   }


   private void initVersion(String str) {
      // A solo version becomes the closed interval [v,v].
      VersionInterval interval = new VersionInterval(str, str);

      _intervals.add(interval);
   }



   @Override
   public String toString() {
      return _value;
   }
}

package com.vmware.vise.util;

import com.vmware.vise.util.i18n.ResourceUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Collection of convenience methods for formatting numerical values using specified units
 * of measure. The application <code>Locale</code> is taken into account when formatting.
 * </p>
 *
 ***/
public class FormatUtil {

   // Storage constants
   public static final long AUTO = -1; // i.e. pick the best unit and magnitude for formatting.
   public static final long B = 1;
   /**
    * Storage steps are binary, 1024 apart.
    */
   public static final long KB = 1024;
   public static final long MB = 1024*KB;
   public static final long GB = 1024*MB;
   public static final long TB = 1024*GB;

   // Frequency constants
   public static long Hz  = 1;
   /**
    * Frequency steps are decimal, 1000 apart.
    */
   public static long KHz = 1000*Hz;
   public static long MHz = 1000*KHz;
   public static long GHz = 1000*MHz;
   public static long THz = 1000*GHz;

   //BitRate constants
   public static long BPS = 1;
   /**
    * Bit-rate steps are decimal, 1000 apart, unlike the storage steps.
    */
   public static long KBPS = 1000*BPS;
   public static long MBPS = 1000*KBPS;
   public static long GBPS = 1000*MBPS;
   public static long TBPS = 1000*GBPS;

   // Time constants
   public static long MILLISECOND = 1;
   public static long SECOND = 1000*MILLISECOND;
   /**
    * Time constants are in milliseconds; DAY is 86,400,000.
    */
   public static long MINUTE = 60*SECOND;
   public static long HOUR = 60*MINUTE;
   public static long DAY = 24*HOUR;

   private static final Log _logger = LogFactory.getLog(FormatUtil.class);

   /**
    * Generic formatting utility for storage/size quantities.
    * For frequencies use {@link #getFrequencyFormatted(Number, int, long, long, boolean)} instead.
    * Supplying <code>AUTO</code> (or an unsupported value) for <code>unit</code>
    * results in automatic adjustment of the unit.
    *
    * @param data - the value to format
    * @param fractionDigits - the number of digits after the decimal separator.
    * @param multiplier - the multiplier needed to obtain the value in basic units.
    * @param unit - the unit to express the value in, but not necessarily the one that will
    *            be displayed, since the magnitude will be adjusted automatically.
    * @param withUnit -if <code>false</code> no unit appended to the returned string. Note
    *            that the result will have a trailing space even in this case.
    * @return the supplied <code>data</code>, formatted in a string using the unit of measure(unit label) &.or magnitude prefix.
    *           Returns null if either <code>data == null</code> or <code>multiplier == AUTO</code>
    */
   public static String getDataSizeFormatted(final Number data, final int fractionDigits, final long multiplier, final long unit, final boolean withUnit) {

      // Guards.
      if ((data == null) ||
            (multiplier==AUTO)){
         // AUTO is -1, so a multiplier of -1 is rejected along with null data.
         return null;
      }

      // Verify that unit is one of the supported.
      long u = ((unit==AUTO) ||
         (unit==B) ||
         (unit==KB) ||
         (unit==MB) ||
         (unit==GB) ||
         (unit==TB)
         ) ? unit : AUTO;

      // Multiply by 'multiplier' to obtain significant unit.
      BigDecimal scaled = new BigDecimal(data.toString()).multiply(BigDecimal.valueOf(multiplier));
      long v = scaled.longValue();

      // Auto adjust?
      if (u == AUTO) {
         // Comparisons are strictly greater, so exactly 1024 bytes stays in B. Example: data 3
         // with multiplier MB gives 3,145,728, which is above MB, so the unit becomes MB and the
         // value becomes 3.00.
         if (v > TB) {
            u=TB;
         } else if (v > GB) {
            u=GB;
         } else if (v > MB) {
            u=MB;
         } else if (v > KB) {
            u=KB;
         } else {
            u=B;
         }
      }

      // Rounds half up to fractionDigits places: 1536 / 1024 at two digits gives 1.50.
      BigDecimal dDivided = scaled.divide(
            BigDecimal.valueOf(u),
            fractionDigits,
            RoundingMode.HALF_UP);

      // Format using selected format.
      String sVal = getLocalizedNumber(dDivided);

      // Add unit of measure if requested.
      String result = sVal+
         " "+ // No separate localization. Let the number localization take care of that.
         (withUnit ? (" "+getStorageUnit(u)) : ""); // need a padding 'space'.

      return result;
   }

   public static String getStorageFormatted (final Long data, final long multiplier, final long unit){
      // Always two fraction digits with a unit label.
      return getDataSizeFormatted(data, 2, multiplier, unit, true);
   }

   public static String getStorageUnit (final long unit)
   {
      if(unit == KB) {
         return FormatUtil.getProperty("MEM_KB");
      } else if(unit == MB) {
         return FormatUtil.getProperty("MEM_MB");
      } else if(unit == GB) {
         return FormatUtil.getProperty("MEM_GB");
      } else if(unit == TB) {
         return FormatUtil.getProperty("MEM_TB");
      } else {
         // Any unrecognised unit, including AUTO, gets the bytes label.
         return FormatUtil.getProperty("MEM_B");
      }
   }

   public static String getFrequencyUnit (final long unit)
   {
      if(unit == KHz) {
         return FormatUtil.getProperty("FREQ_KHZ");
      } else if(unit == MHz) {
         return FormatUtil.getProperty("FREQ_MHZ");
      } else if(unit == GHz) {
         return FormatUtil.getProperty("FREQ_GHZ");
      } else if(unit == THz) {
         return FormatUtil.getProperty("FREQ_THZ");
      } else {
         // Any unrecognised unit falls back to the hertz label.
         return FormatUtil.getProperty("FREQ_HZ");
      }
   }

   public static String getBitRateUnit (final long unit)
   {
      if(unit == KBPS) {
         return FormatUtil.getProperty("BR_KBPS");
      } else if(unit == MBPS) {
         return FormatUtil.getProperty("BR_MBPS");
      } else if(unit == GBPS) {
         return FormatUtil.getProperty("BR_GBPS");
      } else if(unit == TBPS) {
         return FormatUtil.getProperty("BR_TBPS");
      } else {
         // Any unrecognised unit falls back to the bits-per-second label.
         return FormatUtil.getProperty("BR_BPS");
      } 
   }
   /**
    * Generic formatting utility for frequency quantities.
    * For storage/size quantities use {@link #getDataSizeFormatted(Number, int, long, long, boolean)} instead.
    * Supplying <code>AUTO</code> (or an unsupported value) for <code>unit</code>
    * results in automatic adjustment of the unit.
    *
    * @param data - the value to format
    * @param fractionDigits - the number of digits after the decimal separator.
    * @param multiplier - the multiplier needed to obtain the value in basic units.
    * @param unit - the unit to express the value in, but not necessarily the one that will
    *            be displayed, since the magnitude will be adjusted automatically.
    * @param withUnit -if <code>false</code> no unit appended to the returned string. Note
    *            that the result will have a trailing space even in this case.
    * @return the supplied <code>data</code>, formatted in a string using the unit of measure(unit label) &.or magnitude prefix.
    *           Returns null if either <code>data == null</code> or <code>multiplier == AUTO</code>
    */
   public static String getFrequencyFormatted(final Number data, final int fractionDigits, final long multiplier, final long unit, final boolean withUnit) {

      // Guards.
      if ((data == null) ||
            (multiplier==AUTO)){
         return null;
      }

      // Verify that unit is one of the supported.
      long u = ((unit==AUTO) ||
         (unit==Hz) ||
         (unit==KHz) ||
         (unit==MHz) ||
         (unit==GHz) ||
         (unit==THz)
         ) ? unit : AUTO;

      // Multiply by 'multiplier' to obtain significant unit.
      BigDecimal scaled = new BigDecimal(data.toString()).multiply(BigDecimal.valueOf(multiplier));
      long v = scaled.longValue();

      // Auto adjust?
      if (u == AUTO) {
         // Example: 2,500,000 is above MHz but not above GHz, so it is shown as 2.50 in MHz.
         if (v > THz) {
            u=THz;
         } else if (v > GHz) {
            u=GHz;
         } else if (v > MHz) {
            u=MHz;
         } else if (v > KHz) {
            u=KHz;
         } else {
            u=Hz;
         }
      }

      BigDecimal dDivided = scaled.divide(
            BigDecimal.valueOf(u),
            fractionDigits,
            RoundingMode.HALF_UP);

      // Format using selected format.
      String sVal = getLocalizedNumber(dDivided);

      // Add unit of measure if requested.
      String result = sVal+
         " "+ // No separate localization. Let the number localization take care of that.
         (withUnit ? (" "+getFrequencyUnit(u)) : ""); // need a padding 'space'.

      return result;
   }

   /**
    * Generic formatting utility for bitRate quantities.
    * For storage/size quantities use {@link #getDataSizeFormatted(Number, int, long, long, boolean)} instead.
    * Supplying <code>AUTO</code> (or an unsupported value) for <code>unit</code>
    * results in automatic adjustment of the unit.
    *
    * @param data - the value to format
    * @param fractionDigits - the number of digits after the decimal separator.
    * @param multiplier - the multiplier needed to obtain the value in basic units.
    * @param unit - the unit to express the value in, but not necessarily the one that will
    *            be displayed, since the magnitude will be adjusted automatically.
    * @param withUnit -if <code>false</code> no unit appended to the returned string. Note
    *            that the result will have a trailing space even in this case.
    * @return the supplied <code>data</code>, formatted in a string using the unit of measure(unit label) &.or magnitude prefix.
    *           Returns null if either <code>data == null</code> or <code>multiplier == AUTO</code>
    */
   public static String getBitRateFormatted(final Number data, final int fractionDigits, final long multiplier, final long unit, final boolean withUnit) {

      // Guards.
      if ((data == null) ||
            (multiplier==AUTO)){
         return null;
      }

      // Verify that unit is one of the supported.
      long u = ((unit==AUTO) ||
         (unit==BPS) ||
         (unit==KBPS) ||
         (unit==MBPS) ||
         (unit==GBPS) ||
         (unit==TBPS)
         ) ? unit : AUTO;

      // Multiply by 'multiplier' to obtain significant unit.
      BigDecimal scaled = new BigDecimal(data.toString()).multiply(BigDecimal.valueOf(multiplier));
      long v = scaled.longValue();

      // Auto adjust?
      if (u == AUTO) {
         // Example: 1500 is above KBPS, so it is shown as 1.50 in KBPS.
         if (v > TBPS) {
            u=TBPS;
         } else if (v > GBPS) {
            u=GBPS;
         } else if (v > MBPS) {
            u=MBPS;
         } else if (v > KBPS) {
            u=KBPS;
         } else {
            u=BPS;
         }
      }

      BigDecimal dDivided = scaled.divide(
            BigDecimal.valueOf(u),
            fractionDigits,
            RoundingMode.HALF_UP);

      // Format using selected format.
      String sVal = getLocalizedNumber(dDivided);

      // Add unit of measure if requested.
      String result = sVal+
         " "+ // No separate localization. Let the number localization take care of that.
         (withUnit ? (" "+getBitRateUnit(u)) : ""); // need a padding 'space'.

      return result;
   }

   /**
    * Format the provided time span as days, hours, minutes and seconds,
    * starting from the largest non-zero unit, or as milliseconds if it is
    * shorter than a second.
    * 
    * @param timeSpan the time span
    * @param timeUnit the unit (use one of FormatUtil constants -
    * MILLISECOND, SECOND, HOUR, etc.)
    * @return the formatted time span
    */
   public static String getTimeSpanFormatted (final Number timeSpan, final long timeUnit) {
      ValidationUtil.paramsNotNull(timeSpan, timeUnit);
      // timeUnit scales the input to milliseconds.
      long span = timeSpan.longValue() * timeUnit;
      int hours = 0, minutes = 0, seconds = 0, days = 0;
      String s;

      // Example: 90,061,001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms, printed as days,
      // hours, minutes and seconds.
      if(span >= DAY) {
         days = (int) (span/DAY);
         span = span%DAY;
      }

      if(span >= HOUR) {
         hours = (int) (span/HOUR);
         span = span%HOUR;
      }

      if(span >= MINUTE) {
         minutes = (int) (span/MINUTE);
         span = span%MINUTE;
      }   

      seconds = (int) (span/SECOND);
      span = span%SECOND;   
      final int MILLISECONS = (int) span;   

      // Once a larger unit is non-zero, every smaller unit down to seconds is printed, even when
      // it is zero. Milliseconds appear only when the span is under a second.
      if(days>0) {
         s = days + " " + getProperty("TIME_DAY_SHORT") + " "
         + hours + " " + getProperty("TIME_HOUR_SHORT") + " "
         + minutes + " " + getProperty("TIME_MINUTE_SHORT") + " "
         + seconds + " " + getProperty("TIME_SECOND_SHORT");
      } else if(hours>0) {
         s = hours + " " + getProperty("TIME_HOUR_SHORT") + " "
         + minutes + " " + getProperty("TIME_MINUTE_SHORT") + " "
         + seconds + " " + getProperty("TIME_SECOND_SHORT"); 
      } else if(minutes>0) {
         s = minutes + " " + getProperty("TIME_MINUTE_SHORT") + " "
         + seconds + " " + getProperty("TIME_SECOND_SHORT");
      } else if(seconds>0) {
         s = seconds + " " + getProperty("TIME_SECOND_SHORT");
      } else {
         s = MILLISECONS + " " + getProperty("TIME_MILLISECOND_SHORT");
      }

      return s;
   }    

   /**
    * Determines and formats the closer time unit for a timespan.
    * 
    * @param timeSpan the time span
    * @param timeUnit the unit (use one of FormatUtil constants -
    * MILLISECOND, SECOND, HOUR, etc.)
    * @return the formatted time span to closest unit 
    */
   public static String getTimeSpanFormattedToClosestUnit(final Number timeSpan,
         final long timeUnit) {
      // AUTO is rejected here like a null span.
      if (timeSpan == null || timeUnit == AUTO) {
         return null;
      }

      // Converts to whole seconds, truncating any leftover milliseconds.
      long seconds = timeSpan.longValue() * timeUnit / 1000;
      if (seconds < 0) {
         return getProperty("TIME_UNKNOWN");
      }

      long sec = seconds % 60;
      long minutes = (seconds - sec) / 60;
      long min = minutes % 60;
      long hours = (minutes - min) / 60;
      long hoursT = hours % 24;
      long days = (hours - hoursT) / 24;

      // Less than two minutes: express in seconds
      if (min < 2 && hoursT < 1 && days < 1) {
         long totalSeconds = sec + min * 60;
         if (totalSeconds > 1) {
            return totalSeconds + " " + getProperty("TIME_SECONDS");
         }
         return totalSeconds + " " + getProperty("TIME_SECOND");
      }

      // Less than two hours: express in minutes
      if (hoursT < 2 && days < 1) {
         // Under two hours is shown in whole minutes: 150 s gives 2 and 7199 s gives 119.
         return (min + hoursT * 60) + " " + getProperty("TIME_MINUTES");
      }

      if (days < 1) {
         // days is 0 in this branch, so only the hour remainder is shown.
         return (hoursT + days * 24) + " " + getProperty("TIME_HOURS");
      }

      // One day or more is shown in whole days only: 47 hours gives 1.
      return days + " " + getProperty("TIME_DAYS");
   }

   /**
    * Populate a Date object from either a String, Calendar or Date object
    * @param value - Date, Calendar or String type
    * @param format - the DateFormat in which to parse the String when value is of String type
    * @return the Date object - may return null
    */
   private static Date populateDate(Object value, DateFormat format) {
      ValidationUtil.paramsNotNull(value, format);
      Date date = null;

      try {
         // Types other than Date, Calendar and String fall through and return null.
         if (value instanceof Date) {
            date = (Date) value;
         } else if (value instanceof Calendar) {
            Calendar cal = (Calendar) value;
            date = cal.getTime();
         } else if (value instanceof String) {
            date = format.parse((String) value);
         }
      } catch (Exception x) {
         // A parse failure is logged and turned into null; callers then fall back to
         // value.toString().
         _logger.error(x);
         return null;
      }
      return date;
   }

   /**
    * Format date object to a date string
    * @param value - Date object
    * @return the formatted date
    */
   public static String getDateFormatted(Object value) {
      ValidationUtil.paramsNotNull(value);

      // A new format is built on each call because DateFormat instances are not thread-safe. A
      // String value is parsed with the same format that formats it.
      DateFormat dateFormat =
            DateFormat.getDateInstance(
                  DateFormat.MEDIUM, ResourceUtil.getLocale());
      Date date = populateDate(value, dateFormat);

      if (date == null) {
         return value.toString();
      }

      return dateFormat.format(date);
   }

   /**
    * Format date object to a time string
    * @param value - Date object
    * @return the formatted time
    */
   public static String getTimeFormatted(Object value) {
      ValidationUtil.paramsNotNull(value);

      DateFormat timeFormat =
            DateFormat.getTimeInstance(DateFormat.SHORT,
                  ResourceUtil.getLocale());

      Date date = populateDate(value, timeFormat);

      if (date == null) {
         return value.toString();
      }

      return timeFormat.format(date);
   }

   /**
    * Format date object to a date time string
    * @param value - Date object
    * @return the formatted date time
    */
   public static String getDateTimeFormatted(Object value) {
      ValidationUtil.paramsNotNull(value);

      DateFormat dateTimeFormat =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                  DateFormat.SHORT, ResourceUtil.getLocale());

      Date date = populateDate(value, dateTimeFormat);
      if (date == null) {
         return value.toString();
      }

      return dateTimeFormat.format(date);
   }

   private static String getProperty(String key) {
      // Labels come from the commonutil bundle through this class's loader, in the application
      // locale.
      return ResourceUtil.getString("commonutil", key,
            FormatUtil.class.getClassLoader());
   }

   private static String getLocalizedNumber(BigDecimal number) {
      NumberFormat nf = NumberFormat.getInstance(ResourceUtil.getLocale());
      // Shows exactly as many fraction digits as the number's scale, keeping trailing zeros.
      // 1.50 therefore prints as 1.50 in an English locale.
      nf.setMinimumFractionDigits(number.scale());
      nf.setMaximumFractionDigits(number.scale());
      return nf.format(number);
   }
}

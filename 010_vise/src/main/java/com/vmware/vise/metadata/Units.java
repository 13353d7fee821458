package com.vmware.vise.metadata;

/**
 * Enumeration which represents measurement units of a particular quantity type.
 * <br>
 * Every unit type defines a different value for the baseMultiplier. Thus each
 * unit type could be considered a different view of a particular quantity.
 * <br>
 * The baseMultiplier of type is a ratio of how many basic measurement 
 * units this particular type has compared to the other quantities of the same type.
 *    <br>
 *    For example:
 *    <br> DATE.baseMultiplier = TIME.baseMultiplier = DATETIME.baseMultiplier = -1
 *    <br> MILLISECONDS.baseMultiplier = 1 DAYS.baseMultiplier = 86400000
 *    <br> BYTE.baseMultiplier = 1 KB.baseMultiplier = 1024 MB.baseMultiplier = 1048576
 *    <br> 1024 BYTEs == 1KB == 1/1024 MB
 *    <br> Negative values of the baseMultiplier represents quantities
 *    that are difficult to represent in simple numeric way.
 *    <br> for example - the unit type DATE.baseMultiplier = -1 - we can't have
 *    a simple number, that represents any valid date. Such cases shall not be
 *    represented in a consist way by unit types and further in field of the units
 *    is specified by using Descriptor.tags
 *    <br>  Descriptor.tags: Key - Descriptor.DATE_FORMAT_TAG,
 *    Values like "yyyy-MM-dd"
 *        
 * 
 *    <br> 
 *    The same alegory could be appled to the cost quantity type:
 *    <br> 1$ 10$ 100$ 1000$
 *    <br> 12e$ 12$ 100¢
 * 
 *    As the "cost" value is a ration to a particular currency is necessary 
 *    the unit type to define it's currency and to specify it's value in bases
 *    of the currency and to verify that every monetary  needs to be exchanged
 *    in the end for one currency, to be able to do simple add/ multiply operations.
 * 
 */
public enum Units {
   
  /**
   * -1 marks units with no numeric scale. Date formats are given through Descriptor tags instead,
   * and these units must not be used in multiplier arithmetic.
   */
  DATE(-1, QuantityTypes.DATE),
  TIME(-1, QuantityTypes.DATE),
  DATETIME(-1, QuantityTypes.DATE),
   
   /**
    * Multipliers are in the base unit of their quantity type. Converting within one type is value
    * * from / to, e.g. 2 HOURS = 2 * 3600000 / 60000 = 120 MINUTES.
    */
   MILLISECONDS(1L, QuantityTypes.TIME_SPAN),
   SECONDS(1000, QuantityTypes.TIME_SPAN),
   MINUTES(60 * 1000, QuantityTypes.TIME_SPAN),
   HOURS(60 * 60 * 1000, QuantityTypes.TIME_SPAN),
   /**
    * 24 * 60 * 60 * 1000 = 86400000 still fits in an int.
    */
   DAYS(24 * 60 * 60 * 1000, QuantityTypes.TIME_SPAN),
   
         
   BYTE(1L, QuantityTypes.DATA_SIZE),
   KB(1024L, QuantityTypes.DATA_SIZE),
   MB(1024L * 1024L, QuantityTypes.DATA_SIZE),
   /**
    * The leading 1024L forces long arithmetic. TB = 1099511627776 would overflow int.
    */
   GB(1024L * 1024 * 1024, QuantityTypes.DATA_SIZE),
   TB(1024L * 1024 * 1024 * 1024, QuantityTypes.DATA_SIZE),
         
   /**
    * Frequency and bit rate scale by 1000, unlike data size, which scales by 1024.
    */
   HZ(1, QuantityTypes.FREQUENCY),
   KHZ(1000, QuantityTypes.FREQUENCY),
   MHZ(1000000, QuantityTypes.FREQUENCY),
   GHZ(1000000000, QuantityTypes.FREQUENCY),
   
   
   BPS(1, QuantityTypes.BIT_RATE),
   KBPS(1000, QuantityTypes.BIT_RATE),
   MBPS(1000000, QuantityTypes.BIT_RATE),
   GBPS(1000000000, QuantityTypes.BIT_RATE),
   
   /**
    * ANY with -1: no fixed scale, so no conversion applies.
    */
   AUTO(-1, QuantityTypes.ANY),
   ;
   
   private final long _baseMultiplier;
   private final QuantityTypes _type;
   
   private Units(long baseMultiplier, QuantityTypes type) {
      this._baseMultiplier = baseMultiplier;
      this._type = type;
   }
   
   public long getBaseMultiplier() {
      return _baseMultiplier;
   }

   public QuantityTypes getType() {
      return _type;
   }
   
}

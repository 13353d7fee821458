package com.vmware.vise.metadata;

/**
 * The kinds of quantities units measure.
 */
public enum QuantityTypes {
   ANY,
   DATE,
   TIME_SPAN,
   DATA_SIZE,
   FREQUENCY,
   BIT_RATE
}

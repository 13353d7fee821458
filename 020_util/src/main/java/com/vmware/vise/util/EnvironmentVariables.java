package com.vmware.vise.util;

/**
 * Constants that indicate names of predefined environment variables.
 *
 */
public interface EnvironmentVariables {

   /**
    * Specifies what Virgo installation we want to use.
    */
   String VIRGO_KERNEL_HOME = "VIRGO_KERNEL_HOME";

   /**
    * If this is set to "true", the JMX deployer will not be used.
    */
   String DISABLE_JMX_DEPLOYER = "DISABLE_JMX_DEPLOYER";
}

package com.vmware.vise.util.feature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vise.util.feature.names.Feature;

import org.junit.Test;

/**
 * Feature expressions decide which extensions and actions are shown.
 */
public class FeatureUtilTest {

   /** RISE is on, RISE_vSphere off. */
   private final FeatureStateService _service = feature -> feature == Feature.RISE;

   @Test
   public void expressionsCombineFeatureStates() {
      assertTrue(eval(null));
      assertTrue(eval("  "));
      assertTrue(eval("RISE"));
      assertFalse(eval("RISE_vSphere"));
      assertFalse(eval("UNKNOWN_FEATURE"));
      assertTrue(eval("!RISE_vSphere"));
      assertTrue(eval("RISE_vSphere | RISE"));
      assertFalse(eval("RISE && RISE_vSphere"));
      assertTrue(eval("RISE & !(RISE_vSphere || UNKNOWN_FEATURE)"));
   }

   @Test
   public void malformedExpressionsDoNotHold() {
      assertFalse(eval("RISE &"));
      assertFalse(eval("(RISE"));
      assertFalse(eval("RISE RISE"));
   }

   private boolean eval(String expression) {
      return FeatureUtil.evaluateFeatureExpression(_service, expression);
   }
}

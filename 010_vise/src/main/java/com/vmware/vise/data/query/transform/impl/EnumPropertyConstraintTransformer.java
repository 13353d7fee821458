/*
 * Rewrites a property constraint that textually matches an enum-like property into EQUALS
 * constraints on the property's stored values. transform filters out constraints it cannot handle,
 * getEquivalentConstraint finds the property's descriptor through the metadata registry, and
 * EnumTranslator compares the match text against each allowed value's display name. Each matching
 * value becomes a shallow copy of the constraint using EQUALS, and two or more copies are joined
 * with OR. When no value matches, the original constraint is returned unchanged.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.XSFacet;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer transforms named property constraints that have Enum (or
 * String enum) property and use Comparators different from EQUALS, to
 * equivalent constraints. For example, there is a property named
 * <em>deviceType</em>, of type <em>String</em> and with static values list:
 * "CDROM", "FLOPPY", "VMXNET", "E1000". Then a named property constraint is
 * transformed to its equivalent combination of named property constraints as
 * follows:
 *
 * <pre>
 *    Original =&gt;
 *    {
 *       targetType: ps-vm, propertyName: policy.setting.deviceType, comparator: TEXTUALLY_MATCHES, comparableValue: "VM"
 *    }
 *    Transformed =&gt;
 *    {
 *       conjoiner: OR,
 *       nestedConstraints: [
 *          {
 *             targetType: ps-vm, propertyName: policy.setting.deviceType, comparator: EQUALS, comparableValue: "VMXNET"
 *          },
 *          {
 *             targetType: ps-vm, propertyName: policy.setting.deviceType, comparator: EQUALS, comparableValue: "E1000"
 *          }
 *       ]
 *    }
 * </pre>
 *
 */
public final class EnumPropertyConstraintTransformer implements
      Transformer<Constraint, Constraint> {

   private static final Log _logger =
         LogFactory.getLog(EnumPropertyConstraintTransformer.class);

   private final MetadataServiceRegistryInternal _metadataRegistry;


   /**
    * The constructor.
    *
    * @param metadataRegistry
    *           MetadataServiceRegistryInternal reference
    */
   public EnumPropertyConstraintTransformer(
         MetadataServiceRegistryInternal metadataRegistry) {
      _metadataRegistry = metadataRegistry;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Result<Constraint> transform(Constraint constraint) {
      // Anything other than a PropertyConstraint, including null, passes through unchanged with no
      // error.
      if (!(constraint instanceof PropertyConstraint)) {
         return new Result<Constraint>(constraint);
      }
      final PropertyConstraint source = (PropertyConstraint) constraint;
      // Without a target type and a property name no descriptor can be looked up, so the
      // constraint is left as is.
      if (StringUtil.isNullOrEmpty(source.targetType)
            || StringUtil.isNullOrEmpty(source.propertyName)) {
         return new Result<Constraint>(source);
      }
      final Constraint result = getEquivalentConstraint(source);

      // only 'source' and 'result' can have equal references
      final boolean isTransformed = !result.equals(constraint);
      return new Result<Constraint>(result, isTransformed, null);
   }


   /**
    * Scans the descriptors of the target type and returns the first whose name, or one of whose
    * aliases, equals the constraint's property name. Returns null when none does.
    */
   private PropertyDescriptor getPropertyDescriptor(PropertyConstraint pc) {
      final String targetType = pc.targetType;
      final String lookFor = pc.propertyName;
      for (PropertyDescriptor pd :
            this._metadataRegistry.lookUpPropertyDescriptors(targetType)) {
         if (pd.name.equals(lookFor)
               || ArrayUtil.contains(lookFor, pd.aliases)) {
            return pd;
         }
      }
      return null;
   }

   private Constraint getEquivalentConstraint(PropertyConstraint pc) {
      // Only TEXTUALLY_MATCHES constraints with a non-null value are translated. Every other
      // constraint is returned as is, which transform reports as not transformed.
      if (pc.comparator != Comparator.TEXTUALLY_MATCHES
            || pc.comparableValue == null) {
         return pc;
      }
      final PropertyDescriptor pd = getPropertyDescriptor(pc);
      if (pd == null) {
         return pc;
      }
      final EnumTranslator enumTranslator = new EnumTranslator(pd);
      // The comparable value is matched as a string, so a non-string value is compared by its
      // toString form.
      final List<String> translatedValues =
            enumTranslator.getMatchingValues(pc.comparableValue.toString());
      final List<Constraint> constraintList =
            new ArrayList<Constraint>(translatedValues.size());
      for (String enumValue : translatedValues) {
         final PropertyConstraint otherConstraint =
               newPropertyConstraint(pc, enumValue);
         // The copy keeps the target type and property name but tests for equality against the
         // stored enum value.
         otherConstraint.comparator = Comparator.EQUALS;
         constraintList.add(otherConstraint);
      }
      final Constraint result;
      // Example: display names "Network A" (value A1) and "Network B" (value B2) with match text
      // "net" give two EQUALS constraints joined with OR. Text "work a" matches only A1, which is
      // returned as a single constraint. Text "disk" matches nothing, so pc itself is returned.
      if (constraintList.isEmpty()) {
         result = pc;
      } else if (constraintList.size() == 1) {
         result = constraintList.get(0);
      } else {
         result =
               QueryUtil.combineIntoSingleConstraint(constraintList.toArray(
                     new Constraint[constraintList.size()]), Conjoiner.OR);
      }
      return result;
   }

   private static PropertyConstraint newPropertyConstraint(
         PropertyConstraint source, String comparableValue) {
      final PropertyConstraint target =
            ObjectUtil.shallowCopy(source,
                  PropertyConstraint.class);
      target.comparableValue = comparableValue;
      return target;
   }


   private static class EnumTranslator {

      private final PropertyDescriptor _propertyDescriptor;

      public EnumTranslator(PropertyDescriptor propertyDescriptor) {
         _propertyDescriptor = propertyDescriptor;
      }


      /**
       * Returns, as strings, the stored values of each facet whose display name contains
       * propertyValue, ignoring case. Null or empty text matches nothing.
       */
      public List<String> getMatchingValues(String propertyValue) {
         if (StringUtil.isNullOrEmpty(propertyValue)) {
            return new ArrayList<String>(0);
         }
         final List<String> values = new ArrayList<String>();
         final XSFacet[] staticValueSpace =
               _propertyDescriptor.staticValueSpace;
         if (staticValueSpace != null) {
            for (XSFacet facet : staticValueSpace) {
               // Facets that are not name/value pairs, or that lack a value or a display name, are
               // skipped.
               if (!(facet.value instanceof NameValuePair)) {
                  continue;
               }
               final NameValuePair nvp = (NameValuePair) facet.value;
               if (nvp.value == null) {
                  continue;
               }
               final String displayName = nvp.name;
               if (StringUtil.isNullOrEmpty(displayName)) {
                  continue;
               }
               // The locale is read for every facet. When it is null, each facet logs a warning
               // and matches nothing, so the list stays empty and the constraint is left
               // unchanged.
               final Locale locale = ResourceUtil.getLocale();
               if (locale == null) {
                  _logger
                        .warn("Null locale while getting matching values for: "
                              + propertyValue);
               } else if (displayName.toLowerCase(locale).contains(
                     propertyValue.toLowerCase(locale))) {
                  // The stored value, not the display name, goes into the new constraint.
                  values.add(nvp.value.toString());
               }
            }
         }
         return values;
      }
   }
}

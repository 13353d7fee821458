/*
 * Renders query and response specs as indented, multi-line text meant for reading, not for parsing
 * back. The public toString overloads fill one StringBuilder through private write helpers that
 * share a convention: each helper writes its own indentation and label, then puts child fields on
 * new lines one level deeper. Indentation comes from getIndentation at three spaces per level, and
 * missing objects print as "[null]". An exception while building is logged as a warning, and the
 * caller gets "???" instead of partial text.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.SortType;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.FacetSpec;
import com.vmware.vise.search.OrderingCriteria;
import com.vmware.vise.search.OrderingPropertySpec;
import com.vmware.vise.search.OrderingType;
import com.vmware.vise.search.PropertySpec;
import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;
import com.vmware.vise.search.transport.QueryOptions;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class for converting search spec (QuerySpec, etc.) to strings. The
 * string generation focuses on pretty printing, not parsing.
 */
public class SpecUtil {
   private static final Log _logger = LogFactory.getLog(SpecUtil.class);

   private static final String nullStr = "[null]";
   private static final char INDENTATION_CHAR = ' ';
   /**
    * Spaces per nesting level; it is also passed to ConstraintInternal.toString so that constraint
    * output nests with the same step.
    */
   private static final int INDENTATION_SIZE = 3;

   /**
    * Writes the class name, then at level 1 the query name, the constraint and the options, each
    * on its own line; a null spec returns the placeholder and builds nothing.
    */
   public static String toString(QuerySpec qspec) {
      if (qspec == null) {
         return nullStr;
      }
      try {
         StringBuilder sb = new StringBuilder(2000);
         sb.append(qspec.getClass().getSimpleName());

         final int level1 = 1;
         String indentation1 = getIndentation(level1);
         sb.append("\n").append(indentation1).append("QueryName: ").append(
               qspec.name != null ? qspec.name : nullStr);

         sb.append("\n");
         writeConstraint(sb, qspec.constraint, level1, indentation1);

         sb.append("\n");
         writeQueryOptions(sb, qspec.options, level1, indentation1);

         return sb.toString();
      } catch (Exception e) {
         _logger.warn("Failed to generate a string representation of a "
               + qspec.getClass().getName(), e);
         return "???";
      }
   }

   /**
    * Constraint text comes from ConstraintInternal itself, given the level and step; any other
    * Constraint implementation only gets a marker line naming its class.
    */
   private static void writeConstraint(StringBuilder sb,
         Constraint constraint, int level, String indentation) {
      if (constraint != null) {
         if (constraint instanceof ConstraintInternal) {
            ((ConstraintInternal) constraint).toString(sb, level,
                  INDENTATION_SIZE);
         } else {
            sb.append(indentation).append("<<<Unsupported constraint type: ")
                  .append(constraint.getClass().getName()).append(">>>");
         }
      } else {
         sb.append(indentation).append("Constraint: ").append(nullStr);
      }
   }

   /**
    * Writes "QueryOptions:" at the given indentation and each option field one level deeper; null
    * options put "[null]" on the label's line.
    */
   private static void writeQueryOptions(StringBuilder sb,
         QueryOptions options, int level, String indentation) {
      // toString(QueryOptions) passes null for a top-level call, because appending a null String
      // to a StringBuilder would print "null".
      if (indentation != null) {
         sb.append(indentation);
      }
      sb.append("QueryOptions: ");
      if (options != null) {
         String indentation1 = getIndentation(level + 1);
         sb.append("\n").append(indentation1)
            .append("TargetSpecificProviderName: ")
            .append(options.targetSpecificProviderName);

         sb.append("\n").append(indentation1)
            .append("TargetSpecificProviderUuid: ")
            .append(options.targetSpecificProviderUuid);

         // Arrays.toString gives "[a, b]" for the array and "null" for a null array, so no check
         // is needed.
         sb.append("\n").append(indentation1).append("ProvidersToSync: ")
            .append(Arrays.toString(options.providersToSync));

         sb.append("\n").append(indentation1).append("Federated: ")
            .append(options.federated);
      } else {
         sb.append(nullStr);
      }
   }

   /**
    * There is no up-front null check here; writeQueryOptions already prints "QueryOptions:
    * [null]", and at level 0 the label has no indentation while the fields get three spaces.
    */
   public static String toString(QueryOptions qopts) {
      try {
         StringBuilder sb = new StringBuilder(200);
         writeQueryOptions(sb, qopts, 0, null);
         return sb.toString();
      } catch (Exception e) {
         // qopts may be null on this path, so the logged class name falls back to QueryOptions.
         Class<?> clz = (qopts != null ? qopts.getClass() : QueryOptions.class);
         _logger.warn("Failed to generate a string representation of a "
               + clz.getName(), e);
         return "???";
      }
   }

   /**
    * Writes the offset, the maximum result count, the property specs, the ordering criteria and
    * the facets at level 1, with each array element at level 2 tagged with its index; a null array
    * prints the placeholder on the label's line.
    */
   public static String toString(ResponseSpec rspec) {
      if (rspec == null) {
         return nullStr;
      }
      try {
         StringBuilder sb = new StringBuilder(2000);
         sb.append(rspec.getClass().getSimpleName());

         final int level1 = 1;
         String indentation1 = getIndentation(level1);
         sb.append("\n").append(indentation1).append("Offset: ")
               .append(rspec.offset);
         sb.append("\n").append(indentation1).append("MaxResultsCount: ")
               .append(rspec.maxResultsCount);

         String indentation2 = null;
         sb.append("\n").append(indentation1).append("PropertiesToRetrieve: ");
         if (rspec.propertiesToRetrieve != null) {
            final int level2 = level1 + 1;
            indentation2 = getIndentation(level2);
            for (int i = 0, len = rspec.propertiesToRetrieve.length; i < len; i++) {
               PropertySpec propSpec = rspec.propertiesToRetrieve[i];
               sb.append("\n");
               writePropertySpec(sb, propSpec, i, level2, indentation2);
            }
         } else {
            sb.append(nullStr);
         }

         sb.append("\n");
         writeOrderingCriteria(sb, rspec.orderingCriteria, level1,
               indentation1);

         sb.append("\n").append(indentation1).append("Facets: ");
         if (rspec.facets != null) {
            final int level2 = level1 + 1;
            indentation2 = getIndentation(level2);
            for (int i = 0, len = rspec.facets.length; i < len; i++) {
               FacetSpec fspec = rspec.facets[i];
               sb.append("\n");
               writeFacetSpec(sb, fspec, i, level2, indentation2);
            }
         } else {
            sb.append(nullStr);
         }

         return sb.toString();
      } catch (Exception e) {
         _logger.warn("Failed to generate a string representation of a "
               + rspec.getClass().getName(), e);
         return "???";
      }
   }

   /**
    * Prints the label with "[idx]" when idx is not negative, then the provider type, properties
    * and relationship one level deeper. It returns that deeper indentation so a caller can add
    * aligned fields, or null when propSpec is null and nothing was written under the label.
    */
   private static String writePropertySpec(StringBuilder sb,
         PropertySpec propSpec, int idx, int level, String currIndentation) {
      String indentation = currIndentation;
      String className = PropertySpec.class.getSimpleName();
      sb.append(indentation).append(className);
      if (idx >= 0) {
         sb.append("[").append(idx).append("]");
      }
      sb.append(": ");
      if (propSpec != null) {
         indentation = getIndentation(level + 1);
         sb.append("\n").append(indentation).append("ProviderType: ")
               .append(propSpec.providerType);

         sb.append("\n").append(indentation).append("Properties: ")
               .append(Arrays.toString(propSpec.properties));

         sb.append("\n").append(indentation).append("Relationship: ")
               .append(propSpec.relationship);

      } else {
         sb.append(nullStr);
         indentation = null;
      }
      return indentation;
   }

   /**
    * OrderingPropertySpec is a PropertySpec, so the shared fields come from writePropertySpec and
    * only the sort type is added here, at the returned indentation.
    */
   private static void writeOrderingPropertySpec(StringBuilder sb,
         OrderingPropertySpec opropSpec, int idx, int level,
         String currIndentation) {
      String indentation = writePropertySpec(sb, opropSpec, idx, level,
            currIndentation);
      if (opropSpec != null) {
         sb.append("\n").append(indentation)
            .append(SortType.class.getSimpleName()).append(": ")
            .append(opropSpec.sortType);
      }
   }

   /**
    * Example at level 1: "OrderingCriteria:" gets three spaces, the ordering type and
    * "ApplicableProperties:" get six, each "PropertySpec[i]:" gets nine, and its fields, including
    * the sort type, get twelve.
    */
   private static void writeOrderingCriteria(StringBuilder sb,
         OrderingCriteria oc, int level, String currIndentation) {

      String indentation = currIndentation;
      String className = OrderingCriteria.class.getSimpleName();

      sb.append(indentation).append(className).append(": ");
      if (oc == null) {
         sb.append(nullStr);
         return;
      }

      indentation = getIndentation(level + 1);
      sb.append("\n").append(indentation)
         .append(OrderingType.class.getSimpleName()).append(": ")
         .append(oc.orderingType);

      sb.append("\n").append(indentation).append("ApplicableProperties: ");
      if (oc.applicableProperties != null) {
         String indentation2 = getIndentation(level + 2);
         for (int i = 0, len = oc.applicableProperties.length; i < len; i++) {
            OrderingPropertySpec propSpec = oc.applicableProperties[i];
            sb.append("\n");
            writeOrderingPropertySpec(sb, propSpec, i, level + 2, indentation2);
         }
      } else {
         sb.append(nullStr);
      }
   }

   private static void writeFacetSpec(StringBuilder sb, FacetSpec facetSpec,
         int idx, int level, String currIndentation) {

      String indentation = currIndentation;

      String className = FacetSpec.class.getSimpleName();

      sb.append(indentation).append(className);
      if (idx >= 0) {
         sb.append("[").append(idx).append("]");
      }
      sb.append(": ");
      if (facetSpec == null) {
         sb.append(nullStr);
         return;
      }

      indentation = getIndentation(level + 1);
      sb.append("\n");
      // Index -1 suppresses the "[n]" suffix, since a facet holds a single property spec rather
      // than an array.
      writePropertySpec(sb, facetSpec.propSpec, -1, level + 1, indentation);
   }

   /**
    * Returns level times INDENTATION_SIZE spaces, so level 2 gives six; a zero or negative level
    * gives an empty string.
    */
   private static String getIndentation(int level) {
      if (level <= 0) {
         return "";
      }
      char[] prefix = new char[level * INDENTATION_SIZE];
      Arrays.fill(prefix, INDENTATION_CHAR);
      return new String(prefix);
   }
}

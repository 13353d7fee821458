package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.util.ValidationUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Auxiliary class to trim the namespace from @type property values.
 */
final class AtTypePropertyResultTransformerUtil {

   private static final Log _logger = LogFactory.getLog(
      AtTypePropertyResultTransformerUtil.class);
   private static final String AT_TYPE_PROP = "@type";
   private static final String DEFAULT_IS_NAMESPACE = "urn:" + NamespaceUtils.DEFAULT_NAMESPACE;

   /** Private constructor as all members are static utility methods */
   private AtTypePropertyResultTransformerUtil() {
      // Nothing to do
   }

   /**
    * Dispatches call to {@link #transformFacets(FacetInfo[])} and
    * {@link #transformResultItems(PropertySpec[], ResultItem[])}
    *
    * @param querySpec the query spec.
    * @param resultSet the result set that we will transform.
    */
   static void transform(final QuerySpec querySpec, final ResultSet resultSet) {
      ValidationUtil.paramsNotNull(querySpec, resultSet);

      transformResultItems(querySpec.resourceSpec.propertySpecs, resultSet.items);
      if (querySpec.resultSpec != null) {
         transformFacets(resultSet.facets);
      }
   }

   /**
    * Looks for FacetInfos of the @type property and transforms their facet values.
    *
    * @param facets can be null or empty.
    */
   private static void transformFacets(FacetInfo[] facets) {
      if (facets == null || facets.length == 0) {
         return;
      }

      for (FacetInfo facetInfo : facets) {
         assert facetInfo.propSpec != null;
         assert facetInfo.propSpec.propertyNames.length > 0;
         for (String propName : facetInfo.propSpec.propertyNames) {
            if (needsTransform(propName)) {
               transformFacetInfo(facetInfo);
            }
         }
      }
   }

   /**
    * @param facetInfo must not be null.
    * @pre facetInfo != null
    */
   private static void transformFacetInfo(FacetInfo facetInfo) {
      FacetValue[] facetValues = facetInfo.facetValues;
      for (FacetValue facetValue : facetValues) {
         facetValue.value = transformValue(facetValue.value);
      }
   }

   /**
    * @param propertySpecs can be empty or null.
    * @param resultItemArr can be empty or null.
    */
   private static void transformResultItems(PropertySpec[] propertySpecs,
                                            ResultItem[] resultItemArr) {
      // return if no procesing required
      if (resultItemArr == null || resultItemArr.length == 0) {
         return;
      } else if (propertySpecs == null || propertySpecs.length == 0) {
         return;
      }

      for (PropertySpec propertySpec : propertySpecs) {
         for (String propertyName : propertySpec.propertyNames) {
            if (needsTransform(propertyName)) {
                  transformResultItems(resultItemArr);
            }
         }
      }
   }

   /**
    * Iterate over all {@link PropertyValue}s in the {@link ResultItem}s
    * and transform all values of properties with name {@link #AT_TYPE_PROP}.
    */
   private static void transformResultItems(ResultItem[] resultItemArr) {
      for (ResultItem resultItem : resultItemArr) {
         for (PropertyValue propertyValue : resultItem.properties) {
            if (propertyValue.propertyName.equals(AT_TYPE_PROP)) {
               propertyValue.value = transformValue(propertyValue.value);
            }
         }
      }
   }

   /**
    * @param value the value to transform.
    * @return the trimmed of namespace string value.
    */
   private static Object transformValue(final Object value) {
      if (!(value instanceof String)) {
         _logger.error(value.toString() + " is not a String"
                 + ". It is " + value.getClass().getName());
         return "";
      }

      String result = (String)value;
      if (result.startsWith(DEFAULT_IS_NAMESPACE)) {
         result = result.substring(DEFAULT_IS_NAMESPACE.length()+1);
      }
      if (result.startsWith("urn")) {
         result = result.substring("urn".length()+1);
      }

      return result;
   }

   /**
    * Note we take propertyName as arg rather than PropertySpec because we
    * have different property names in different place depending on context, see
    * {@link #transformResultItems(PropertySpec[], ResultItem[])} and
    * {@link #transformFacets(FacetInfo[])}
    *
    * @param propertyName must not be null.
    * @pre propertyName != null
    */
   private static boolean needsTransform(String propertyName) {
      assert propertyName != null;

      if (propertyName.equals(AT_TYPE_PROP)) {
         return true;
      }

      return false;
   }
}

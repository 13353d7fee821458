/*
 * Builds one QuerySpecTransformer at construction, loaded with this package's query-rewriting
 * transformers, and runs each query spec through it. transformQueries applies transformQuery to
 * each spec in a list and collects the results in a map keyed by the spec itself.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.transform.DataTransformer;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ArrayUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Core implementation of the {@link DataTransformer} interface.
 *
 */
public final class DataTransformerImpl implements DataTransformer {

   /**
    * Built once in the constructor and shared by every call. This class holds no other state.
    */
   private final QuerySpecTransformer _querySpecTransformer;


   public DataTransformerImpl(DataServiceExtensionRegistryInternal extensionRegistry,
                              MetadataServiceRegistryInternal metadataRegistry,
                              ObjectModelProviderRegistryInternal
                                                    objectModelProviderRegistry) {
      // Validate.notNull throws IllegalArgumentException on null. The other two registries are
      // checked only by asserts in buildQueryTransformer, which run only when assertions are
      // enabled.
      Validate.notNull(objectModelProviderRegistry);
      _querySpecTransformer = buildQueryTransformer(extensionRegistry,
                                                    metadataRegistry,
                                                    objectModelProviderRegistry);
   }

   @Override
   public Transformer.Result<QuerySpec> transformQuery(QuerySpec querySpec) {
      return _querySpecTransformer.transform(querySpec);
   }


   @Override
   public Map<QuerySpec, Transformer.Result<QuerySpec>> transformQueries(
         List<QuerySpec> querySpecs) {
      // A null or empty list yields the shared empty map from Collections, which cannot be
      // modified.
      if (ArrayUtil.isNullOrEmpty(querySpecs)) {
         return Collections.emptyMap();
      }
      // The map is keyed by QuerySpec, so specs that are equal share one entry, and the later
      // spec's result replaces the earlier one.
      final Map<QuerySpec, Transformer.Result<QuerySpec>> result =
            new HashMap<QuerySpec, Transformer.Result<QuerySpec>>();
      for (QuerySpec querySpec: querySpecs) {
         Transformer.Result<QuerySpec> r = transformQuery(querySpec);
         if (r.isTransformed()) {
            result.put(querySpec, r);
         } else {
            // A result not flagged as transformed is replaced by one holding the original spec and
            // no error, so any error it carried is not kept.
            result.put(querySpec,
                       new Transformer.Result<QuerySpec>(querySpec, false, null));
         }
      }
      return result;
   }

   private static
   QuerySpecTransformer buildQueryTransformer(
                        DataServiceExtensionRegistryInternal extensionRegistry,
                        MetadataServiceRegistryInternal metadataRegistry,
                        ObjectModelProviderRegistryInternal
                                                objectModelProviderRegistry) {
      assert extensionRegistry != null;
      assert metadataRegistry != null;

      final QuerySpecTransformer result =
            new QuerySpecTransformer();

      // Four constraint transformers, one property spec transformer and one ordering transformer
      // are registered. The constraint ones are registered in this order: formatting suffix
      // removal, custom property expansion, normalization, enum value translation.
      result.registerConstraintTransformer(
            new FormattingPropertyConstraintTransformer());
      result.registerConstraintTransformer(
            new CustomPropertyConstraintTransformer(extensionRegistry));
      result.registerConstraintTransformer(
         new NormalizeConstraintTransformer());
      result.registerConstraintTransformer(
            new EnumPropertyConstraintTransformer(metadataRegistry));

      result.registerPropertySpecTransformer(
            new FormattingPropertySpecTransformer());
      result.registerOrderingTransformer(
            new CustomPropertyOrderTransformer(extensionRegistry));
      return result;
   }
}

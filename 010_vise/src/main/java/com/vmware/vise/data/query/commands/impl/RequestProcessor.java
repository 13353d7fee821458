/*
 * Builds the outgoing request for a data model class entirely in the constructor. It parses the
 * class's metadata with the base constraint and parameters, generates the query specs and wraps
 * them in a RequestSpec. The parser and spec list are kept so that ResponseProcessor can read the
 * same metadata and match result sets to spec names.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.commands.DataModel;

import java.util.List;
import java.util.Map;

final class RequestProcessor<T extends DataModel> {
   private final DataModelMetadataParser<T> _dataModelParser = new DataModelMetadataParser<T>();
   private final RequestSpec _requestSpec;
   private final List<QuerySpec> _querySpecs;

   public RequestProcessor(Class<T> dataModelClass, Constraint baseConstraint,
                           Map<String, Object> baseQueryParameters,
                           ResultSpec resultSpec) {
      // Parsing must come first because generateQuerySpecs reads and then mutates the parser's
      // relationship state.
      _dataModelParser.parse(dataModelClass, baseConstraint, baseQueryParameters);
      _querySpecs = new QueryGenerator<T>().generateQuerySpecs(_dataModelParser, resultSpec);

      _requestSpec = new RequestSpec();
      if (_querySpecs != null) {
         _requestSpec.querySpec = _querySpecs.toArray(new QuerySpec[0]);
      }

   }

   public RequestSpec getRequestSpec() {
      return _requestSpec;
   }

   public DataModelMetadata<T> getDataModelMetadata() {
      return _dataModelParser.getDataModelMetadata();
   }
   
   public List<QuerySpec> getQuerySpecs() {
      return _querySpecs;
   }

}

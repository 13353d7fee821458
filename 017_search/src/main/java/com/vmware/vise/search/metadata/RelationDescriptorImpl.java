/*
 * Holds one relation's metadata, read either from a descriptor XML node or generated from a
 * relation ID, its inverse ID, a property name and one default query expression. Every field is
 * final and set once in a constructor, and the getters return the stored values unchanged. A
 * generated instance has no source type, tags or status, so only its IDs, property name and
 * expressions carry meaning.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.QueryExprInfo;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RelationDescriptorImpl implements RelationDescriptor {
   private static final Logger _logger =
         LoggerFactory.getLogger(RelationDescriptorImpl.class);

   /**
    * Named values for the boolean second argument of the getStringValueFor lookups below.
    */
   private static final boolean OPTIONAL = true;
   private static final boolean REQUIRED = false;

   private final String _id;
   private final String _type;
   private final String _propertyName;

   private final Map<String, String> _tags;
   private final List<QueryExprInfo> _queryExpressions;
   private final String _inverseId;
   private final String _status;

   public RelationDescriptorImpl(Node rNode) {
      ValidationUtil.paramsNotNull(new Object[]{rNode});

      ChildNodeIndex childNodes = new ChildNodeIndex(rNode);

      // The cast requires rNode to be a DOM Element; any other node type throws ClassCastException
      // before anything else is read.
      _status = XMLUtil.getAttribute((Element)rNode, "status");

      _tags = MetadataUtil.extractTags(childNodes);

      _id = childNodes.getStringValueFor("id", REQUIRED);

      // sourceType is read as OPTIONAL while id, propertyName and inverseId are read as REQUIRED.
      _type = childNodes.getStringValueFor("sourceType", OPTIONAL);
      _propertyName = childNodes.getStringValueFor("propertyName", REQUIRED);
      _inverseId = childNodes.getStringValueFor("inverseId", REQUIRED);

      List<QueryExprInfo> queryExpressions =
            MetadataUtil.extractQueryExpressions(childNodes);

      // The check is skipped only when status equals "unsupported", ignoring case; a null status
      // is still checked. An empty expression list only logs an error, and the descriptor is still
      // built and stores it.
      if(!(_status != null && _status.equalsIgnoreCase("unsupported"))) {
         if (queryExpressions.isEmpty()) {
            _logger.error("The relationship descriptor by the name of {} does not "
                  + "contain a valid query expression set to it", _id);
         }
      }

      this._queryExpressions = queryExpressions;
   }

   // Creates a generated descriptor with the given default query expression.
   // Used in pairs to define a relation together with its inverse
   // [RelationDescriptor].
   RelationDescriptorImpl(String baseId, String invId, String propName,
                          String defaultQExpr) {
      this._id = baseId;
      this._inverseId = invId;
      this._propertyName = propName;
      // Generated relations carry no source type, tags or status.
      this._type = null;
      this._tags = Collections.<String, String>emptyMap();

      this._queryExpressions = MetadataUtil.getDefaultQueryInfo(defaultQExpr);
      this._status = null;
   }

   @Override
   public String getId() {
      return _id;
   }

   @Override
   public String getSourceType() {
      return _type;
   }

   @Override
   public String getPropertyName() {
      return _propertyName;
   }

   @Override
   public String getInverseId() {
      return _inverseId;
   }

   @Override
   public Map<String, String> getTags() {
      return _tags;
   }

   @Override
   public List<QueryExprInfo> getQueryExpressions() {
      return _queryExpressions;
   }

   @Override
   public String getStatus() {
      return _status;
   }
}

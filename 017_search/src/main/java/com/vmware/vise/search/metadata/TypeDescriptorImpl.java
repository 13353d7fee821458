/*
 * Describes one searchable type by its VMODL name, title, alias, tags, global-resource flag,
 * status and query expressions. There are three ways to build one: parsing a descriptor XML node,
 * generating it from a bare VMODL name and a code flavor, or copying another descriptor and adding
 * a supertype name. When no query expression is declared, a default one is derived from the name.
 * If the flavor is not LEGACY and ModelUtils treats the name as a VMODL2 name, the default matches
 * elements by their qs:resourceType attribute. Otherwise it is a plain descendant path on the
 * name.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.QueryExprInfo;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TypeDescriptorImpl implements TypeDescriptor {
   private static boolean OPTIONAL = true;
   private static boolean REQUIRED = false;

   private final String _title;
   private final String _type;
   private final String _alias;
   private final boolean _globalResource;

   private final Map<String, String> _tags;
   private final List<QueryExprInfo> _queryExpressions;
   private final String _status;
   private final String _supertype;

   public TypeDescriptorImpl(Node tNode, ClassLoader cl) {
      ValidationUtil.paramsNotNull(new Object[]{tNode});

      ChildNodeIndex childNodes = new ChildNodeIndex(tNode);

      _status = XMLUtil.getAttribute((Element)tNode, "status");

      _title = childNodes.getStringValueFor("title", OPTIONAL);
      _type = childNodes.getStringValueFor("type", REQUIRED);
      // Unlike the other lookups, the second argument here is the type name itself rather than a
      // flag; the generated constructor likewise uses the name as alias.
      _alias = childNodes.getStringValueFor("alias", _type);

      _tags = MetadataUtil.extractTags(childNodes);

      // Must come after _type is assigned, because the default query expression is built from the
      // type name.
      _queryExpressions = getQueryExpressions(childNodes, _type);

      _globalResource = childNodes.getBooleanValueFor("globalResource", OPTIONAL);
      
      // Only the copy constructor sets a supertype; parsed and generated descriptors keep it null.
      _supertype = null;
   }

   // _type aka VMODL name serves the role of engine wide ID
   TypeDescriptorImpl(String vmodlName, CodeFlavor flavor) {
      // The name fills the type, title and alias alike, and the flavor only affects the default
      // query expression.
      ValidationUtil.paramsNotNull(new Object[]{vmodlName});
      this._type = vmodlName;
      this._title = vmodlName;
      this._alias = vmodlName;
      this._tags = Collections.<String, String>emptyMap();
      this._queryExpressions =
            MetadataUtil.getDefaultQueryInfo(
                  getDefaultQueryExpression(vmodlName, flavor));

      this._globalResource = false;
      this._status = null;
      this._supertype = null;
   }
   
   /**
    * Constructor for supertype based descriptor.
    * @param baseSystemLinkDesc
    *    base TypeDescriptor
    * @param superType
    *    supertype for which descriptor is being generated
    */
   TypeDescriptorImpl(TypeDescriptor baseSystemLinkDesc, String superType) {
      // Every value is taken from the base descriptor except the supertype, so both descriptors
      // report the same type and expressions.
      ValidationUtil.paramsNotNull(new Object[]{baseSystemLinkDesc, superType});
      this._type = baseSystemLinkDesc.getType();
      this._title = baseSystemLinkDesc.getTitle();
      this._alias = baseSystemLinkDesc.getAlias();
      this._tags = baseSystemLinkDesc.getTags();
      this._queryExpressions = baseSystemLinkDesc.getQueryExpressions();

      this._globalResource = baseSystemLinkDesc.isGlobalResource();
      this._status = baseSystemLinkDesc.getStatus();
      this._supertype = superType;
   }

   // Uses the declared query expressions, or the default one if none is declared
   private List<QueryExprInfo> getQueryExpressions(
         ChildNodeIndex childNodes, String vmodlName) {

      List<QueryExprInfo> queryExpressions =
            MetadataUtil.extractQueryExpressions(childNodes);

      // Declared expressions win outright; the default is built only when none are declared.
      if (! queryExpressions.isEmpty()) {
         return queryExpressions;
      }

      // A null flavor is not equal to LEGACY, so a parsed VMODL2 type still gets the resource-type
      // form.
      String expr = getDefaultQueryExpression(vmodlName, null);
      return MetadataUtil.getDefaultQueryInfo(expr);
   }

   private String getDefaultQueryExpression(
         String vmodlName, CodeFlavor flavor) {

      // In case of availability of VMODL2 name that would be called through
      // VMODL2 specifics.
      String defaultExpr = null;
      if ( (CodeFlavor.LEGACY != flavor) &&
           ModelUtils.isVmodl2Name(vmodlName)) {

         defaultExpr =
               "//*[@qs:resourceType='"+vmodlName+"']";

      } else {
         defaultExpr = "//"+vmodlName;
      }

      return defaultExpr;
   }

   @Override
   public String getTitle() {
      return _title;
   }

   @Override
   public String getType() {
      return _type;
   }

   @Override
   public String getAlias() {
      return _alias;
   }

   @Override
   public boolean isGlobalResource() {
      return _globalResource;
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
   
   @Override
   public String getSupertype() {
      return _supertype;
   }
}

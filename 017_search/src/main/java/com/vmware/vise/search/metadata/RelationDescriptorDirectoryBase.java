package com.vmware.vise.search.metadata;

import com.vmware.vise.search.xquery.ComparisonExpression;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.ParenthesizedExpression;
import com.vmware.vise.search.xquery.PathExpression;
import com.vmware.vise.search.xquery.PredicatedExpression;
import com.vmware.vise.search.xquery.PrimaryExpression;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class that provides base functionality for descriptor directory
 * classes for relations
 */
abstract class RelationDescriptorDirectoryBase implements RelationDescriptorDirectory,
      DescriptorDirectoryStoreAccess<RelationDescriptor> {
   private static final Log _logger = LogFactory.getLog(RelationDescriptorDirectoryBase.class);

   private static final String EXPR_EVERYTHING = "//*";
   private static final Expression EXPR_XLINK_HREF =
         new LiteralExpression("@xlink:href");

   // Relations are keyed both by their property descriptor and by their ID
   private final ConcurrentMap<Object, RelationDescriptor> _predefinedRelations;
   /**
    * Filled by createRelationshipDescriptor; getDescriptorByKey reads it only when predefined
    * relations have no match and the caller asks for the wider scope.
    */
   private final ConcurrentMap<Object, RelationDescriptor> _autogenRelations;

   private final TypeDescriptorDirectory _typeDirectory;
   private final PropertyDescriptorDirectory _propertyDirectory;

   RelationDescriptorDirectoryBase(TypeDescriptorDirectory tDir,
                                   PropertyDescriptorDirectory pDir) {
      _predefinedRelations = new ConcurrentHashMap<Object, RelationDescriptor>();
      _autogenRelations = new ConcurrentHashMap<Object, RelationDescriptor>();

      ValidationUtil.paramsNotNull(new Object[]{tDir, pDir});
      this._typeDirectory = tDir;
      this._propertyDirectory = pDir;
   }

   /**
    * Creates both inverse and direct relation descriptor, adds them to
    * internal storage and sets the query expression of the inverse property
    * @param pFlavour
    *         codeflavor for descriptor to be default for
    * @param pDesc
    *           property descriptor of which relationship is described
    *
    * @return newly created relation descriptor
    */
   protected final RelationDescriptor createRelationshipDescriptor(
         CodeFlavor pFlavour, PropertyDescriptor pDesc) {
      final String typeExpr =
            getTypeExpr(pDesc.getType());
      final String queryExpr =
            getDefaultRelationalExpression(pFlavour, pDesc, typeExpr);

      // For provider "A" and property "b" the ids are "A.b" and "A.b-inverse". Each descriptor
      // names the other as its inverse.
      final String baseId = pDesc.getProvider() + "."+pDesc.getName();
      final String invId = baseId + "-inverse";

      RelationDescriptor rDesc =
            new RelationDescriptorImpl(baseId, invId, pDesc.getName(), queryExpr);
      // The inverse property is looked up under the name plus "-inverse" and the same type. It
      // must exist, because its name is read without a null check.
      PropertyDescriptor invPropDesc = getInversePropertyDescriptor(pDesc);
      // The inverse expression selects over the provider's type, while the direct one selects over
      // the property's type.
      final String invExpr =
            getDefaultInverseRelationalExpression(
                  pFlavour, pDesc, getTypeExpr(pDesc.getProvider()));
      RelationDescriptor invRDesc =
            new RelationDescriptorImpl(invId, baseId, invPropDesc.getName(), invExpr);

      // Provide two hooks for fetching, each relation is fetchable via either
      // its property descriptor or its ID.
      _autogenRelations.putIfAbsent(invRDesc.getId(), invRDesc);
      _autogenRelations.putIfAbsent(invPropDesc, invRDesc);
      // putIfAbsent keeps whatever an earlier call stored under a key. A repeated call still
      // returns its own new rDesc, which may not be the stored one.
      _autogenRelations.putIfAbsent(rDesc.getId(), rDesc);
      _autogenRelations.putIfAbsent(pDesc, rDesc);

      // This runs on every call, even when the stored descriptors came from an earlier call.
      _propertyDirectory.setQueryExpression(invPropDesc, invExpr);

      return rDesc;
   }

   @Override
   public void addAll(Collection<RelationDescriptor> relations,
                      MessageLocalizer localizer) {

      // DEV-NOTE: localizer is left unused.
      if (null == relations)
         return;

      for (RelationDescriptor rDesc: relations) {
         if (null == rDesc) {
            _logger.warn("Null RelationDescriptor ignored in the properties list.");

            continue;
         }

         final String type = rDesc.getSourceType();
         final String propName = rDesc.getPropertyName();

         PropertyDescriptor pDesc =
               _propertyDirectory.getPropertyDescriptor(propName, type);

         // put replaces an earlier relation with the same key. ConcurrentHashMap rejects null
         // keys, so a relation whose property the directory cannot find throws here.
         _predefinedRelations.put(pDesc, rDesc); // Default key type
         _predefinedRelations.put(rDesc.getId(), rDesc);
      }
   }



   @Override
   public void clearAll() {
      _predefinedRelations.clear();
      _autogenRelations.clear();
   }


   /**
    * Predefined relations always win over generated ones. scope false restricts the lookup to
    * predefined relations.
    */
   protected final RelationDescriptor getDescriptorByKey(Object key, boolean scope) {
      RelationDescriptor desc = _predefinedRelations.get(key);

      if (null == desc && scope) {
         desc = _autogenRelations.get(key);
      }

      return desc;
   }

   private PropertyDescriptor getInversePropertyDescriptor(PropertyDescriptor pDesc) {
      assert null != pDesc;

      final String name = pDesc.getName() + "-inverse";
      final String type = pDesc.getType();

      return _propertyDirectory.getPropertyDescriptor(name, type);
   }

   private String getTypeExpr(String type) {
      String expr = null;

      if (null != type) {
         expr =
               MetadataUtil.getQueryExpression(
                     _typeDirectory.getTypeDescriptor(type));
      }

      if (null == expr) {
       // Default to [EXPR_EVERYTHING] if metadata provider is not able to provide
       // expression for [type]
         expr = EXPR_EVERYTHING;
      }

      return expr;
   }

   /**
    * Creates an expression for fetching related type.
    * @param pFlavour
    *    division between legacy and non legacy.
    * @param pDesc
    *    Descriptor of the property holding relationship identifier
    * @param pTypeExpr
    *    Expression for fetching type holding the relationship identifier
    * @return
    *    Query expression for fetching relationship
    * @see {@link CodeFlavor} for details regarding [CodeFlavour]
    */
   private String getDefaultRelationalExpression(
         CodeFlavor pFlavour, PropertyDescriptor pDesc, String pTypeExpr) {

      final String reference = MetadataUtil.getQueryExpression(pDesc);

      PrimaryExpression typeExpr = new LiteralExpression(pTypeExpr);
      Expression targetVarExpr = new VarRefExpression("target");
      Expression referenceExpr = new LiteralExpression(reference);

      PathExpression rightExpr;

      // The direct relation selects elements of the property's type whose id equals the reference
      // read from $target. The reference is followed through @xlink:href unless it is
      // @qs:resource.
      if ("@qs:resource".equals(reference)) {
         // If property is [qs:resource] it means that it follows
         // VMODL2 specification and can be handled without [xlink:href]
         // complement.
         // Other property types might have a VMODL1 declaration, or
         // not have any functional declaration as a whole and
         // are left to fall outside of this optimization.
         rightExpr = new PathExpression(targetVarExpr, referenceExpr);
      } else {
         Expression xlinkExpr = EXPR_XLINK_HREF;
         rightExpr = new PathExpression(targetVarExpr, referenceExpr, xlinkExpr);
      }

      Expression qsIdExpr = new LiteralExpression("@qs:id");
      ComparisonExpression leftComparisonExpr =
            new ComparisonExpression(qsIdExpr, ComparisonExpression.Operator.EQUALS, rightExpr);

      Expression selectCondition = leftComparisonExpr;
      // Under VMODL2 the @qs:id comparison built above is discarded.
      if (CodeFlavor.VMODL2_SUPPORT == pFlavour) {
         // If VMODL2 support is enabled (via [pFlavour]) then compare
         // against [@qs:resource] instead of [@qs:id].
         Expression qsResourceExpr = new LiteralExpression("@qs:resource");

         selectCondition =
               new ComparisonExpression(
                     qsResourceExpr, ComparisonExpression.Operator.EQUALS, rightExpr);
      }

      PredicatedExpression pred =
            new PredicatedExpression(typeExpr, selectCondition);

      return pred.evaluate();
   }

   /**
    * Creates an expression for fetching inverse of related type.
    * @param pFlavour
    *    division between legacy and non legacy.
    * @param pDesc
    *    Descriptor of the property holding relationship identifier
    * @param pTypeExpr
    *    Expression for fetching type holding the relationship identifier
    * @return
    *    Expression for fetching inverse of related type
    * @see {@link CodeFlavor} for details regarding [CodeFlavour]
    */
   private String getDefaultInverseRelationalExpression(CodeFlavor pFlavour,
         PropertyDescriptor pDesc, String pTypeExpr) {
      final String reference = MetadataUtil.getQueryExpression(pDesc);

      Expression refExpr = new LiteralExpression(reference);
      Expression lExpr = refExpr;

      // The inverse relation selects provider elements whose reference, through @xlink:href unless
      // it is @qs:resource, equals $target's @qs:id (or @qs:resource under VMODL2).
      if (! "@qs:resource".equals(reference)) {
         // If property is [qs:resource] it means that it follows
         // VMODL2 specification and can be handled without [xlink:href]
         // complement.

         // Other property types might have a VMODL1 declaration
         lExpr =  new PathExpression(refExpr, EXPR_XLINK_HREF);

      }

      Expression rExpr = new VarRefExpression("target");
      Expression qsIdExpr = new LiteralExpression("@qs:id");
      Expression idRef = new PathExpression(rExpr, qsIdExpr);

      ComparisonExpression qsIdComparisonExpr =
            new ComparisonExpression(lExpr, ComparisonExpression.Operator.EQUALS, idRef);

      Expression selectConditionExpr = qsIdComparisonExpr;
      if (CodeFlavor.VMODL2_SUPPORT == pFlavour) {
         // If VMODL2 support is enabled (via [pFlavour]) then compare
         // against [$target/@qs:resource] instead of [$target/@qs:id],
         // restricted to the provider resource model if one is known.
         Expression qsResourceExpr = new LiteralExpression("@qs:resource");
         Expression resourceRef = new PathExpression(rExpr, qsResourceExpr);

         ComparisonExpression qsResExrComparisonExpr =
            new ComparisonExpression(lExpr, ComparisonExpression.Operator.EQUALS, resourceRef);

         String model = pDesc.getProviderResourceModel();

         if (null != model) {
            // The comparison is parenthesized so it stays grouped when combined with the model
            // match.
            selectConditionExpr = XQueryUtils.addModelMatchingExpression(model,
                  new ParenthesizedExpression(qsResExrComparisonExpr));
         } else {
            selectConditionExpr = qsResExrComparisonExpr;
         }
      }

      PrimaryExpression typeExpr = new LiteralExpression(pTypeExpr);

      PredicatedExpression pred =
          new PredicatedExpression(typeExpr, selectConditionExpr);

      return pred.evaluate();
   }
}

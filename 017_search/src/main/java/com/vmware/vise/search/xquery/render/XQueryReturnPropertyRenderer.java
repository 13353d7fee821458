/*
 * Builds the XQuery text that returns one property of a target node as a call to a local helper
 * function. setRendererContext must run first; it rejects a missing context, descriptor or target
 * id, and render then reads that stored context. render XML-escapes the property spec for use as
 * the returned name and qualifies the descriptor's CONTEXT_BOUNDED expression with the target id.
 * By default it emits local:returnnode with the target variable, expression and name. Computed
 * properties whose type resolves to a boolean TypeRef get local:returnboolean with the expression
 * and name instead.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.FunctionExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.StringLiteralExpression;
import com.vmware.vise.search.xquery.VarRefExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;

/**
 * Return properties using functions that wrap the expression used to extract the property value.
 */
final class XQueryReturnPropertyRenderer implements PropertyRenderer {
   private static final String DEFAULT_PROPERTY_RENDER_FUNCTION = "local:returnnode";
   private static final String BOOLEAN_PROPERTY_RENDER_FUNCTION = "local:returnboolean";

   private final TypeRefDirectory _typeRefDirectory;
   private PropertyRendererContext _propertyRendererContext;

   XQueryReturnPropertyRenderer(TypeRefDirectory directory) {
      ValidationUtil.paramsNotNull(directory);
      _typeRefDirectory = directory;
   }

   @Override
   public String render() {
      // There is no null check here, so calling render before setRendererContext throws
      // NullPointerException.
      PropertyDescriptor descriptor = _propertyRendererContext.propertyDescriptor;
      String targetId = _propertyRendererContext.targetId;

      String propertySpec = XMLUtil.escapeXmlTag(_propertyRendererContext.propertySpec);
      String expression = getReturnPropExpression(descriptor, targetId);

      // targetId is used twice: as the variable referenced here and as the prefix of the qualified
      // path built in getReturnPropExpression.
      Expression targetExpression = new VarRefExpression(targetId);
      Expression expressionString = new LiteralExpression(expression);
      Expression returnPropName = new StringLiteralExpression(propertySpec);

      Expression retFunExpr =
            new FunctionExpression(DEFAULT_PROPERTY_RENDER_FUNCTION,
                                   targetExpression, expressionString,
                                   returnPropName);
      String type = descriptor.getType();
      TypeRef typeRef = _typeRefDirectory.getTypeRef(type);

      // Both tests must hold. A non-computed boolean property, or a computed property of another
      // type, keeps the local:returnnode form.
      if (descriptor.isComputed()) {
         if (TypeRefUtils.isBooleanType(typeRef)) {
            // The boolean form takes only the qualified expression and the name, and the target
            // variable is not passed.
            retFunExpr =
                  new FunctionExpression(BOOLEAN_PROPERTY_RENDER_FUNCTION,
                                         expressionString, returnPropName);
         }
      }

      return retFunExpr.evaluate();
   }

   @Override
   public PropertyRendererContext getRendererContext() {
      return _propertyRendererContext;
   }

   @Override
   public void setRendererContext(PropertyRendererContext context) {
      _propertyRendererContext = context;
      verifyContext(_propertyRendererContext);
   }

   private static void verifyContext(PropertyRendererContext context) {
      if (context == null) {
         throw new IllegalArgumentException("Context has to be set.");
      }
      if (context.propertyDescriptor == null) {
         throw new IllegalArgumentException(
               "Context.propertyDescriptor has to be set.");
      }
      // An empty id is rejected as well as null, because it names the variable and qualifies the
      // path.
      if (Strings.isNullOrEmpty(context.targetId)) {
         throw new IllegalArgumentException(
               "Context.targetId has to be set.");
      }
   }

   /**
    * Fetches the CONTEXT_BOUNDED expression and lets XQueryUtils.toQualifiedXPath join it with
    * targetId.
    */
   private String getReturnPropExpression(PropertyDescriptor propertyDescriptor,
         String targetId) {
      String retPropExpression = MetadataUtil.getQueryExpression(
            propertyDescriptor, QueryContextType.CONTEXT_BOUNDED);
      return XQueryUtils.toQualifiedXPath(targetId, retPropExpression);
   }
}

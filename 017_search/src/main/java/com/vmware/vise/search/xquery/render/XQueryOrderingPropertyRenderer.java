/*
 * Renders the sort key for one property in an order-by clause. setRendererContext supplies and
 * checks the property descriptor and target id. render then builds the property's query
 * expression, qualifies it with the target id, and wraps it by type: numeric values in fn:number,
 * and non-boolean values in lower-case unless the descriptor is tagged case sensitive. The
 * TypeRefDirectory given at construction resolves the descriptor's type name.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.PropertyDescriptorOption;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.FunctionExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.ValidationUtil;

final class XQueryOrderingPropertyRenderer implements PropertyRenderer {

  private final TypeRefDirectory _typeRefDirectory;

  private PropertyRendererContext _propertyRendererContext;

  XQueryOrderingPropertyRenderer(final TypeRefDirectory typeRefDirectory) {
    ValidationUtil.paramsNotNull(typeRefDirectory);

    this._typeRefDirectory = typeRefDirectory;
  }

  @Override
  public String render() {
    // setRendererContext must be called first; with no context, the field access below throws
    // NullPointerException.
    String propertyExpression;

    final PropertyDescriptor propertyDescriptor =
        this._propertyRendererContext.propertyDescriptor;
    final String targetId = this._propertyRendererContext.targetId;

    // Only the name property uses the current query context; every other property uses the bounded
    // context.
    if ("name".equals(propertyDescriptor.getName())) {
      propertyExpression =
          MetadataUtil.getQueryExpression(propertyDescriptor, QueryContextType.CONTEXT_CURRENT);
    } else {
      propertyExpression =
          MetadataUtil.getQueryExpression(propertyDescriptor, QueryContextType.CONTEXT_BOUNDED);
    }

    // Qualifying with the target id ties the path to that target's iteration variable.
    propertyExpression = XQueryUtils.toQualifiedXPath(targetId, propertyExpression);

    Expression expression = new LiteralExpression(propertyExpression);

    final TypeRef propertyType = this._typeRefDirectory.getTypeRef(propertyDescriptor.getType());

    // Numeric values are converted with fn:number so they sort by value: as strings, 10 sorts
    // before 9, but as numbers it sorts after.
    if (TypeRefUtils.isNumericType(propertyType)) {
      expression = new FunctionExpression("fn:number", expression);
    } else if (!TypeRefUtils.isBooleanType(propertyType)) {

      // Boolean properties stay unwrapped. For other types a missing tag means case-insensitive,
      // and Boolean.parseBoolean accepts only true, in any letter case, so a tag value such as yes
      // also stays case-insensitive.
      boolean caseSensitive = false;
      final String caseSensitiveTag = propertyDescriptor.getTags()
          .get(PropertyDescriptorOption.CASE_SENSITIVE.toString());

      caseSensitive = caseSensitiveTag != null ? Boolean.parseBoolean(caseSensitiveTag) : false;

      // Lowering the key lets Apple and apple sort as equal rather than by character case.
      if (!caseSensitive) {
        expression = new FunctionExpression("lower-case", expression);
      }
    }

    propertyExpression = expression.evaluate();

    return propertyExpression;
  }

  @Override
  public PropertyRendererContext getRendererContext() {
    return this._propertyRendererContext;
  }

  @Override
  public void setRendererContext(final PropertyRendererContext renderContext) {
    this._propertyRendererContext = renderContext;
    XQueryOrderingPropertyRenderer.verifyContext(this._propertyRendererContext);
  }

  /**
   * Runs on every set, so a null context, a missing descriptor or an empty target id is rejected
   * when the context is supplied rather than at render time.
   */
  private static void verifyContext(final PropertyRendererContext renderContext) {
    if (renderContext == null) {
      throw new IllegalArgumentException("Context has to be set.");
    }

    if (renderContext.propertyDescriptor == null) {
      throw new IllegalArgumentException("Context.propertyDescriptor has to be set.");
    }

    if (Strings.isNullOrEmpty(renderContext.targetId)) {
      throw new IllegalArgumentException("Context.targetId has to be set.");
    }
  }
}

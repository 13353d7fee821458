package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.util.Renderer;

/**
 * Renders the query text of one constraint.
 */
public interface ConstraintRenderer extends Renderer {
   Constraint getConstraint();

   void setConstraint(Constraint constraint);
}

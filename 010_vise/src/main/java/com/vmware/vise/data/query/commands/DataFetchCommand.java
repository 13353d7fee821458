package com.vmware.vise.data.query.commands;

import java.util.Collection;
import java.util.Map;

import com.vmware.vise.data.Constraint;

/**
 * Fills instances of an annotated DataModel class (@type, @Property, @Relationship,
 * @NestedModel) from the data service.
 */
public interface DataFetchCommand {
   /**
    * One instance per entity.
    */
   <T extends DataModel> Collection<T> execute(Class<T> dataModelClass, Object[] entities);

   /**
    * One instance per object matching the constraint; the parameters are those of the
    * model's parameterized properties.
    */
   <T extends DataModel> Collection<T> execute(Class<T> dataModelClass, Constraint constraint,
         Map<String, Object> parameters);
}

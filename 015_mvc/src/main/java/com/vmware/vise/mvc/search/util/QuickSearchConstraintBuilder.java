package com.vmware.vise.mvc.search.util;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.mvc.search.formatter.ISearchableTypeFormatter;
import com.vmware.vise.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <code>QuickSearchConstraintBuilder</code> tunes and configures consistent
 * property-based constraints and property specs required for a
 * particular search process.
 */
public class QuickSearchConstraintBuilder extends SearchConstraintBuilder {

   // number of results returned is limited to a maximum of 10
   public final static int MAX_RESULTS_COUNT = 10;

   /**
    * Constructor
    *
    * @param searchText
    *        the expression required for the search
    * @param QSTypes
    *        the range of types to search against
    * @param formatters
    *        the collection of search specific processors
    *
    */
   public QuickSearchConstraintBuilder(final String searchText,
                                       final List<String> QSTypes,
                                       final Map<String, ISearchableTypeFormatter> formatters) {
      // This class's MAX_RESULTS_COUNT of 10 hides the base value of 1000, so quick searches are
      // capped at 10.
      this._maxResultsCount = MAX_RESULTS_COUNT;

      //use the default property based constraint for the entities
      this._constraint = SearchUtil.createSearchConstraintForDefaultProperty(
                                                                             QSTypes,
                                                                             Comparator.CONTAINS,
                                                                             searchText);

      // start with the default property specs of the searched types
      final ArrayList<PropertySpec> propSpecs = ArrayUtil.toArrayList(
                                            SearchUtil.createPropSpecsForDefaultProperty(QSTypes));

      //acquire the formatter-specific properties and append them
      for(final String searchableType : QSTypes) {
         // A type with no registered formatter contributes only its default "name" spec. Specs
         // keep this order: all default specs first, then formatter specs in QSTypes order. A type
         // can therefore appear in two specs, for example VirtualMachine with ["name"] and
         // VirtualMachine with ["name", "config.template", "primaryVM"].
         if(formatters.containsKey(searchableType)) {
            final ISearchableTypeFormatter formatter =
                  formatters.get(searchableType);
            ArrayUtil.append(propSpecs, formatter.getQuickProperties());
         }
      }

      // convert propSpecs list to an array
      this._propertySpecs = ArrayUtil.toArray(propSpecs, PropertySpec.class);
   }
}

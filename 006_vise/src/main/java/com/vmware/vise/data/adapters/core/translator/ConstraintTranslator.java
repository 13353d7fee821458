package com.vmware.vise.data.adapters.core.translator;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.adapters.core.CoreQueryService;

import java.util.Map;

/**
 * Implements translation of adapter specific {@link Constraint} to
 * Core object set, by using {@link CoreQueryService}
 * and returning set of filters per output datatype.
 *
 * @param <ConstraintT> any derivative of {@link Constraint} */
public interface ConstraintTranslator<ConstraintT extends Constraint>
{
   /**
    * Translates input query into a map from adapter type to its encapsulated {@link TranslationResult}.
    *
    * Note that some of the {@link TranslationResult}s may turn out to be
    * unsatisfiable and may be excluded from the result map.
    */
   Map<String, TranslationResult> translate(CoreQueryService coreQueryService,
         ConstraintT constraint,
         Map<String, Object> parameters);
}

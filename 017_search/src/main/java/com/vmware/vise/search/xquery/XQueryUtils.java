package com.vmware.vise.search.xquery;

import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.metadata.FunctionDescriptor;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.TypeDescriptor;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements several XQuery utility methods, part of them introduced or required by the implementation.

 */
public final class XQueryUtils {
   /** The default constant for target identifier;
    *  it is used by some of rendered for their results. */
   public static final String DEFAULT_TARGET_ID = "target";

   /** The name of the variable that holds a set of the IDs
    *  of the resources satisfying the query. */
   public static final String MATCHED_RESOURCE_IDS_SET = "matchedResourceIds";

   /**
    * Fallback match for all documents, used whenever no type-specific expression is available.
    */
   public static final String ALL_DOCS = "/*";

   public static final char FTS_ALL_CHARS = '*';

   /** Terms separator in serialized properties */
   public static final String PROPSPEC_SEPARATOR = "::";


   public static final String QUERY_NAMESPACE = "query";

   public static final String VAPI_NAMESPACE_ALIAS = "vapi";
   public static final String VAPI_NAMESPACE = "urn:vim25";

   public static final String RESULT_TAG = "result";
   public static final QName RESULT_QNAME = new QName(QUERY_NAMESPACE, RESULT_TAG);

   public static final String ITEM_TAG = "item";
   public static final QName ITEM_QNAME = new QName(QUERY_NAMESPACE, ITEM_TAG);

   public static final String ITEM_COUNT_TAG = "itemCount";
   public static final QName ITEM_COUNT_QNAME = new QName(QUERY_NAMESPACE, ITEM_COUNT_TAG);

   public static final String SORTED_TAG = "resultSorted";
   public static final QName SORTED_QNAME = new QName(QUERY_NAMESPACE, SORTED_TAG);

   public static final String SERVICE_UUID_ATTRIB_NAME = "serviceUuid";

   public static final String PROVIDER_ATTRIB_NAME = "provider";
   public static final String DOC_PROVIDER_ATTRIB_NAME = "docProvider";

   public static final String RESOURCE_ATTRIB_NAME = "resource";
   public static final String DOC_RESOURCE_TYPE_ATTRIB_NAME = "docResourceType";

   public static final String GENERATION_ATTRIB_NAME = "generation";

   public static final String REDIRECT_ATTRIB_NAME = "xlink:href";

   public static final String VAPI_NAME_ATTRIB_NAME = "name";
   public static final String DOC_VAPI_NAME_ATTRIB_NAME = "docVapiName";


   public static final QName PROVIDER_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, PROVIDER_ATTRIB_NAME);
   public static final QName DOC_PROVIDER_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, DOC_PROVIDER_ATTRIB_NAME);

   public static final QName RESOURCE_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, RESOURCE_ATTRIB_NAME);
   public static final QName DOC_RESOURCE_TYPE_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, DOC_RESOURCE_TYPE_ATTRIB_NAME);

   public static final QName VAPI_NAME_ATTRIB_QNAME = new QName(VAPI_NAMESPACE, VAPI_NAME_ATTRIB_NAME);
   public static final QName DOC_VAPI_NAME_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, DOC_VAPI_NAME_ATTRIB_NAME);

   public static final QName GENERATION_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, GENERATION_ATTRIB_NAME);

   // constants for returning facet values:

   public static final String FACET_TAG = "facet";
   public static final QName FACET_QNAME = new QName(QUERY_NAMESPACE, FACET_TAG);

   public static final String PROP_PATH_TAG = "propPath";
   public static final QName PROP_PATH_ATTRIB_QNAME = new QName(QUERY_NAMESPACE, PROP_PATH_TAG);

   public static final String FACET_VALUE_TAG = "facetValue";
   public static final QName FACET_VALUE_QNAME = new QName(QUERY_NAMESPACE, FACET_VALUE_TAG);

   public static final String FACET_TOTAL_COUNT_TAG = "totalCount";


   /**
    * Evaluates to "$target"; the target-replacement methods below search for this text.
    */
   public static final VarRefExpression DEFAULT_TARGET_REF_EXPR = new VarRefExpression(DEFAULT_TARGET_ID);


   /** A logger instance. */
   private static final Log LOGGER = LogFactory.getLog(XQueryUtils.class);

   /**
    * Matches only "local:" functions, including the opening parenthesis, e.g. "local:get-name(".
    * Names start with a letter or underscore and continue with letters, digits, underscores or
    * hyphens.
    */
   private static final Pattern XQUERY_FUNCTION_IDENTIFIER = Pattern
         .compile("local:[A-Za-z_]([A-Za-z_0-9]|-)*\\(");

   /**
    * Transforms an XPath expression into a {@link PathExpression} using the provided variable name.
    * @param varName The name of the variable to be used in the result.
    * @param xpath The xpath expression to be transformed. If an XPath expression can already be identified (it is of the
    * following form <variable>(/|//).*, it's left as is.
    * @return A String representing the transformed xpath. This will be an absolute xpath.
    */
   public static String toQualifiedXPath(String varName, String xpath) {
      // A null or empty variable or path is returned unchanged, so this can return null.
      if (Strings.isNullOrEmpty(varName) || Strings.isNullOrEmpty(xpath)) {
         return xpath;
      }

      String defaultRef = DEFAULT_TARGET_REF_EXPR.evaluate();
      String prefixedVarName = varName;
      // A name that already starts with '$' is used as given and bypasses VarRefExpression, so its
      // colons are not turned into underscores.
      if (!varName.startsWith(Character.toString('$'))) {
         prefixedVarName = new VarRefExpression(varName).evaluate();
      }

      // don't qualify clauses that already contain a reference to the variable.
      if (!xpath.contains(prefixedVarName)) {
         // This is a plain substring test, so a path holding "$targetSet" also counts as
         // referencing "$target".
         if (!xpath.contains(defaultRef)) {
            // prefix the relative expression with the variable
            xpath = addQualifiedTargetIdFor(null, varName, xpath);
         } else {
            // replace $target (if present) for the given targetId.
            xpath = replaceTargetIdWith(xpath, varName);
         }
      }
      return xpath;
   }

   /**
    * Scans the given expression for XQuery function invocations and returns the list of function definitions for the
    * functions that are referenced in the expression.
    *
    * @param metadataDir metadata directory to be used for extracting actual XQuery functions definitions.
    * @param expression A String representing an XQuery expression that may reference query or local static functions.
    * @return A String containing the XQuery function declarations that are relevant for the current expression (if any).
    */
   public static String functionDefinitionsIfApplicable(MetadataDirectory metadataDir, String expression) {
      // Only metadataDir is checked; a null expression fails when the matcher is created.
      ValidationUtil.paramsNotNull(new Object[] { metadataDir });
      Map<String, FunctionDescriptor> functionNameToDescriptorMap = new HashMap<String, FunctionDescriptor>();

      Matcher matcher = XQUERY_FUNCTION_IDENTIFIER.matcher(expression);
      while (matcher.find()) {
         // The match ends with "(", which getFunctionName strips: "local:foo(" gives "local:foo".
         String fn = getFunctionName(matcher.group());

         // we have discovered the presence of a function
         addFunction(metadataDir, fn, functionNameToDescriptorMap);
      }

      StringBuilder sb = new StringBuilder();
      // HashMap order is unspecified, so definitions are not emitted in order of appearance. With
      // no matches the result is the empty string.
      for (String key : functionNameToDescriptorMap.keySet()) {
         FunctionDescriptor fd = functionNameToDescriptorMap.get(key);
         sb.append(fd.getDefinition().trim());
         sb.append("\n");
      }
      return sb.toString();
   }

   /**
    * Translates a typename to an XQuery expression appropriate for matching all documents of type "typeName".
    *
    * @param typeName String indicating the API typname. Can be null, in which case any typename will be matched.
    * @param metadataDir metadata directory to be used for extracting actual XQuery functions definitions.
    * @return A String with the matching expression.
    */
   public static String typeMatchingExpression(String typeName, MetadataDirectory metadataDir) {
      ValidationUtil.paramsNotNull(new Object[] { metadataDir });
      // A null type, an unknown type and a type without a query expression all fall back to
      // ALL_DOCS.
      if (typeName == null) {
         return ALL_DOCS;
      }
      TypeDescriptor tr = metadataDir.getTypeDescriptor(typeName);
      if (tr == null) {
         return ALL_DOCS;
      }

      String queryExpression = MetadataUtil.getQueryExpression(tr);
      if (Strings.isNullOrEmpty(queryExpression)) {
         return ALL_DOCS;
      }
      return queryExpression;
   }

   /**
    *
    * @param model Any model name or {@code null}.
    * @return The model matching expression (&#64;qs:model = 'model') corresponding to specified model, or {@code null}
    * if {@code model} is {@code null}.
    */
   public static Expression createModelMatchingExpression(String model) {
      // Callers must handle null here. The model becomes a StringLiteralExpression, so quotes
      // inside it are doubled.
      Expression result = null;

      if (model != null) {
         result = new ComparisonExpression(new LiteralExpression("@qs:model"), ComparisonExpression.Operator.EQUALS,
               new StringLiteralExpression(model));
      }

      return result;
   }

   /**
    *
    * @param model Any model name or {@code null}.
    * @param expr An XQuery expression.
    * @return Resulting expression is the a logical AND expression consisting of a model matching expression (&#64;qs:
    * model = 'model') and {@code expr}, or simply {@code expr} if {@code model} is {@code null}.
    */
   public static Expression addModelMatchingExpression(String model, Expression expr) {
      Expression result = expr;

      Expression modelMatchingExpr = createModelMatchingExpression(model);

      if (modelMatchingExpr != null) {
         // The model check is the left operand of the AND, ahead of the caller's expression.
         result = new LogicalExpression(modelMatchingExpr, LogicalExpression.Operator.AND, expr);
      }

      return result;
   }

   /**
    * Transforms an XPath expression to replace &lt;DEFAULT_TARGET_ID> with the variable name to be used for
    * representing the target of this query (e.g., things like settings/text() should become $MyEntity/settings/text())
    *
    * @param xpath String with the original XPath expression.
    * @param varName The name of the variable that should be used in the resulting expression;
    * @return String with the varName instead of the default clause (if any)
    */
   public static String replaceTargetIdWith(String xpath, String varName) {
      // varName is not checked here; a null or empty name makes VarRefExpression throw
      // IllegalArgumentException.
      ValidationUtil.paramsNotNull(new Object[] { xpath });
      String defaultRef = DEFAULT_TARGET_REF_EXPR.evaluate();
      String prefixedVarName = new VarRefExpression(varName).evaluate();
      // Both arguments are regular-expression text, so the leading backslash makes '$' literal:
      // "\$target" becomes "\$e" for varName "e". Every occurrence that no name character follows
      // is replaced, so longer names such as "$targetSet" stay as they are.
      return xpath.replaceAll("\\" + defaultRef + "(?![\\w.-])", "\\" + prefixedVarName);
   }

   /**
    * This is an awful hack that today fixes a total lack of conjunction for the schema index queries. index/[foo][bar]
    * returns truly something like (index[foo])/[bar] which flat out does not support the behavior we expect (i.e.
    * returning a summary for "abc::123" matched by two relevant term expressions). So, here we try to replace the last
    * of the [constraint][constraint] occurrences for [constraintA and constraintB] constraints.
    *
    * @param filteredXPath String with the current XPath query.
    * @return The new string to be used as a query to the index.
    */
   public static String replaceCascadingClausesWithAnd(String filteredXPath) {
      // Each pass takes the first "][", scans left for the unmatched '[' and right for the
      // unmatched ']', skipping balanced brackets. It wraps that span in parentheses and replaces
      // its "][" with ") and (". For example, "index[a][b]" gives leftIdx 5 and rightIdx 10, and
      // becomes "index[(a) and (b)]".
      ValidationUtil.paramsNotNull(new Object[] { filteredXPath });

      int idx;
      String filterClause = filteredXPath;
      while ((idx = filterClause.indexOf("][")) >= 0) {
         // One stack serves both scans, so brackets pushed during the left scan are still on it
         // when the right scan starts.
         Stack<Character> stack = new Stack<Character>();
         int leftIdx = 0;
         for (int j = idx - 1; j >= 0; j--) {
            char c = filterClause.charAt(j);

            if (c == ']') {
               stack.push(c);
            } else if (c == '[') {
               if (stack.empty()) {
                  leftIdx = j;
                  break;
               } else {
                  stack.pop();
               }
            }
         }

         int rightIdx = 0;
         for (int j = idx + 2; j < filterClause.length(); j++) {
            char c = filterClause.charAt(j);
            if (c == '[') {
               stack.push(c);
            } else if (c == ']') {
               if (stack.empty()) {
                  rightIdx = j;
                  break;
               } else {
                  stack.pop();
               }
            }
         }

         // leftPartA keeps the opening '[' and rightPartC begins with the closing ']'; partB is
         // everything in between.
         String leftPartA = filterClause.substring(0, leftIdx + 1);
         String partB = filterClause.substring(leftIdx + 1, rightIdx);
         String rightPartC = filterClause.substring(rightIdx);
         partB = partB.replaceAll("]\\[", ") and (");
         filterClause = String.format("%1$s(%2$s)%3$s", leftPartA, partB, rightPartC);
      }
      return filterClause;
   }

   /**
    * Get the corresponding XQuery set operator to be used for a {@link ConstraintConjoiner} expression.
    * @param cjoiner The conjoiner to be translated.
    * @return The corresponding XQuery operator.
    */
   public static SetExpression.Operator toSetXQueryOperator(ConstraintConjoiner cjoiner) {
      // EXCEPT maps to a set operator here, whereas toLogicalXQueryOperator rejects it.
      assert cjoiner != null;
      SetExpression.Operator result = null;
      switch (cjoiner) {
         case AND:
            result = SetExpression.Operator.INTERSECT;
            break;
         case OR:
            result = SetExpression.Operator.UNION;
            break;
         case EXCEPT:
            result = SetExpression.Operator.EXCEPT;
            break;
         default:
            throw new UnsupportedOperationException();
      }
      return result;
   }

   /**
    * Get the corresponding {@code LogicalExpression}.{@code Operator} to be used for a {@link ConstraintConjoiner}
    * expression.
    *
    * @param cjoiner The conjoiner to be translated.
    * @return The corresponding XQuery operator.
    */
   public static LogicalExpression.Operator toLogicalXQueryOperator(ConstraintConjoiner cjoiner) {
      assert cjoiner != null;
      LogicalExpression.Operator result = null;
      switch (cjoiner) {
         case AND:
            result = LogicalExpression.Operator.AND;
            break;
         case OR:
            result = LogicalExpression.Operator.OR;
            break;
         // EXCEPT reaches this branch, since there is no logical operator for it.
         default:
            throw new UnsupportedOperationException();
      }
      return result;
   }

   /**
    * Returns the text before the first "(", i.e. the function name with its "local:" prefix.
    */
   private static String getFunctionName(String result) {
      assert result != null;

      int endIdx = result.indexOf("(");
      if (endIdx < 0) {
         throw new IllegalArgumentException(String.format(
               "Invalid query. XQuery function with name {0} is not recognized.", result));
      }

      String functionName = result.substring(0, endIdx);
      return functionName;

   }

   /**
    * Adds the appropriate functions to the internal map of function definitions.
    *
    * @param metadataDir metadata directory to be used for extracting actual XQuery functions definitions.
    * @param functionName Full qualified name of the function to be added.
    * @param functionNameToDescriptorMap Map with all the function definitions found so far. This will be updated with
    *           the function information.
    */
   private static void addFunction(MetadataDirectory metadataDir, String functionName,
                                   Map<String, FunctionDescriptor> functionNameToDescriptorMap) {
      assert metadataDir != null;
      assert functionNameToDescriptorMap != null;

      // This check stops repeated calls from adding the same definition twice.
      if (functionNameToDescriptorMap.containsKey(functionName)) {
         // we have already added this function.
         return;
      }

      FunctionDescriptor fd = metadataDir.getFunctionDescriptor(functionName);
      if (fd == null) {
         // Unknown functions are logged and skipped rather than failing the query, and their
         // references are not followed.
         LOGGER.warn(String.format("Function: %1$s have to be defined in the functions.xml meta-data", functionName));
         return;
      }

      // The entry is keyed by the descriptor's own name; the check above only matches later
      // lookups when that name equals the requested one.
      functionNameToDescriptorMap.put(fd.getName(), fd);

      String[] refFunctionNames = fd.getReferencedFunctionNames();
      // Referenced functions are added after the function that uses them.
      for (String fn : refFunctionNames) {
         // make sure we transitively include other referenced functions.
         addFunction(metadataDir, fn, functionNameToDescriptorMap);
      }
   }

   /**
    * Transforms a path expression ("/foo" or "bar") into an expression anchored on the given variable.
    *
    * @param model The model representing the document that is being matched by this expression.
    * @param varName The name of the variable the path is anchored on.
    * @param path The expression that identifies a node in the document.
    * @return A path expression whose root is the variable, optionally filtered by the model.
    */
   public static String addQualifiedTargetIdFor(String model, String varName, String path) {
      // Same passthrough as toQualifiedXPath: a null or empty variable or path comes back
      // unchanged.
      if (Strings.isNullOrEmpty(varName) || Strings.isNullOrEmpty(path)) {
         return path;
      }

      LiteralExpression literal = new LiteralExpression(path);

      // anchor on default docId
      VarRefExpression varRefExpr = new VarRefExpression(varName);
      Expression docId = varRefExpr;
      // With a model, the variable is filtered by a model predicate before the path is applied.
      if (!Strings.isNullOrEmpty(model)) {
         Expression modelExpr = createModelMatchingExpression(model);
         docId = new PredicatedExpression(varRefExpr, modelExpr);
      }

      PathExpression pathExpr = new PathExpression(docId, literal);
      return pathExpr.evaluate();
   }

}

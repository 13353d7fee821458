package com.vmware.vise.data.common;

import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 * Compiles a path template into a regex. For example, "//Host/{id}/net" becomes a quoted
 * "//Host/", then ([^\.]+), then a quoted "/net". The variable list records "id" for group 1.
 */
public class PathTemplate {
   /** The pattern used to capture {@code URI} variables {name} */
   private static final Pattern VARIABLE_NAME_PATTERN =
         Pattern.compile("\\{(.+?)\\}");

   /** (Strict) The match pattern referring to a URI variable */
   private static final String STRICT_VALUE_REGEX = "([^\\.]+)";
   /** (Lenient) The match pattern referring to a URI variable */
   private static final String LENIENT_VALUE_REGEX = "(.+)";
   private static final String ASTERISK = "*";

   /** The template as supplied. */
   private final String _pathTemplate;

   /** The pattern used to match strings against the template. */
   private final Pattern _regexPattern;

   /** The variables captured by the matcher. **/
   private final List<String> _variableNames;

   public PathTemplate(String pathTemplate) {
      this(pathTemplate, true);
   }

   /**
    *
    * @param pathTemplate A URI template.
    * @param lenient Whether this is lenient/strict path template.
    * In lenient path template, single asterisk * matches all subObjects.
    */
   public PathTemplate(String pathTemplate, boolean lenient) {
      if (StringUtil.isNullOrEmpty(pathTemplate)) {
         // A null or empty template is rejected here. A whitespace-only template passes this check
         // but is rejected by Assert.hasText in parseTemplate.
         throw new IllegalArgumentException("Invalid path template: " + pathTemplate);
      }

      _pathTemplate = pathTemplate;

      ParseResult results = parseTemplate(pathTemplate, lenient);
      // The pattern is null only for a lenient "*". Every method below treats that as "matches
      // anything".
      _regexPattern = results._regexPattern != null ? Pattern.compile(results._regexPattern) : null;
      _variableNames = results._variableNames;
   }

   public String getTemplate() {
      return _pathTemplate;
   }

   /**
    * @return the variable names present in the template
    */
   public final List<String> getVariableNames() {
      return Collections.unmodifiableList(_variableNames);
   }

   /**
    * Indicate whether the given candidate string matches this pattern.
    * @param candidate the candidate string
    * @return {@code true} if the string matches; {@code false} otherwise
    */
   public boolean matches(String candidate) {
      if (candidate == null) {
         return false;
      }
      if (_regexPattern == null) {
         return true;
      }

      // This is a whole-string match, unlike match() and matchWithPosition(), which use find().
      Matcher matcher = _regexPattern.matcher(candidate);
      return matcher.matches();
   }

   /**
    * Given an input string return a map of URI variables with their positions.
    *
    * @param candidate the candidate string to match against this pattern
    * @return a map of URI variables
    */
   public Map<String, Pair<String, Integer>> matchWithPosition(String candidate) {
      Assert.notNull(candidate, "'expr' must not be null");
      if (_regexPattern == null) {
         return Collections.emptyMap();
      }

      Map<String, Pair<String, Integer>> uriTemplateVariables =
            new LinkedHashMap<String, Pair<String, Integer>>(_variableNames.size());
      Matcher matcher = _regexPattern.matcher(candidate);
      // Values come from the first occurrence found. Callers that need a full match check
      // matches() first, as MappingUtil does.
      if (matcher.find()) {
         for (int i = 1; i <= matcher.groupCount(); i++) {
            // Group i corresponds to the (i-1)th variable name because names are added in template
            // order. If a name is repeated, the later value wins.
            String name = _variableNames.get(i - 1);
            String value = matcher.group(i);
            // The position is the start index of the value within the candidate.
            uriTemplateVariables.put(name, new Pair<String, Integer>(value, matcher.start(i), true));
         }
      }
      return uriTemplateVariables;
   }

   /**
    * Given an input string return a map of URI variables.
    *
    * @param candidate the candidate string to match against this pattern
    * @return a map of URI variables
    */
   public Map<String, String> match(String candidate) {
      Assert.notNull(candidate, "'expr' must not be null");
      if (_regexPattern == null) {
         return Collections.emptyMap();
      }

      Map<String, String> uriTemplateVariables =
            new LinkedHashMap<String, String>(_variableNames.size());
      Matcher matcher = _regexPattern.matcher(candidate);
      if (matcher.find()) {
         for (int i = 1; i <= matcher.groupCount(); i++) {
            String name = _variableNames.get(i - 1);
            String value = matcher.group(i);
            uriTemplateVariables.put(name, value);
         }
      }
      return uriTemplateVariables;
   }

   @Override
   public String toString() {
      return this._pathTemplate;
   }

   /**
    * Parse the given {@code pathTemplate} into {@code Pattern} instance.
    */
   private ParseResult parseTemplate(String pathTemplate, boolean lenient) {
      Assert.hasText(pathTemplate, "'pathTemplate' must not be null");
      // In strict mode "*" is not special and is quoted as a literal, so it matches only the
      // string "*".
      if(lenient && ASTERISK.equals(pathTemplate)) {
         return new ParseResult(null, Collections.<String>emptyList());
      }

      Matcher m = VARIABLE_NAME_PATTERN.matcher(pathTemplate);
      StringBuilder patternBuilder = new StringBuilder();
      List<String> variableNames = new LinkedList<String>();
      int end = 0;
      while (m.find()) {
         String match = m.group(1);
         // append the extra characters until the current match for literal
         // matching
         boolean greedyMatch = match.endsWith(ASTERISK);
         // The literal text between variables is quoted so that characters such as "." or "$" in
         // the template are not read as regex syntax.
         patternBuilder.append(quote(pathTemplate, end, m.start()));
         patternBuilder.append(greedyMatch ? LENIENT_VALUE_REGEX : STRICT_VALUE_REGEX);
         match = greedyMatch ? match.substring(0, match.length() - 1) : match;
         variableNames.add(match);
         end = m.end();
      }
      patternBuilder.append(quote(pathTemplate, end, pathTemplate.length()));
      return new ParseResult(patternBuilder.toString(), variableNames);
   }

   private String quote(String s, int start, int end) {
      // An empty range returns "" rather than an empty quoted block.
      if (start == end) {
         return "";
      }
      return Pattern.quote(s.substring(start, end));
   }

   /**
    * Utility function to check whether a string represents path template.
    */
   public static boolean containsVariables(String str) {
      if (StringUtil.isNullOrEmpty(str)) {
         return false;
      }
      Matcher m = VARIABLE_NAME_PATTERN.matcher(str);
      return m.find();
   }

   /**
    * Check whether a string represents a template.
    * @param str string to check
    * @return true if the string contains variables or a single asterisk
    */
   public static boolean isTemplate(String str) {
      return isTemplate(str, /* lenient */ true);
   }

   /**
    * Check whether a string represents a template lenient/strict.
    * @param str string to check
    * @param isLenient if lenient template allowed
    * @return true if the string contains variables or a single asterisk in lenient mode
    */
   public static boolean isTemplate(String str, boolean isLenient) {
      // A null or empty str returns false, because containsVariables rejects it.
      return (isLenient && ASTERISK.equals(str) || containsVariables(str));
   }

   /**
    * Utility method which tries to match template and string based on the given path template string.
    * @param pathTemplate such as //Host/network/{name}
    * @param candidate such as //Host/network/dvportgroup
    * @return true if the string matches against the pattern
    */
   public static boolean matches(String pathTemplate, String candidate) {
      PathTemplate strTemplate = new PathTemplate(pathTemplate);
      return strTemplate.matches(candidate);
   }

   private static class ParseResult {
      /** The variables captured by the matcher. **/
      private final List<String> _variableNames;

      /**
       * The pattern used to match strings against the template, or null if
       * the template matches everything.
       */
      private final String _regexPattern;

      public ParseResult(String regexPattern, List<String> variableNames) {
         this._regexPattern = regexPattern;
         this._variableNames = variableNames;
      }
   }
}

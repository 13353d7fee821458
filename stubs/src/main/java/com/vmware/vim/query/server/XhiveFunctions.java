/*
 * Stands in for the inventory service (see InventoryService): the functions of its XML store that
 * the generated queries call and that the XQuery engine does not have. xhive:fts is the full-text
 * match of the service's case-insensitive whitespace analyzer; fn:distinct-nodes drops repeated
 * nodes.
 */
package com.vmware.vim.query.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

/**
 * The service's own query functions.
 */
final class XhiveFunctions {

   private static final String FN_NS = "http://www.w3.org/2005/xpath-functions";

   private XhiveFunctions() {
   }

   static void register(Processor processor) {
      processor.registerExtensionFunction(new ExtensionFunction() {
         @Override
         public QName getName() {
            return new QName(InventoryService.XHIVE_NS, "fts");
         }

         @Override
         public SequenceType getResultType() {
            return SequenceType.makeSequenceType(ItemType.BOOLEAN, OccurrenceIndicator.ONE);
         }

         @Override
         public SequenceType[] getArgumentTypes() {
            return new SequenceType[] {
                  SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE),
                  SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE) };
         }

         @Override
         public XdmValue call(XdmValue[] arguments) {
            List<List<String[]>> query = parse(arguments[1].itemAt(0).getStringValue());
            for (XdmItem item : arguments[0]) {
               if (matches(query, words(item.getStringValue()))) {
                  return new XdmAtomicValue(true);
               }
            }
            return new XdmAtomicValue(false);
         }
      });
      processor.registerExtensionFunction(new ExtensionFunction() {
         @Override
         public QName getName() {
            return new QName(FN_NS, "distinct-nodes");
         }

         @Override
         public SequenceType getResultType() {
            return SequenceType.makeSequenceType(ItemType.ANY_NODE,
                  OccurrenceIndicator.ZERO_OR_MORE);
         }

         @Override
         public SequenceType[] getArgumentTypes() {
            return new SequenceType[] { getResultType() };
         }

         @Override
         public XdmValue call(XdmValue[] arguments) {
            LinkedHashSet<XdmItem> nodes = new LinkedHashSet<XdmItem>();
            for (XdmItem item : arguments[0]) {
               nodes.add(item);
            }
            return new XdmValue(nodes);
         }
      });
   }

   /** The words of a text as the analyzer indexes them: split at white space, lower case. */
   static List<String> words(String text) {
      List<String> words = new ArrayList<String>();
      for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
         if (!word.isEmpty()) {
            words.add(word);
         }
      }
      return words;
   }

   /**
    * Reads a full-text query: alternatives joined by "or", each a list of terms that must all
    * match. A term is one word or a quoted phrase (its words, in order); a word that ends in an
    * unescaped '*' matches as a prefix and is kept with that '*'; a backslash escapes the next
    * character.
    */
   static List<List<String[]>> parse(String query) {
      List<List<String[]>> alternatives = new ArrayList<List<String[]>>();
      List<String[]> terms = new ArrayList<String[]>();
      List<String> phrase = null;
      StringBuilder word = new StringBuilder();
      boolean escaped = false;
      int length = query.length();
      for (int i = 0; i <= length; i++) {
         char c = i < length ? query.charAt(i) : ' ';
         if (escaped) {
            word.append(c == '*' ? "\\*" : String.valueOf(c).toLowerCase(Locale.ROOT));
            escaped = false;
         } else if (c == '\\') {
            escaped = true;
         } else if (c == '"' || Character.isWhitespace(c) || i == length) {
            String w = word.toString();
            word.setLength(0);
            if (phrase != null) {
               if (!w.isEmpty()) {
                  phrase.add(w);
               }
               if (c == '"' || i == length) {
                  terms.add(phrase.toArray(new String[0]));
                  phrase = null;
               }
            } else if (w.equals("or")) {
               alternatives.add(terms);
               terms = new ArrayList<String[]>();
            } else {
               if (!w.isEmpty()) {
                  terms.add(new String[] { w });
               }
               if (c == '"') {
                  phrase = new ArrayList<String>();
               }
            }
         } else {
            word.append(Character.toLowerCase(c));
         }
      }
      alternatives.add(terms);
      return alternatives;
   }

   static boolean matches(List<List<String[]>> query, List<String> words) {
      for (List<String[]> terms : query) {
         boolean all = !terms.isEmpty();
         for (String[] term : terms) {
            all = all && contains(words, term);
         }
         if (all) {
            return true;
         }
      }
      return false;
   }

   /** Whether the words hold the term's words one after the other. */
   private static boolean contains(List<String> words, String[] term) {
      for (int start = 0; start + term.length <= words.size(); start++) {
         int i = 0;
         while (i < term.length && wordMatches(term[i], words.get(start + i))) {
            i++;
         }
         if (i == term.length) {
            return true;
         }
      }
      return false;
   }

   private static boolean wordMatches(String pattern, String word) {
      boolean prefix = pattern.endsWith("*") && !pattern.endsWith("\\*");
      String literal = (prefix ? pattern.substring(0, pattern.length() - 1) : pattern)
            .replace("\\*", "*");
      return prefix ? word.startsWith(literal) : word.equals(literal);
   }
}

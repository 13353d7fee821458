package com.vmware.vise.search.impl;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class for querying freshness data based on {@link IdentifiableGenerationNumber}
 */
final class GenerationNumberUtil {

   private static final String GENERATION_VALUE_ATTRIB_NAME = "value";
   private static final QName GENERATION_QNAME = new QName("query",
         "generation");

   private static final Log _logger = LogFactory.getLog(GenerationNumberUtil.class);

   /**
    * Expects the reader to be on the wrapper element. It reads query:generation children until a
    * different end tag and leaves the reader one event past that tag.
    */
   public static List<IdentifiableGenerationNumber> readGenerationNumbers(XMLStreamReader varValueReader)
         throws XMLStreamException {
      ValidationUtil.paramsNotNull(new Object[] { varValueReader });
      // node is wrapped in variable value
      // so first advance stream to next tag
      if (varValueReader.hasNext()) {
         // Steps off the wrapper's start tag. The loop below then skips text until the first tag.
         varValueReader.next();
      }

      // next tag can be start or end one
      while (!varValueReader.isStartElement() && !varValueReader.isEndElement()
            && varValueReader.hasNext()) {
         varValueReader.next();
      }

      // if variable value empty, return empty list
      if (varValueReader.isEndElement()) {
         return Collections.emptyList();
      }

      // else, create a generation number for each generation tag
      List<IdentifiableGenerationNumber> igns = new ArrayList<>();
      boolean end = false;
      // Closing generation tags are stepped over. Any other end tag ends the loop. Any start tag
      // other than generation throws IllegalStateException.
      while (!end && varValueReader.hasNext()) {
         if (varValueReader.isStartElement()) {
            if (!GENERATION_QNAME.equals(varValueReader.getName())) {
               throw new IllegalStateException("Unexpected nested tag " + varValueReader.getName());
            } else {
               // Attributes are looked up under the namespace URI "query", the same as the element
               // QName.
               String providerId = varValueReader.getAttributeValue("query",
                     "docProvider");
               String generationValue = varValueReader.getAttributeValue(
                     "query",
                     GENERATION_VALUE_ATTRIB_NAME);
               // build ign
               IdentifiableGenerationNumber ign = IdentifiableGenerationNumber.newInstance(providerId,
                     parseGeneration(generationValue));
               igns.add(ign);
            }
         } else if (varValueReader.isEndElement()
               && !GENERATION_QNAME.equals(varValueReader.getName())) {
            end = true;
         }

         // This also runs after the ending tag, which is why the reader ends one event past it.
         varValueReader.next();
      }

      return igns;
   }

   /**
    * Null or empty gives 0. Unparsable or overflowing text is logged and gives 0. Example: "42"
    * gives 42, "x" gives 0, "99999999999999999999" gives 0.
    */
   public static long parseGeneration(String generationStr) {
      if (StringUtil.isNullOrEmpty(generationStr)) {
         return 0L;
      }

      long generation = 0;
      try {
         generation = Long.parseLong(generationStr);
      } catch (Exception e) {
         // skip error and return generation 0, should make requested id stale
         // so it will be refreshed, if the situation persists we can return error
         // and break default behavior, requested node(s) will not be updated
         // on client until the problem is resolved
         _logger.error("Error parsing generation number '" + generationStr + "'.", e);
      }

      return generation;
   }

   private GenerationNumberUtil() {
   }
}

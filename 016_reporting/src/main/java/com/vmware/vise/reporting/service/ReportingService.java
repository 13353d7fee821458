package com.vmware.vise.reporting.service;

import com.vmware.vise.core.model.service;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.service.data.Document;
import com.vmware.vise.reporting.service.data.Report;
import com.vmware.vise.reporting.service.data.ReportingObject;
import com.vmware.vise.reporting.service.data.Template;
import com.vmware.vise.reporting.service.data.Uri;

import java.util.List;
import java.util.Map;

/**
 * Used for report generation in one of the supported reporting engines.
 * As part of the reporting flow, the following methods are provided
 * and should be used in the order that follows:
 * <p> 1. addTemplate
 * <p> 2. createReport
 * <p> 3. createDocument
 * <p> </p>
 * <p> Additionally, the following features are provided for template, 
 * report and document objects - retrieval, deletion and search: 
 * <p> {@code getTemplate}
 * <p> {@code removeTemplate}
 * <p> {@code getReport}
 * <p> {@code deleteReport}
 * <p> {@code getDocument}
 * <p> {@code deleteDocument}
 * <p> {@code search}
 * <p> {@code searchObj}
 * <p> {@code updateObj}
 *
 */
@service
public interface ReportingService {

   /**
    * A template definition will result in an underlying template conversion
    * into a report definition, if it (the report definition) hasn't yet been persisted.
    * The Serializable object will be persisted and retained after being converted
    * into a report.
    * 
    * <pre>
    * Once template conversion is complete, calling 'createReport' will generate a report
    * instance from a persisted template, which has also been used for generating the
    * report. 
    * A document, corresponding to a generated report instance, should be created by 
    * calling the 'createDocument' method using the template definition’s report URI. This 
    * newly generated document is to be retained on the disk, until actively being deleted.
    * </pre>
    * 
    * Search methods should also be provided, as well as methods which will allow 
    * the retrieval of the generated documents. 
    * 
    * @param templateDef
    */
   public Uri addTemplate(ReportDef templateDef)
         throws SecurityContext.PermissionException;

   /**
    * Removes underlying template object
    * 
    * @param templateUri
    *           The Uri of the template which we want to remove.
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    * 
    */
   public void removeTemplate(Uri templateUri) throws SecurityContext.PermissionException;

   /**
    * Generates an instance of the template identified by the specified template URI
    * 
    * <pre>
    * 1. Validates report definition, based on the specified list of parameters 
    * (if we have any parameters). 
    * Must contain a mandatory parameter. 
    * 2. Generates a report. 
    * 3. Persists report object along with its definition metadata.
    * </pre>
    * 
    * 
    * @param templateUri
    *           The Uri of the template
    * @param params
    *           The report specific parameters
    * @return The generated report
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public Report createReport(Uri templateUri,
         Map<String, Object> params) throws SecurityContext.PermissionException;

   /**
    * Removes a report from persistence corresponding to a specified URI
    * 
    * @param reportUri
    *           The Uri of the report which we want to remove.
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public void deleteReport(Uri reportUri) throws SecurityContext.PermissionException;


   /**
    * Generates an instance of the report identified by the specified report URI.
    * 
    * <pre>
    * 1. Validates report format, which is based on the report instance's referenced 
    * report definition metadata. 
    * 2. Generates a document. 
    * 3. Persists document object along with its definition metadata.
    * </pre>
    * @param reportUri
    *           The Uri of the report from which we want to 
    *           generate the document
    * @param params
    *           The report specific parameters
    * @return The document which we have generated
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public Document createDocument(Uri reportUri,
         Map<String, Object> params) throws SecurityContext.PermissionException;

   /**
    * Removes a document from persistence corresponding to a specified URI
    * 
    * @param docUri
    *           The Uri of the document which we want to remove.
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public void deleteDocument(Uri docUri) throws SecurityContext.PermissionException;

   /**
    * Search among persisted reporting object's meta-data, based on a
    * combination of operator, key, value, and operators
    * capable of making use of the 'Order' parameter.
    * 
    * <pre>
    * Applying 'EQUALS' search-operator type on an object's meta-data key-value pair 
    * of string type, will yield a result based on its case-sensitiveness. 
    * A search on the string key "k" and value “Str” would return
    * results for Str and str, where as a search for “str” won't
    * return results for "Str". A search for "str" on an object's
    * key would return objects for which either case string-key value could
    * be applicable.
    * 
    * By using the EQUALS or CONTAINS search operators on an object's metadata key "k1"
    * with values “v1” and “v12” respectively, we are performing the equivalent of 
    * select * from myTbl where k1 = ‘v1’ and select * from myTbl where k1 LIKE ‘v1%’ SQL 
    * queries. Special characters like "*”, “?”, “%”, “[”, “]” need to be escaped.
    * 
    * Time ranges (from date and toDate) and order (ASC - ending, or DESC - descending) 
    * are defined as search-modifiers. For from time/to time search to makes sense, 
    * we must be sure that we have specified the appropriate meta-data time field 
    * (or fields). This is required because there can be many different timestamps 
    * associated with a single object, and we won't know for which one I have provided 
    * the time range search-item. It’s up to the user to decide upon this. 
    * As part of the meta-data, this timestamps could be expressed as field values 
    * of date type.
    * </pre>
    * 
    * @param searchItems
    *           The list of search items
    * @param operator
    *           The {@value com.vmware.vise.reporting.service.Operator}
    * @return A list of object URIs which match the search criteria
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public List<Uri> search(List<SearchItem> searchItems,
         String operator) throws SecurityContext.PermissionException;

   /**
    * A search interface method which combines the functionality of 'search' and
    * 'getObject'methods.
    * 
    * @param searchItems
    *           The list of search items
    * @param operator
    *           The {@value com.vmware.vise.reporting.service.Operator}
    * @return {@code List<Object>}
    * @throws SecurityContext.PermissionException Throws an exception if the user does not have permission to perform the
    *                                  operation.
    */
   public List<Object> searchObj(List<SearchItem> searchItems,
         String operator) throws SecurityContext.PermissionException;

   /**
    * Update an existing {@code ReportingObject}
    *
    * @param obj
    *           {@value com.vmware.vise.reporting.service.data.ReportingObject}
    * @param params
    *           {@code Map<String, Object>}
    * @return ReportingObject
    */
   public ReportingObject updateObj(ReportingObject obj,
         Map<String, Object> params);

   /**
    * Method which is to be used when retrieving a 
    * persisted template
    *
    * @param uri
    *           {@value com.vmware.vise.reporting.service.data.Uri}
    * @return Template
    */
   public Template getTemplate(Uri uri);
   
   /**
    * Method which is to be used when retrieving a 
    * persisted report
    *
    * @param uri
    *           {@value com.vmware.vise.reporting.service.data.Uri}
    * @return Report
    */
   public Report getReport(Uri uri);
   
   /**
    * Method which is to be used when retrieving a 
    * persisted document
    *
    * @param uri
    *           {@value com.vmware.vise.reporting.service.data.Uri}
    * @return Document
    */
   public Document getDocument(Uri uri);
}

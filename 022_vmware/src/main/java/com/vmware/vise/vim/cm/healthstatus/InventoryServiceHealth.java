/*
 * Reports the inventory service's health to the web client. getStatus calls
 * getInventoryServiceHealthStatus, which finds the health endpoint through the component manager
 * search (getServiceInfo, then getISHealthEndPoint), reads its XML body with getISHealthStatus
 * using a client built from the keystore, and unmarshals that body with JAXB. A GREEN status
 * becomes GREEN with no messages, and any other status becomes ORANGE carrying the service's own
 * messages. If the endpoint is not found or any step throws, the inner method returns null and
 * getStatus substitutes an ORANGE detection-failure status. The JAXB context is held in a static
 * field that all instances share.
 */
package com.vmware.vise.vim.cm.healthstatus;

import com.vmware.cis.cm.common.jaxb.healthstatus.HealthMessage;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SslUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Health status provider for the inventory service
 */
public class InventoryServiceHealth implements WebClientHealthStatusService {
   private static final Log _logger =
         LogFactory.getLog(InventoryServiceHealth.class);

   private final ComponentManagerService _cmService;
   private final KeystoreService _ksService;

   /**
    * Created on the first call that gets past the fetch, then reused by every instance; only the
    * unmarshaller is made per call.
    */
   private static JAXBContext _jaxbContext;

   /**
    * Serves as the search criterion in getServiceInfo and is checked again on each endpoint in
    * getISHealthEndPoint.
    */
   private static final String HEALTH_STATUS_ENDPOINT_TYPE =
         "com.vmware.cis.common.healthstatus";
   /**
    * Suffix that picks the inventory service's endpoint out of all health endpoints, e.g. a URL
    * ending in "/invsvc-health" matches.
    */
   private static final String INVENTORY_SVC_URL_IDENTIFIER =
         "invsvc-health";

   public InventoryServiceHealth(ComponentManagerService cmService,
         KeystoreService ksService) {
      _cmService = cmService;
      _ksService = ksService;
   }

   /**
    * Never returns null: a null lookup becomes ORANGE with one message whose key and default text
    * are both the key string.
    */
   @Override
   public WebClientHealthStatus getStatus() {
      WebClientHealthStatus healthStatus = getInventoryServiceHealthStatus();
      if (healthStatus == null) {
         final String messageKey = "heath.inventoryservice.detection.failure";
         LocalizableMessageImpl message = new LocalizableMessageImpl();
         message.setKey(messageKey);
         // We know that we won't use message args, so we can use
         // this as the default
         message.setMessage(messageKey);

         healthStatus =
               new WebClientHealthStatus(HealthStatus.Code.ORANGE,
                     new LocalizableMessageImpl[] { message });
      }
      return healthStatus;
   }

   /**
    * Gets the inventory service health status
    *
    * @return health status if able to get the status. Null otherwise.
    */
   private WebClientHealthStatus getInventoryServiceHealthStatus() {

      URI isEndPoint = null;
      // No matching endpoint and an endpoint with a null URL both end here with null, so getStatus
      // reports the failure status.
      final ServiceEndPoint isHealthEndPoint = getISHealthEndPoint();
      if (isHealthEndPoint != null) {
         isEndPoint = isHealthEndPoint.getUrl();
      }

      if (isEndPoint == null) {
         _logger.error("Could not find Health Status EndPoint"
               + " for Inventory Service");
         return null;
      }

      WebClientHealthStatus isHealthStatus = null;
      String isHealthStatusXmlString = null;
      try {
         // The fetch comes before the JAXB setup, so a network failure skips that setup and goes
         // straight to the catch below.
         isHealthStatusXmlString =
               getISHealthStatus(isEndPoint, _ksService.getKeyStore());

         if (_jaxbContext == null) {
            _jaxbContext = JAXBContext
                  .newInstance(com.vmware.cis.cm.common.jaxb.healthstatus.HealthStatus.class);
         }

         // parse without DTDs or external entities
         XMLInputFactory inputFactory = XMLInputFactory.newInstance();
         inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         inputFactory.setProperty(
               XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         // The unmarshaller reads through this reader, so the DTD and external-entity settings
         // above govern the whole parse.
         XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(
               new StringReader(isHealthStatusXmlString));

         Unmarshaller unmarshaller = _jaxbContext.createUnmarshaller();
         com.vmware.cis.cm.common.jaxb.healthstatus.HealthStatus healthStatus =
               (com.vmware.cis.cm.common.jaxb.healthstatus.HealthStatus) unmarshaller
                     .unmarshal(xmlReader);

         // Compares the XML status text with the string form of the GREEN code. A missing status
         // gives a NullPointerException here, which the catch turns into a null result.
         if (healthStatus.getStatus().equals(HealthStatus.Code.GREEN.toString())) {
            isHealthStatus =
                  new WebClientHealthStatus(HealthStatus.Code.GREEN, null);
         } else {
            _logger.debug("Inventory Service HealthStatus Endpoint is not GREEN");
            // Each message's key and default text are copied as given. An empty list still gives
            // ORANGE, with an empty message array.
            List<HealthMessage> messages = healthStatus.getMessage();
            List<LocalizableMessage> localizableMessages =
                  new ArrayList<LocalizableMessage>();
            for (HealthMessage msg : messages) {
               LocalizableMessageImpl locMsgImpl = new LocalizableMessageImpl();
               locMsgImpl.setKey(msg.getMessageKey());
               locMsgImpl.setMessage(msg.getDefaultMessage());
               localizableMessages.add(locMsgImpl);
            }

            isHealthStatus =
                  new WebClientHealthStatus(HealthStatus.Code.ORANGE,
                        localizableMessages
                              .toArray(new LocalizableMessageImpl[localizableMessages
                                    .size()]));
         }

      } catch (Exception e) {
         // Failures in the fetch, context creation or parse are logged without the exception, and
         // the method returns null.
         _logger.error("Error processing Inventory Service Health Endpoint.");
      }

      return isHealthStatus;
   }

   /**
    * Returns an empty array, never null, when nothing matches, the search throws, or it returns
    * null (the length check then throws and is caught), so callers can loop without a null check.
    */
   private ServiceInfo[] getServiceInfo() {
      final ServiceEndPointType endpointType = new ServiceEndPointTypeImpl();
      endpointType.setTypeId(HEALTH_STATUS_ENDPOINT_TYPE);

      final SearchCriteria criteria = new SearchCriteriaImpl();
      criteria.setEndPointType(endpointType);
      ServiceInfo[] serviceInfo = null;
      try {
         serviceInfo = _cmService.search(criteria);
         if (serviceInfo.length != 0) {
            return serviceInfo;
         }
         _logger.error("Could not find ServiceInfo with "
               + HEALTH_STATUS_ENDPOINT_TYPE);
      } catch (Exception e) {
         _logger.error("Search failed for Health Status Endpoint"
               + e);
      }

      return new ServiceInfo[0];
   }

   /**
    * Reads the whole body into memory in 1024-byte chunks and decodes it as UTF-8; failures from
    * the request itself propagate to the caller.
    */
   private String getISHealthStatus(URI uri, KeyStore keyStore)
         throws Exception {
      InputStream healthStatusInputStream =
            SslUtil.getHttpClient(keyStore).executeMethodResponseAsStream(
                  uri.toURL().toString(), null, null);

      ByteArrayOutputStream isStream = new ByteArrayOutputStream();

      try {
         // read the inputStream into the output stream
         byte[] buffer = new byte[1024];
         int len;
         // read returns -1 at end of stream, which ends the loop.
         while ((len = healthStatusInputStream.read(buffer)) > 0) {
            isStream.write(buffer, 0, len);
         }
         isStream.flush();

      } catch (Exception e) {
         // A read error is logged, and the bytes gathered before it are still decoded and
         // returned.
         _logger.error("Error reading from Inventory Service HealthStatus"
               + " Endpoint");
      } finally {
         try {
            healthStatusInputStream.close();
         } catch (Throwable ignore) {
         }
      }

      String healthStatusXML = null;
      byte[] healthStatusXMLBytes = isStream.toByteArray();
      final String UTF8_ENCODING = "UTF-8";
      try {
         healthStatusXML = new String(healthStatusXMLBytes, UTF8_ENCODING);
      } catch (UnsupportedEncodingException e) {
         // fall back to the platform default charset
         healthStatusXML = new String(healthStatusXMLBytes);
      }

      return healthStatusXML;
   }

   /**
    * @return the health status endpoint of inventory service
    */
   private ServiceEndPoint getISHealthEndPoint() {
      // Returns the first endpoint, in search order, whose type id matches and whose URL ends with
      // the identifier. The type is checked again because a service found by type can list other
      // endpoint types too.
      final ServiceInfo[] serviceInfo = getServiceInfo();
      for (final ServiceInfo element : serviceInfo) {
         final ServiceEndPoint[] endpoints = element.getServiceEndPoints();
         for (final ServiceEndPoint endpoint : endpoints) {
            final ServiceEndPointType endpointType = endpoint.getEndPointType();
            if (endpointType.getTypeId().equals(HEALTH_STATUS_ENDPOINT_TYPE)
                  && endpoint.getUrl().toString()
                        .endsWith(INVENTORY_SVC_URL_IDENTIFIER)) {
               return endpoint;
            }
         }
      }

      return null;
   }
}

/*
 * Contract for fetching the resources of a topic as a string.
 */
package com.vmware.vise.mvc.util;

public interface I18nServiceHelper {
   public String getResources(String topicId) throws Exception;
}

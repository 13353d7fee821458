/*
 * Adds a computed localizedTaskName property to TaskInfo objects. It is listed by getPropertyNames
 * and answered by getValue with the localized text for the task's description id, while every
 * other property is read through DataObjectProxy.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.List;

public class TaskInfoProxy extends DataObjectProxy {

   static final long serialVersionUID = -3030412740896538639L;

   static final String PROPERTY_LOCALIZED_TASK_NAME = "localizedTaskName";

   public TaskInfoProxy() {
      this(null);
   }

   public TaskInfoProxy(Object defaultInstance) {
      super(defaultInstance);
   }

   @Override
   public List getPropertyNames(Object instance) {
      List names = super.getPropertyNames(instance);
      if (instance instanceof TaskInfo) {
         if (!names.contains(PROPERTY_LOCALIZED_TASK_NAME)) {
            names.add(PROPERTY_LOCALIZED_TASK_NAME);
         }
      }
      return names;
   }

   @Override
   public Object getValue(Object instance, String propertyName) {
      if (instance instanceof TaskInfo) {
         if (PROPERTY_LOCALIZED_TASK_NAME.equals(propertyName)) {
            TaskInfo taskInfo = (TaskInfo)instance;
            // E.g. a description id "X.y" is looked up as "X.y.label", with no format arguments.
            String key = taskInfo.getDescriptionId() + ".label";
            return LocalizationUtil.getLocalizedMessage(key, null);
         }
      }

      return super.getValue(instance, propertyName);
   }

}

package com.vmware.vise.vim.amf;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.MutableMessageException;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionInvalidatedException;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import flex.messaging.io.BeanProxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extension of ThrowableProxy which uses a non mutable message when it is
 * available.
 */
public class ThrowableProxy extends
      flex.messaging.io.ThrowableProxy {
   static final long serialVersionUID = -6786265115906818980L;

   static final String PROPERTY_NAME_MESSAGE = "message";

   static final String PROPERTY_NAME_LOCALIZED_MESSAGE = "lmsg";

   static final String PROPERTY_UNEXPECTED_STATUS_CODE = "unexpectedStatusCode";

   private static final Log _logger = LogFactory
         .getLog(ThrowableProxy.class);

   private final DataService _dataService;
   /**
    * One instance per proxy. It is returned in place of any throwable caused by a missing session
    * data container or an invalidated session.
    */
   private final NotAuthenticatedError _notAuthenticatedError;

   /**
    * Create a new ThrowableProxy instance without a throwable.
    *
    * @param dataService
    *           {@link DataService} kept by this proxy and passed on to its
    *           clones.
    */
   public ThrowableProxy(DataService dataService) {
      this(null, dataService);
   }

   /**
    * Create a new ThrowableProxy instance for the specified
    * <code>throwable</code>.
    *
    * @param throwable
    *           throwable to proxy
    * @param dataService
    *           {@link DataService} kept by this proxy and passed on to its
    *           clones.
    */
   @SuppressWarnings("deprecation")
   public ThrowableProxy(Throwable throwable, DataService dataService) {
      super(throwable);
      _dataService = dataService;
      _notAuthenticatedError = new NotAuthenticatedError();
   }

   /**
    * Creates a new proxy with the same data service and copies the fields of
    * this proxy onto it.
    *
    * @return the cloned proxy
    */
   @Override
   @SuppressWarnings("deprecation")
   public Object clone() {
      // The clone starts without a throwable and has its own NotAuthenticatedError; its other
      // fields come from setCloneFieldsFrom.
      final ThrowableProxy clone = new ThrowableProxy(_dataService);
      clone.setCloneFieldsFrom(this);
      return clone;
   }

   /**
    * This class overrides the default implementation in
    * <code>flex.messaging.io.ThrowableProxy</code> in order to hide some
    * properties of throwables and to serve the additional properties
    * <code>lmsg</code> (localized fault message) and
    * <code>unexpectedStatusCode</code>.
    * <p>
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   @Override
   public List<String> getPropertyNames(Object instance) {
      List<String> result;
      if (instance == null) {
         return null;
      }
      // Copied into a new list so the removals below do not change the list returned by the
      // superclass.
      result = new ArrayList<String>(super.getPropertyNames(instance));
      if (instance instanceof Throwable) {
         /*
          * Don't expose localizedMessage, cause and faultCause.
          */
         result.remove("localizedMessage");
         result.remove("cause");
         result.remove("faultCause");
      }
      /*
       * If the instance is a method fault or a service fault (runtime),
       * include in its list of exposed fields the lmsg field containing the
       * localized fault message.
       */
      if ((instance instanceof MethodFault || instance instanceof RuntimeFault)
            && !result.contains(PROPERTY_NAME_LOCALIZED_MESSAGE)) {
         result.add(PROPERTY_NAME_LOCALIZED_MESSAGE);
      }
      /*
       * If the instance is exactly a MethodFault, expose the extra field
       * unexpectedStatusCode holding the status code of an
       * UnexpectedStatusCodeException cause.
       */
      if (instance.getClass() == MethodFault.class && !result.contains(PROPERTY_UNEXPECTED_STATUS_CODE)) {
         result.add(PROPERTY_UNEXPECTED_STATUS_CODE);
      }
      return result;
   }

   @Override
   public Object getValue(final Object instance, final String propertyName) {
      @SuppressWarnings("deprecation") Object value;

      if (PROPERTY_NAME_MESSAGE.equals(propertyName)) {
         value = this.getDetailedFaultMessage(instance);
      } else if (PROPERTY_NAME_LOCALIZED_MESSAGE.equals(propertyName)) {
         value = this.getLocalizedFaultMessage((Throwable) instance);
      } else if(PROPERTY_UNEXPECTED_STATUS_CODE.equals(propertyName)) {
         value = this.getStatusCode(instance);
      } else {
         value = super.getValue(instance, propertyName);
      }
      return value;
   }

   @Override
   public Object getInstanceToSerialize(Object instance) {
      if ((instance == null) || !(instance instanceof Throwable)) {
         return instance;
      }

      final Object error;
      // Compares class names, so only an exact java.lang.Exception is replaced; its subclasses go
      // through the branch below.
      if (Exception.class.getName().equals(instance.getClass().getName())) {
         /*
          * A plain java.lang.Exception is replaced by an exception carrying
          * only its message.
          */
         final Exception blazeDsError = (Exception) instance;
         error = new MutableMessageException(blazeDsError.getMessage());
      } else {
         /* By default, the instance itself is serialized */
         Object defaultError = instance;

         /*
          * An exception caused by a missing session data container or an
          * invalidated session is replaced by a not-authenticated error.
          */

         if (defaultError instanceof Throwable
               && (ExceptionUtil.isCausedBy((Throwable) instance,
                     SessionDataContainerMissingException.class) || ExceptionUtil
                     .isCausedBy((Throwable) instance,
                           SessionInvalidatedException.class))) {
            defaultError = _notAuthenticatedError;
         }

         /*
          * A plain MethodFault is replaced by its cause when that cause is a
          * MethodFault or a RuntimeFault; otherwise the instance itself is
          * serialized.
          */
         if (MethodFault.class.equals(instance.getClass())) {
            final Object soapCause = ((Throwable) instance).getCause();
            if ((soapCause instanceof MethodFault)
                  || (soapCause instanceof com.vmware.vim.binding.vmodl.RuntimeFault)) {
               defaultError = soapCause;
            } else {
               defaultError = instance;
            }
         }
         error = defaultError;
      }
      return error;
   }

   /**
    * Returns the status code of the UnexpectedStatusCodeException cause of a
    * plain MethodFault, or 0 otherwise.
    *
    * @param instance
    * @return the status code or 0
    */
   private Object getStatusCode(Object instance) {
      // Returns Integer 0 for anything other than an exact MethodFault whose direct cause is an
      // UnexpectedStatusCodeException. Only the direct cause is checked.
      if( instance.getClass() != MethodFault.class)
         return 0;

      final MethodFault faultInstance = (MethodFault)instance;
      if( ! (faultInstance.getCause() instanceof UnexpectedStatusCodeException))
         return 0;

      final UnexpectedStatusCodeException unexpectedExc =
            (UnexpectedStatusCodeException)faultInstance.getCause();

      return unexpectedExc.getStatusCode();

   }

   /**
    * Starts from the superclass value of message. A built message replaces it only when that built
    * message is non-empty.
    */
   private Object getDetailedFaultMessage(final Object instance) {
      @SuppressWarnings("deprecation")
      Object value = super.getValue(instance, PROPERTY_NAME_MESSAGE);
      if (!(instance instanceof Throwable)) {
         // Short-circuit: nothing to do
         return value;
      }
      // Checked before DataException and the fault types, so a composite is always described
      // through its parts.
      if (instance instanceof CompositeException) {
         final String composition = buildCompositeExceptionMessage((CompositeException) instance);
         if (!StringUtil.isNullOrEmpty(composition)) {
            value = composition;
         }
         return value;
      }

      if (instance instanceof DataException) {
         final DataException dataException = (DataException) instance;
         // Only the root cause is described. The DataException's own message is kept when that
         // root cause yields nothing.
         final Throwable root = dataException.rootCause;
         final String message = buildMessage(root);
         if (!StringUtil.isNullOrEmpty(message)) {
            value = message;
         }
         return value;
      }

      if (MethodFault.class.equals(instance.getClass())) {
         /*
          * For a plain MethodFault, the message is built from its fault cause.
          */
         final MethodFault fault = (MethodFault) instance;
         // A plain MethodFault without a fault cause keeps the superclass message.
         if (fault.getFaultCause() != null) {
            final String message = buildMessage(fault.getFaultCause());
            if (!StringUtil.isNullOrEmpty(message)) {
               value = message;
            }
         }
      } else if (instance instanceof MethodFault) {
         final String message = buildMessage((MethodFault) instance);
         if (!StringUtil.isNullOrEmpty(message)) {
            value = message;
         }
      } else if (instance instanceof RuntimeFault) {
         final String message = buildMessage((RuntimeFault) instance);
         if (!StringUtil.isNullOrEmpty(message)) {
            value = message;
         }
      }

      return value;
   }

   /**
    * This method builds a message which contains the messages from all the
    * exceptions which are part of the composite exception.
    *
    * @param throwable composite exception
    * @return composed message for all exceptions or empty string if there are
    *         no exceptions in the composite exception
    */
   private String buildCompositeExceptionMessage(CompositeException throwable) {
      final StringBuilder result = new StringBuilder();
      final List<Exception> exceptions =
            throwable.getExceptions();
      // Null entries are skipped. All parts are appended to the one builder, and each ends in a
      // newline, so they come out one per line. The final trim drops the last newline.
      for (Exception e : exceptions) {
         if (e != null) {
            buildMessage(e, result);
         }
      }
      return result.toString().trim();
   }

   /**
    * This method constructs the detailed fault message.
    *
    * @param throwable
    *           fault message throwable
    * @return fault message.
    */
   private String buildMessage(final Throwable throwable) {
      final StringBuilder builder = new StringBuilder();
      return buildMessage(throwable, builder);
   }

   /**
    * Appends to builder and returns its whole trimmed content, including anything it held before.
    * The order is: summary line, fault messages, then a cause section.
    */
   private String buildMessage(final Throwable throwable,
         final StringBuilder builder) {
      if (throwable == null) {
         return builder.toString();
      }
      final String localizedFaultMsg =
            getLocalizedFaultMessage(throwable);
      if (!StringUtil.isNullOrEmpty(localizedFaultMsg)) {
         builder.append(localizedFaultMsg);
         builder.append("\n");
      }

      LocalizableMessage[] localizableFaultMsg = null;
      Throwable faultCause = null;
      if (throwable instanceof MethodFault) {
         final MethodFault fault = (MethodFault) throwable;
         localizableFaultMsg = fault.getFaultMessage();
         faultCause = fault.getFaultCause();
      } else if (throwable instanceof RuntimeFault) {
         final RuntimeFault fault = (RuntimeFault) throwable;
         localizableFaultMsg = fault.getFaultMessage();
         faultCause = fault.getFaultCause();
      }

      if (faultCause == throwable) {
         // don't go into recursion loop
         faultCause = null;
      }

      if (localizableFaultMsg != null) {
         /*
          * Each fault message is looked up by its key; when that fails, the
          * raw message is used, and when that is empty, the key itself.
          */
         for (int i = 0; i < localizableFaultMsg.length; i++) {
            final LocalizableMessage message = localizableFaultMsg[i];
            String rawErrorMsg =
                  LocalizationUtil.getLocalizedMessage(message.getKey(),
                        message.getArg());
            if (rawErrorMsg.equals(message.getKey())) {
               // vise localization didn't succeed
               rawErrorMsg = message.getMessage();
            }
            String localizedErrorMsg = rawErrorMsg;
            if (StringUtil.isNullOrEmpty(localizedErrorMsg)) {
               if (!StringUtil.isNullOrEmpty(message.getMessage())) {
                  localizedErrorMsg = message.getMessage();
               } else {
                  localizedErrorMsg = message.getKey();
               }
            }
            if (StringUtil.isNullOrEmpty(localizedErrorMsg))
               continue;
            localizedErrorMsg = localizedErrorMsg.trim();
            // A message equal to the summary already appended is not repeated. E.g. summary "Disk
            // full" with fault messages ["Retry later", "Disk full"] gives "Disk full\nRetry
            // later".
            if (StringUtil.isNullOrEmpty(localizedFaultMsg)
                  || !localizedFaultMsg.equals(localizedErrorMsg)) {
               builder.append(localizedErrorMsg);
               builder.append("\n");
            }
         }
      }

      if (faultCause != null) {
         // The cause is built in its own builder. It follows a blank line and the localized
         // ThrowableProxy.cause heading, giving e.g. "A\n\n<heading>\nC".
         final String faultCauseMsg = buildMessage(faultCause);
         if (!StringUtil.isNullOrEmpty(faultCauseMsg)) {
            builder.append("\n");
            builder.append(VimServicesUtil
                  .getLocalizedString("ThrowableProxy.cause"));
            builder.append("\n");
            builder.append(faultCauseMsg);
            builder.append("\n");
         }
      }

      final String formattedErrorMsg = builder.toString();
      // Trimming drops the trailing newline of the last appended part.
      return formattedErrorMsg.trim();
   }

   /**
    * This method returns the flat localized fault message of the throwable.
    * First it looks up the "&lt;simple class name&gt;.summary" key with the
    * throwable's properties as arguments. If no localized message is found,
    * the method takes the regular message of the throwable.
    *
    * @param throwable
    *           exception to localize message of
    * @return localized exception message
    */
   private String getLocalizedFaultMessage(final Throwable throwable) {
      String localizedFaultMsg = null;
      try {
         final KeyAnyValue[] any = constructKeyValuePairs(throwable);
         // For a class named Foo the key is Foo.summary. The throwable's properties become the
         // message arguments.
         final String exceptionSummaryKey =
               String.format("%s.summary", throwable.getClass()
                     .getSimpleName());
         localizedFaultMsg = LocalizationUtil.getLocalizedMessage(
               exceptionSummaryKey, any);
         // LocalizationUtil returns key ID in case nothing is found
         if (localizedFaultMsg != null
               && localizedFaultMsg.equals(exceptionSummaryKey)) {
            localizedFaultMsg = null;
         }
      } catch (final NotAuthenticatedError ex) {
         // fall back to the throwable's own message below
      }

      // Also taken when the summary resolves to an empty string. The result can still be null when
      // the throwable has no message.
      if (StringUtil.isNullOrEmpty(localizedFaultMsg)) {
         localizedFaultMsg = throwable.getMessage();
      }

      if (localizedFaultMsg != null) {
         localizedFaultMsg = localizedFaultMsg.trim();
      }
      return localizedFaultMsg;
   }

   /**
    * This method is used to construct a KeyValue for the localized exception
    * message.
    *
    * @param exception
    *           exception to construct exeption localization for
    * @return array of exception localizations
    */
   private KeyAnyValue[] constructKeyValuePairs(final Throwable exception) {
      // Reads properties through this proxy. Hidden properties are therefore excluded and the
      // overridden values of getValue apply.
      final KeyAnyValue[] jsonBean = constructKeyValuePairs(this, exception);
      if (jsonBean == null) {
         return null;
      }
      for (final KeyAnyValue keyValuePair : jsonBean) {
         // Nested MethodFault values become their message text. This calls buildMessage again, so
         // localizing a fault recurses into its nested faults.
         if (keyValuePair.getValue() instanceof MethodFault) {
            keyValuePair.setValue(buildMessage((MethodFault) keyValuePair
                  .getValue()));
         }
      }
      return jsonBean;
   }

   /**
    * This method converts the properties of the bean to KeyAnyValue pairs.
    *
    * All properties other than {@code message} and {@code lmsg} returned by
    * {@link BeanProxy#getPropertyNames(Object)} are converted, with values
    * from {@link BeanProxy#getValue(Object, String)}.
    *
    * @param bean
    *           proxy used to read the properties.
    * @param instance
    *           Instance to get property values from.
    * @return Array of KeyValue pairs, or null if there are no properties.
    */
   private KeyAnyValue[] constructKeyValuePairs(final BeanProxy bean,
         final Object instance) {
      final List<String> propertyNames = bean.getPropertyNames(instance);
      if (propertyNames == null || propertyNames.isEmpty()) {
         return null;
      }
      // never create a message argument for the message property
      propertyNames.remove(PROPERTY_NAME_MESSAGE);
      // never create a message argument for the recursive lmsg property
      propertyNames.remove(PROPERTY_NAME_LOCALIZED_MESSAGE);
      // transform all the property values to KeyAnyValue objects
      final KeyAnyValue[] jsonBean = new KeyAnyValue[propertyNames.size()];
      int i = 0;
      for (final String propertyName : propertyNames) {
         jsonBean[i] =
               newKeyValue(propertyName, bean.getValue(instance, propertyName));
         i++;
      }
      return jsonBean;
   }

   /**
    * Create a new KeyAnyValue object with the specified property name and
    * value.
    *
    * @param propertyName the name of the property
    * @param propertyValue the value to associate with the property name
    * @return a new KeyAnyValue object containing the property
    */
   public static KeyAnyValue newKeyValue(final String propertyName,
         final Object propertyValue) {
      final KeyAnyValueImpl keyValuePair = new KeyAnyValueImpl();
      keyValuePair.setKey(propertyName);
      keyValuePair.setValue(propertyValue);
      return keyValuePair;
   }

}

package com.vmware.vise.mvc.telemetry;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.util.serialization.JsonObjectMapper;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads the consent setting from the first linked VC at 6.0 or later. Any missing piece along the
 * way yields false, so collection stays off by default.
 */
public class DataCollectionConfiguratorImpl
      implements DataCollectionConfigurator {
	private static final Log _logger = LogFactory
			.getLog(DataCollectionConfiguratorImpl.class);

	private static final String COLLECTION_ENABLED_KEY = "VirtualCenter.DataCollector.ConsentData";

	private final ObjectMapper _objectMapper = new JsonObjectMapper();

	// when the isFling system property is true the VC consent check is skipped
	private final boolean _shouldSkipVcCheck = Boolean
			.parseBoolean(System.getProperty("isFling"));

	@Override
	public boolean isCeipEnabled() {
		// Boolean.parseBoolean matches "true" ignoring case. Any other value, or an unset
		// property, keeps the VC check.
		if (_shouldSkipVcCheck) {
			return true;
		}

		VcService vcService = getVcService();
		if (vcService == null) {
			return false;
		}

		String consentDataVal = getConsentData(vcService);
		if (consentDataVal == null) {
			return false;
		}

		return parseConsentData(consentDataVal);
	}

	/**
	 * Gets a compatible VC that may be used for retrieval of consent data.
	 *
	 * @return a vcService entry point to the end VC, or null if none was found
	 */
	private VcService getVcService() {
		List<VcService> vcServices = getSessionVcServices();
		return getFirstCompatibleVc(vcServices);
	}

	/**
	 * Gets all VCs in the session.
	 *
	 */
	private List<VcService> getSessionVcServices() {
		List<VcService> allVcServices = new ArrayList<VcService>();

		LinkedVcGroupRegistry vcGroupRegistry = VimSessionUtil
				.getLinkedVcGroupRegistry();
		if (vcGroupRegistry == null) {
			return allVcServices;
		}

		LinkedVcGroup[] linkedVcGroups = vcGroupRegistry.getLinkedVcGroups();
		if (linkedVcGroups == null) {
			return allVcServices;
		}

		// Group order decides which VC is consulted, since only the first compatible one is used.
		for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
			allVcServices.addAll(linkedVcGroup.getVcServices());
		}

		return allVcServices;
	}

	/**
	 * Retrieves the first compatible VC. The first VC version capable for
	 * collection of telemetry data is 6.0.0
	 *
	 */
	private VcService getFirstCompatibleVc(List<VcService> vcServices) {
		for (VcService vcService : vcServices) {
			if (VcServiceUtil
					.is60VcOrLaterByVersion(vcService.getServiceVersion())) {
				return vcService;
			}
		}

		return null;
	}

	/**
	 * Fetches the consent data out of a particular VC
	 *
	 */
	private String getConsentData(VcService vcService) {
		OptionManager optionManager = getOptionManager(vcService);

		OptionValue[] optionValues;
		try {
			// Both handled faults end in null, which isCeipEnabled treats as consent not given.
			optionValues = optionManager.queryView(COLLECTION_ENABLED_KEY);
		} catch (InvalidName e) {
			_logger.error("Wrong option name. There is no option called "
					+ COLLECTION_ENABLED_KEY);
			return null;
		} catch (RuntimeFault e) {
			// do not log exceptions that may be result of connection errors to
			// the end VC
			_logger.error("Could not retrieve information for setting "
					+ COLLECTION_ENABLED_KEY);
			return null;
		}

		// Only the first returned option value is used, cast to String. An empty result means
		// there is no consent data.
		return (optionValues.length > 0) ? (String) (optionValues[0]).getValue() : null;
	}

	/**
	 * Retrieves the OptionManager moref out of the VC instance content and
	 * creates a managed object out of it
	 *
	 */
	private OptionManager getOptionManager(VcService vcService) {
		ServiceInstanceContent vcInstanceContent = vcService
				.getServiceInstanceContent();
		ManagedObjectReference optionManagerMoref = vcInstanceContent
				.getSetting();
		return (OptionManager) vcService
				.getManagedObject(optionManagerMoref);
	}

	/**
	 * Parses the value for the consent key of the retrieved structure. There is
	 * a danger of the structure of this data being changed type or removed. To
	 * avoid wide NullPointerExceptions it is good to disable collection of
	 * telemetry data upon any parsing error.
	 *
	 * @param consentDataVal
	 *            - a JSON tree, containing the consent data fields
	 *
	 */
	private boolean parseConsentData(String consentDataVal) {
		boolean isCollectEnabled = false;

		try {
			JsonNode tree = _objectMapper.readTree(consentDataVal);
			// findValue searches the whole tree and returns the first consentAccepted field at any
			// depth.
			JsonNode enabledNode = tree.findValue("consentAccepted");
			if (enabledNode != null) {
				// A node that is not a boolean gives false here.
				isCollectEnabled = enabledNode.getBooleanValue();
			}
		} catch (IOException ex) {
			_logger.error(
					"Could not parse consent data. Unexpected data format."
							+ "Disabling telemetry as a fallback option.");
		}

		return isCollectEnabled;
	}
}

/*
 * Wraps an XmlRpcClient with typed calls to an appliance's remote API, each public method passing
 * one fixed method name and its arguments to the private get or set helper. get returns a non-map
 * result untouched, but checks a map result for an error flag and then reduces it with
 * XmlRpcUtil.extractSingleResult. set only runs the error check. Value classes turn returned maps
 * and arrays into typed objects through fromParam and fromArray, and turn typed arguments into
 * maps through toParam and toParamArray. Failures surface as CloudVmServiceException.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.vim.commons.xmlrpc.XmlRpcClient;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Utility class which aim is to simplify usage of CVM xmlrpc remote api calls
 * 
 * <p> <b>Notice:</b> just a subset of the remote calls are exposed as this class's methods
 * 
 */
public class CloudVmService {
   /**
    * Keys of a result map that signals failure; throwIfError reads them to build the exception's
    * message and code.
    */
   private static final String ERROR_MESSAGE_KEY = "message";
   private static final String ERROR_ATTRIBUTES_KEY = "attributes";
   private static final String ERROR_CODE_KEY = "code";
   private static final String ERROR_KEY = "__error__";

   private static final Log _logger = LogFactory.getLog(CloudVmService.class);

   /**
    * Remote method names, passed verbatim as the first argument of XmlRpcClient.execute by get and
    * set.
    */
   private static final String GET_CONSOLE_CLI_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.consolecli.get";
   private static final String SET_CONSOLE_CLI_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.consolecli.set";

   private static final String GET_DCUI_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.dcui.get";
   private static final String SET_DCUI_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.dcui.set";

   private static final String GET_SHELL_ACCESS_CONFIG_METHOD =  "com.vmware.appliance.version1.access.shell.get";
   private static final String SET_SHELL_ACCESS_CONFIG_METHOD =  "com.vmware.appliance.version1.access.shell.set";

   private static final String GET_SSH_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.ssh.get";
   private static final String SET_SSH_ACCESS_ENABLED_METHOD =  "com.vmware.appliance.version1.access.ssh.set";

   private static final String LIST_DNS_DOMAINS_METHOD =            "com.vmware.appliance.version1.networking.dns.domains.list";
   private static final String SET_DNS_DOMAINS_METHOD  =            "com.vmware.appliance.version1.networking.dns.domains.set";
   private static final String ADD_DNS_DOMAINS_METHOD =            "com.vmware.appliance.version1.networking.dns.domains.add";
   
   private static final String GET_DNS_SERVERS_METHOD =             "com.vmware.appliance.version1.networking.dns.servers.get";
   private static final String SET_DNS_SERVERS_METHOD =            "com.vmware.appliance.version1.networking.dns.servers.set";
   private static final String ADD_DNS_SERVERS_METHOD =             "com.vmware.appliance.version1.networking.dns.servers.add";

   private static final String GET_HOST_NAME_METHOD =               "com.vmware.appliance.version1.networking.dns.hostname.get";
   private static final String SET_HOST_NAME_METHOD =               "com.vmware.appliance.version1.networking.dns.hostname.set";
   

   private static final String GET_NIC_METHOD = "com.vmware.appliance.version1.networking.interfaces.get";
   private static final String LIST_NICS_METHOD = "com.vmware.appliance.version1.networking.interfaces.list";

   private static final String GET_IPV4_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv4.get";
   private static final String LIST_IPV4_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv4.list";
   private static final String SET_IPV4_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv4.set";
   private static final String RENEW_IPV4_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv4.renew";

   private static final String GET_IPV6_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv6.get";
   private static final String LIST_IPV6_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv6.list";
   private static final String SET_IPV6_CONFIG_METHOD = "com.vmware.appliance.version1.networking.ipv6.set";

   private static final String ADD_FIREWALL_ADDRESS_RULE_METHOD = "com.vmware.appliance.version1.networking.firewall.addr.inbound.add";
   private static final String LIST_FIREWALL_ADDRESS_RULE_METHOD = "com.vmware.appliance.version1.networking.firewall.addr.inbound.list";
   private static final String SET_FIREWALL_ADDRESS_RULE_METHOD = "com.vmware.appliance.version1.networking.firewall.addr.inbound.set";

   private static final String LIST_NETWORK_ROUTES_METHOD = "com.vmware.appliance.version1.networking.routes.list";
   private static final String SET_NETWORK_ROUTES_METHOD = "com.vmware.appliance.version1.networking.routes.set";

   private static final String GET_SYSTEM_STATS_METHOD = "com.vmware.appliance.version1.resources.system.stats.get";
   private static final String GET_CPU_STATS_METHOD = "com.vmware.appliance.version1.resources.cpu.stats.get";
   private static final String GET_MEM_STATS_METHOD = "com.vmware.appliance.version1.resources.mem.stats.get";
   private static final String GET_LOAD_STATS_METHOD = "com.vmware.appliance.version1.resources.load.stats.get";
   private static final String GET_NET_STATS_METHOD = "com.vmware.appliance.version1.resources.net.stats.get";
   private static final String LIST_NET_STATS_METHOD = "com.vmware.appliance.version1.resources.net.stats.list";
   private static final String GET_SWAP_STATS_METHOD = "com.vmware.appliance.version1.resources.swap.stats.get";
   private static final String LIST_STORAGE_STATS_METHOD = "com.vmware.appliance.version1.resources.storage.stats.list";
   
   private static final String GET_SYSTEM_HEALTH_METHOD = "com.vmware.appliance.version1.resources.system.health.get";
   private static final String GET_STORAGE_HEALTH_METHOD = "com.vmware.appliance.version1.resources.storage.health.get";
   private static final String GET_MEM_HEALTH_METHOD = "com.vmware.appliance.version1.resources.mem.health.get";
   private static final String GET_LOAD_HEALTH_METHOD = "com.vmware.appliance.version1.resources.load.health.get";
   private static final String GET_SWAP_HEALTH_METHOD = "com.vmware.appliance.version1.resources.swap.health.get";
   
   private static final String SERVICES_CONTROL_METHOD = "com.vmware.appliance.version1.services.control";
                  
   private static final String APPLIANCE_SHUTDOWN_METHOD = "com.vmware.appliance.version1.shutdown.poweroff";
   private static final String APPLIANCE_RESTART_METHOD = "com.vmware.appliance.version1.shutdown.reboot";
   
   /**
    * The one client behind every remote call made by this instance; it is only assigned in the
    * constructor.
    */
   private XmlRpcClient _client;

   /**
    * The client is stored without a null check, so a null client fails only at the first remote
    * call, with a NullPointerException inside get or set.
    */
   public CloudVmService(XmlRpcClient client) {
      _client = client;
   }

   /**
    * The server result is cast to Boolean, whether it arrived directly or as the single value
    * extracted from a result map.
    */
   public boolean isConsoleCliEnabled() throws CloudVmServiceException {
      return (Boolean)get(GET_CONSOLE_CLI_ACCESS_ENABLED_METHOD);
   }

   public void setConsoleCliEnabled(boolean enabled) throws CloudVmServiceException {
      set(SET_CONSOLE_CLI_ACCESS_ENABLED_METHOD, enabled);
   }

   public boolean isDcuiEnabled() throws CloudVmServiceException {
      return (Boolean) get(GET_DCUI_ACCESS_ENABLED_METHOD);
   }

   public void setDcuiEnabled(boolean enabled) throws CloudVmServiceException {
      set(SET_DCUI_ACCESS_ENABLED_METHOD, enabled);
   }


   /**
    * The result must be a map, which ShellConfig.fromParam turns into the typed configuration.
    */
   public ShellConfig getShellConfig() throws CloudVmServiceException {
      return ShellConfig.fromParam((Map<?, ?>) get(GET_SHELL_ACCESS_CONFIG_METHOD));
   }
   
   /**
    * The configuration travels as one map parameter produced by toParam.
    */
   public void setShellConfig(ShellConfig config) throws CloudVmServiceException {
      set(SET_SHELL_ACCESS_CONFIG_METHOD, config.toParam());
   }

   public boolean isSshEnabled() throws CloudVmServiceException {
      return (Boolean) get(GET_SSH_ACCESS_ENABLED_METHOD);
   }

   public void setSshEnabled(boolean enabled) throws CloudVmServiceException {
      set(SET_SSH_ACCESS_ENABLED_METHOD, enabled);
   }

   /**
    * The returned array is converted element by element with toString; a null result stays null.
    */
   public String[] listDnsDomains() throws CloudVmServiceException {
      return toStringArray((Object[])get(LIST_DNS_DOMAINS_METHOD));
   }

   /**
    * Wrapping the array in a one-element Object[] sends it as a single XML-RPC parameter; passing
    * it directly would let varargs spread the domains as separate arguments.
    */
   public void setDnsDomains(String[] dnsDomains) throws CloudVmServiceException {
      set(SET_DNS_DOMAINS_METHOD, new Object[]{dnsDomains});
   }
   
   /**
    * Sends one domain as a single string parameter, unlike setDnsDomains, which sends the whole
    * list as one array.
    */
   public void addDnsDomains(String domain) throws CloudVmServiceException {
      set(ADD_DNS_DOMAINS_METHOD, domain);
   }
   
   public String getHostname() throws CloudVmServiceException {
      return (String) get(GET_HOST_NAME_METHOD);
   }
   
   public void setHostname(String hostName) throws CloudVmServiceException {
      set(SET_HOST_NAME_METHOD, hostName);
   }
   
   public DnsServerConfig getDnsServersConfig() throws CloudVmServiceException {
      return DnsServerConfig.fromParam((Map<?, ?>) get(GET_DNS_SERVERS_METHOD));
   }
   
   public void setDnsServersConfig(DnsServerConfig config) throws CloudVmServiceException {
      set(SET_DNS_SERVERS_METHOD, config.toParam());
   }
   
   public void addDnsServersConfig(String server) throws CloudVmServiceException {
      set(ADD_DNS_SERVERS_METHOD, server);
   }
   
   /**
    * The interface id is the only parameter of the remote call, and the result must be a map.
    */
   public NetworkInterfaceInfo getNic(String nicId) throws CloudVmServiceException {
      return NetworkInterfaceInfo.fromParam((Map<?, ?>) get(GET_NIC_METHOD, nicId));
   }
   
   public NetworkInterfaceInfo[] listNics() throws CloudVmServiceException {
      return NetworkInterfaceInfo.fromArray((Object[]) get(LIST_NICS_METHOD));
   }
   
   /**
    * As in setDnsDomains, the interface names are wrapped so they travel as one array parameter;
    * fromArray maps the returned array to IPv4Config objects.
    */
   public IPv4Config[] getIPv4Config(String[] interfaces) throws CloudVmServiceException {
      return IPv4Config.fromArray((Object[])get(GET_IPV4_CONFIG_METHOD, new Object[]{interfaces}));
   }

   public IPv4Config[] listIPv4Config() throws CloudVmServiceException {
      return IPv4Config.fromArray((Object[]) get(LIST_IPV4_CONFIG_METHOD));
   }
   
   /**
    * toParamArray converts the configs, and the one-element wrapper keeps the converted array as a
    * single parameter.
    */
   public void setIPv4Config(IPv4Config[] configs) throws CloudVmServiceException {
      set(SET_IPV4_CONFIG_METHOD, new Object[]{IPv4Config.toParamArray(configs)});
   }

   /**
    * Uses the same single-array parameter shape as getIPv4Config; nothing comes back except a
    * possible error.
    */
   public void renewIPv4Config(String[] interfaces) throws CloudVmServiceException {
      set(RENEW_IPV4_CONFIG_METHOD, new Object[]{interfaces});
   }
   
   public IPv6Config[] getIPv6Config(String[] interfaces) throws CloudVmServiceException {
      return IPv6Config.fromArray((Object[])get(GET_IPV6_CONFIG_METHOD, new Object[]{interfaces}));
   }
   
   public void setIPv6Config(IPv6Config[] configs) throws CloudVmServiceException {
      set(SET_IPV6_CONFIG_METHOD, new Object[]{IPv6Config.toParamArray(configs)});
   }

   public IPv6Config[] listIPv6Config() throws CloudVmServiceException {
      return IPv6Config.fromArray((Object []) get(LIST_IPV6_CONFIG_METHOD));
   }

   public FirewallAddressRule[] listFirewallRules() throws CloudVmServiceException {
      return FirewallAddressRule.fromArray((Object[]) get(LIST_FIREWALL_ADDRESS_RULE_METHOD));
   }

   /**
    * The rules are converted and wrapped so the whole list is one parameter.
    */
   public void setFirewallRules(FirewallAddressRule[] rules) throws CloudVmServiceException {
      set(SET_FIREWALL_ADDRESS_RULE_METHOD,
            new Object[]{ FirewallAddressRule.toParamArray(rules) });
   }
   
   /**
    * Adds firewall address rule at the position, specified by the given index
    */
   public void addFirewallRule(int index, FirewallAddressRule rule) throws CloudVmServiceException {
      set(ADD_FIREWALL_ADDRESS_RULE_METHOD, index, rule.toParam());
   }

   
   public NetworkRoute[] listRoutes() throws CloudVmServiceException {
      return NetworkRoute.fromArray((Object[]) get(LIST_NETWORK_ROUTES_METHOD));
   }
   
   /**
    * Same conversion and single-parameter wrapping as setFirewallRules, applied to routes.
    */
   public void setRoutes(NetworkRoute[] routes) throws CloudVmServiceException {
      set(SET_NETWORK_ROUTES_METHOD, new Object[]{ NetworkRoute.toParamArray(routes) });
   }

   
   /**
    * Health results are returned as plain strings, with no interpretation here.
    */
   public String getSystemHealth() throws CloudVmServiceException {
      return (String) get(GET_SYSTEM_HEALTH_METHOD);
   }
   
   public String getStorageHealth() throws CloudVmServiceException {
      return (String) get(GET_STORAGE_HEALTH_METHOD);
   }

   public String getMemHealth() throws CloudVmServiceException {
      return (String) get(GET_MEM_HEALTH_METHOD);
   }

   public String getLoadHealth() throws CloudVmServiceException {
      return (String) get(GET_LOAD_HEALTH_METHOD);
   }
   
   public String getSwapHealth() throws CloudVmServiceException {
      return (String) get(GET_SWAP_HEALTH_METHOD);
   }
   
   
   /**
    * Each stats getter expects a map and leaves parsing to the matching fromParam factory.
    */
   public SystemStats getSystemStats() throws CloudVmServiceException {
      return SystemStats.fromParam((Map<?, ?>) get(GET_SYSTEM_STATS_METHOD));
   }

   public CpuStats getCpuStats() throws CloudVmServiceException {
      return CpuStats.fromParam((Map<?, ?>) get(GET_CPU_STATS_METHOD));
   }

   public MemStats getMemStats() throws CloudVmServiceException {
      return MemStats.fromParam((Map<?, ?>) get(GET_MEM_STATS_METHOD));
   }

   public SwapStats getSwapStats() throws CloudVmServiceException {
      return SwapStats.fromParam((Map<?, ?>) get(GET_SWAP_STATS_METHOD));
   }

   public LoadStats getLoadStats() throws CloudVmServiceException {
      return LoadStats.fromParam((Map<?, ?>) get(GET_LOAD_STATS_METHOD));
   }


   /**
    * nicName is the only parameter and selects the interface whose statistics are returned.
    */
   public NetStats getNetStats(String nicName) throws CloudVmServiceException {
      return NetStats.fromParam((Map<?, ?>) get(GET_NET_STATS_METHOD, nicName));
   }
   
   public NetStats[] listNetStats() throws CloudVmServiceException {
      return NetStats.fromArray((Object[]) get(LIST_NET_STATS_METHOD));
   }

   public StorageStats[] listStorageStats() throws CloudVmServiceException {
      return StorageStats.fromArray((Object[]) get(LIST_STORAGE_STATS_METHOD));
   }
   
   /**
    * Sends three parameters in order: action, serviceNames and timeout. The array is not spread
    * because it is one element among several varargs values, so control(a, {"x", "y"}, 60)
    * executes with [a, ["x", "y"], 60]. The reply is cast to String.
    */
   public String control(String action, String[] serviceNames, int timeout) throws CloudVmServiceException {
      return (String) get(SERVICES_CONTROL_METHOD, action, serviceNames, timeout);
   }

   /**
    * Power operations send the configuration as one map and return nothing but possible errors.
    */
   public void restart(PowerOperationConfig config) throws CloudVmServiceException {
      set(APPLIANCE_RESTART_METHOD, config.toParam());
   }
   
   public void shutdown(PowerOperationConfig config) throws CloudVmServiceException {
      set(APPLIANCE_SHUTDOWN_METHOD, config.toParam());
   }
   
   /**
    * Logs the call, runs it, and turns a transport failure into CloudVmServiceException after
    * logging it with its cause. A non-map result, such as a Boolean, string or array, skips the
    * error check, because only a map can carry the __error__ flag. A map is checked first and then
    * reduced by XmlRpcUtil.extractSingleResult to the value that callers cast.
    */
   private Object get(String methodName, Object... args) throws CloudVmServiceException {
      Object returnValue = null;
      try {
         _logger.debug("calling " + methodName + "()");
         returnValue = _client.execute(methodName, args);
      } catch (XmlRpcException e) {
         _logger.error("Error while calling method " + methodName, e);
         throw new CloudVmServiceException(e);
      }
      if (!(returnValue instanceof Map)) {
         return returnValue;
      }
      throwIfError(methodName, returnValue);
      return XmlRpcUtil.extractSingleResult(returnValue);
   }

   /**
    * Works like get, but discards the result after the error check. throwIfError casts the value
    * to a map, so this path relies on the server answering with one.
    */
   private void set(String methodName, Object... args) throws CloudVmServiceException {
      Object returnValue = null;
      try {
         _logger.debug("Calling " + methodName + "()");
         returnValue = _client.execute(methodName, args);
      } catch (XmlRpcException e) {
         _logger.error("Error while calling method " + methodName, e);
         throw new CloudVmServiceException(e);
      }

      throwIfError(methodName, returnValue);
   }

   /**
    * Returns null for null input and otherwise an array of the same length holding each element's
    * toString, so {1, "a"} becomes {"1", "a"} and an empty array stays empty.
    */
   private String[] toStringArray(Object [] objects)
   {
      if( objects == null){
         return null;
      }

      String[] stringArray = new String[objects.length];
      for(int i=0; i<objects.length; i++){
         stringArray[i] = objects[i].toString();
      }

      return stringArray;
   }

   /**
    * Throws only when __error__ is present and maps to true; a false flag or a missing key means
    * success. The message comes from the message entry, gets the attributes entry appended as
    * details when present, and is prefixed with the method name. The code defaults to 0, matching
    * getErrorCode's default. Example: {__error__=true, message=denied, code=5} from the SSH set
    * call gives "com.vmware.appliance.version1.access.ssh.set: denied" with code 5.
    */
   private void throwIfError(String methodName, Object returnValue) throws CloudVmServiceException {
      assert returnValue instanceof Map;

      Map<?, ?> resultMap = (Map<?, ?>) returnValue;

      if (resultMap.containsKey(ERROR_KEY)
            && (Boolean) resultMap.get(ERROR_KEY)) {
         String errorMessage = (String) resultMap.get(ERROR_MESSAGE_KEY);
         if (resultMap.containsKey(ERROR_ATTRIBUTES_KEY)) {
            errorMessage += "\n Details: " + resultMap.get(ERROR_ATTRIBUTES_KEY).toString();
         }
         int errorCode = 0;
         if (resultMap.containsKey(ERROR_CODE_KEY)) {
            errorCode = XmlRpcUtil.getInt(resultMap, ERROR_CODE_KEY);
         }

         throw new CloudVmServiceException(methodName + ": " + errorMessage,
               errorCode);
      }
   }
}

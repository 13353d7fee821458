/*
 * Mutable data object holding appliance CPU statistics, filled from an XML-RPC result map by
 * fromParam.
 */
package com.vmware.vise.vim.cloudvm;

import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.xmlrpc.XmlRpcUtil;

import java.util.Map;

@data(base = "Object")
public class CpuStats {
 public double used;
 public double total;
 public int timeIntervalMins;

 static CpuStats fromParam(Map<?, ?> map) {
  CpuStats cpuStats = new CpuStats();
  // used is the sum of the user, nice and sys entries; for example, 10.5 + 0.5 + 4.0 gives 15.0.
  cpuStats.used = XmlRpcUtil.getDouble(map, "user") + XmlRpcUtil.getDouble(map, "nice") + XmlRpcUtil.getDouble(map, "sys");
  // total not available -- use -1 to denote that
  cpuStats.total = -1.0d;

  return cpuStats;
 }
}

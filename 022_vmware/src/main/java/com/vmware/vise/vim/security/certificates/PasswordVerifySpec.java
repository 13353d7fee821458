package com.vmware.vise.vim.security.certificates;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * The datatype contained the user credential for a verification.
 *
 */

@data
public class PasswordVerifySpec extends DataObjectImpl {
     private static final long   serialVersionUID = 1L;

     /**
      * Public fields set and read directly. User, domain and password together form one credential
      * to verify.
      */
     public String               user;

     public String               domain;

     public String               password;
}

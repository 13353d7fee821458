package com.vmware.vise.security.spring;

import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The user details of a remember-me login. The users and their passwords are the sign-in
 * service's, not this server's: the name comes from the remember-me token that a password login
 * stored, which is the proof, so the details hold the name alone (no password, no authorities).
 */
public class RememberMeUserDetailsService implements UserDetailsService {

   @Override
   public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
      return new User(username, "", Collections.<GrantedAuthority>emptyList());
   }
}

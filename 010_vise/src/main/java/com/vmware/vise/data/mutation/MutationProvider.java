package com.vmware.vise.data.mutation;

/**
 * Marks a service that performs mutations: its add/apply/remove/validate methods are
 * called by name, with the spec types they declare, or through @MutationMapping.
 */
public interface MutationProvider {
}

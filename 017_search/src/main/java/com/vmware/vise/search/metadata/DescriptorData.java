package com.vmware.vise.search.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class to be used when there is need to pair a descriptor with a {@link MessageLocalizer} that
 * needs to be used to resolve localized strings related to the descriptor. In case the descriptor
 * needs to be returned without its origin identification the
 * {@link DescriptorData#extractDescriptors(Collection)} helper method can be used.
 *
 * @param <T> should be a descriptor class, i.e. extending {@link Descriptor}.
 */
public class DescriptorData<T extends Descriptor> {

	private final T _desc;
	private final MessageLocalizer _msgLoc;

	/** Non-explicit cache for the computed hash code for the instances of this class */
	private volatile int _cachedHashCode;

	/**
	 * msgLoc may be null; equals and hashCode allow for it.
	 */
	DescriptorData(final T desc, MessageLocalizer msgLoc) {
		if (desc == null) {
			throw new IllegalArgumentException("The descriptor shouldn't be null");
		}
		_desc = desc;
		_msgLoc = msgLoc;
	}

	T getDescriptor() {
		return _desc;
	}

	MessageLocalizer getMessageLocalizer() {
		return _msgLoc;
	}

	/**
	 * Helper method that can be used to extract the bare descriptors from a number of
	 * descriptor data objects.
	 * @param allDescDataObjs the descriptor data objects to extract the descriptors from
	 * @return the extracted descriptors preserving the order of the descriptor data objects,
	 * with {@code null} for any {@code null} object; {@code null} only if the parameter is null
	 */
	public static <T extends Descriptor> List<T> extractDescriptors(
			Collection<DescriptorData<T>> allDescDataObjs) {

		if (allDescDataObjs == null) {
			return null;
		}

		int size = allDescDataObjs.size();
		// An empty input returns an immutable empty list. A non-empty input returns a new mutable
		// ArrayList.
		if (size == 0) {
			return Collections.<T> emptyList();
		}

		List<T> allDescriptors = new ArrayList<T>(size);
		for (DescriptorData<T> descData : allDescDataObjs) {
			// Null entries stay as null, so positions match the input.
			allDescriptors.add(descData != null ? descData.getDescriptor() : null);
		}

		return allDescriptors;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DescriptorData<?>) {
			DescriptorData<?> other = (DescriptorData<?>) obj;
			// The same descriptor paired with different localizers is not equal, so descriptors
			// from different sources stay distinct.
			return _desc.equals(other._desc) &&
					(_msgLoc == null ? other._msgLoc == null : _msgLoc.equals(other._msgLoc));
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = _cachedHashCode;
		if (result == 0) {
			result = 17; // prime
			int prime31 = 31;
			// With a descriptor hash of 5 and a null localizer: (31*17+5)*31+0 = 16492.
			result = prime31 * result + _desc.hashCode();
			result = prime31 * result + (_msgLoc != null ? _msgLoc.hashCode() : 0);
			_cachedHashCode = result;
		}
		return result;
	}
}

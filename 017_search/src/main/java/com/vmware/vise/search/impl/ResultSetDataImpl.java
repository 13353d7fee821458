package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.ResultSet;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link ResultSet} implementation, which is a direct data transfer object.<br/>
 * Note that this class is not public-facing. 
 */
final class ResultSetDataImpl implements ResultSet {
	
	private final List<Match> _matches;
	private final List<FacetInfo> _facetInfos;
	private final Exception _error;
	private final int _matchCount;
	private final Set<String> _queriedServices;
	private final Set<String> _includedServices;
	private final boolean _sorted;
	private final boolean _paged;
	
	/**
	 * Creates a new {@code ResultSetDataImpl} instance, which can be used to
	 * send back search results to the client.
	 *
	 * @param matchList
	 *            the callee is responsible for making sure this meets all
	 *            requirements outlined in {@link #getMatches()} 
	 * @param matchCount
	 *            the number of matches
	 * @param facetInfos
	 *            must not be {@code null}
	 * @param queriedServices
	 *            the queried services, may be {@code null}
	 * @param includedServices
	 *            the services that took part in obtaining the results, i.e. if
	 *            caching was not used for them, they were actually queried as
	 *            part of the request. May not be {@code null}
	 * @param sorted
	 *            whether sorting was applied to the results
	 * @param paged
	 *            whether paging was applied to the results
	 * @param error
	 *            an exception to include for debugging purposes. Note that this
	 *            should be null if there is no error
	 */
	ResultSetDataImpl(
			Collection<Match> matchList,
			int matchCount,
			Collection<FacetInfo> facetInfos,
			Collection<String> queriedServices,
			Collection<String> includedServices,
			boolean sorted,
			boolean paged,
			Exception error) {
		// Only matchList is checked here. A null facetInfos or includedServices throws
		// NullPointerException from the copy constructors below.
		ValidationUtil.paramsNotNull(matchList);
		
		// A null queriedServices becomes an empty set.
		if(queriedServices == null) {
			queriedServices = Collections.emptyList();
		}
		
		// The copies keep later changes to the caller's collections from showing through, and the
		// getters hand out read-only views.
		_matches = Collections.unmodifiableList(
				new ArrayList<Match>(matchList));

		// matchCount is stored as given and is not checked against the size of matchList.
		_matchCount = matchCount;
		_facetInfos = Collections.unmodifiableList(
				new ArrayList<FacetInfo>(facetInfos));
		// Copying into a HashSet collapses duplicates and drops order; for example ["a", "a", "b"]
		// becomes {"a", "b"}.
		_queriedServices = Collections.unmodifiableSet(
				new HashSet<String>(queriedServices));
		_includedServices = Collections.unmodifiableSet(
				new HashSet<String>(includedServices));
		_sorted = sorted;
		_paged = paged;
		_error = error;
	}

	@Override
	public List<Match> getMatches() {
		return _matches;
	}
	
	@Override
	public List<FacetInfo> getFacetInfos() {
		return _facetInfos;
	}
	
	@Override
	public Exception getError() {
		return _error;
	}

	@Override
	public int getMatchCount() {
		return _matchCount;
	}

	@Override
	public Set<String> getQueriedServices() {
		return _queriedServices;
	}

	@Override
	public Set<String> getIncludedServices() {
		return _includedServices;
	}

	@Override
	public boolean getSorted() {
		return _sorted;
	}

	@Override
	public boolean getPaged() {
		return _paged;
	}
}

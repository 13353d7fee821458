/*
 * A Report built on BaseObject, which copies the caller's params and internalizes the descriptor's
 * resources. The constructor then records the template Uri and stamps the creation date and object
 * type into the params.
 */
package com.vmware.vise.reporting.service.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.ReportingException;

import java.util.Date;
import java.util.Map;

@data(name = "Report")
public class ReportImpl extends BaseObject implements Report {
	private static final long serialVersionUID = 1L;

	private Uri _template;

	public ReportImpl(ReportDef descriptor, Uri template,
			Map<String, Object> reportParams) {
		super(descriptor, reportParams);
		_template = template;
		set(CREATION_DATE, new Date());
		set(OBJECT_TYPE, Report.class.getSimpleName());
	}

	public ReportImpl() {
	}

	/**
	 * The name comes from the OBJECT_NAME param, not the descriptor name that BaseObject stores.
	 */
	public String getName() {
		return (String) get(OBJECT_NAME);
	}

	public Uri getTemplate() {
		return _template;
	}

	public void setTemplate(Uri template) {
		throw new RuntimeException("Operation not supported");
	}

	public byte[] getPreview() {
		throw new ReportingException("Operation not supported");
	}

	/**
	 * Two reports are equal when their Uris match.
	 */
	public boolean equals( Object obj ) {
		if (obj instanceof Report) {
			Report report = (Report) obj;
			return report.getUri().equals( getUri() );
		}
		return false;
	}
}

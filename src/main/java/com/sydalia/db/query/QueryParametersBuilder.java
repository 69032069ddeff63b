package com.sydalia.db.query;

/**
 * Builds query variables of a request for its QueryRequestProcessor.
 */
interface QueryParametersBuilder {
	void buildParameters(QueryRequestProcessor reqProcessor);

	void completeParametersSetting(QueryRequestProcessor reqProcessor);
}

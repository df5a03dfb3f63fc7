package com.rallara.gameplatform.statistics.base;

import android.content.Context;

/**
 * Answer to "statistics/log"; only its result and serviceInfo are read.
 */
public class LogResponse extends FlResponseBase {

	public LogResponse(Context context) {
		super(context);
	}

	@Override
	protected void fetchData() {
	}
}

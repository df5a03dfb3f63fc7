package com.rallara.gameplatform.statistics.base;

import android.content.Context;

/**
 * Answer to "statistics/active". FlResponseBase stores the uid it carries, so later sends skip
 * activation.
 */
public class ActiveResponse extends FlResponseBase {

	public ActiveResponse(Context context) {
		super(context);
	}

	@Override
	protected void fetchData() {
	}
}

/*
 * Request for the statistics/active command. It always builds its body from live data rather than
 * stored bytes and adds no commandInfo section.
 */
package com.rallara.gameplatform.statistics.base;

import android.content.Context;

import com.rallara.gameplatform.statistics.base.info.GameInfo;

import org.json.JSONObject;

public class ActiveRequest extends FlRequestBase{

	
	public ActiveRequest(Context context, DataCollection dataSource,
			GameInfo gameInfo, byte[] curStroeData) {
		super(context, dataSource, gameInfo, false, curStroeData);
		mAction = "statistics/active";
	}

	@Override
	protected JSONObject getCommandInfo() {
		return null;
	}

}

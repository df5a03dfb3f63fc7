package com.gv.lqzg;

import com.dalvolin.gamemaster.GameMaster;
import com.seltalix.sdk.GameviewHandlerUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** onCreate gets through: the accelerator's engine runs, the SDK is set up, the init event is sent. */
	@Test
	public void mainActivityStartsAsAndroidStartsIt() throws Exception {
		Hosts.startMainActivity();

		assertTrue(GameMaster.isEngineRunning());
		assertNotNull(GameviewHandlerUtils.getInstance());
		assertTrue(Hosts.waitFor(() -> {
			for (JSONObject request : Hosts.stats.requests())
				if ("fl_init".equals(request.optJSONObject("logInfo").optString("eventId")))
					return true;
			return false;
		}));
	}
}

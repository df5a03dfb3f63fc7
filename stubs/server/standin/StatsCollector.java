/*
 * Stand-in for the statistics collector at gather.stats.example (path /statisdk/portal01), which
 * this machine cannot reach. It decodes each request with the kit's SimpleCipher, keeps it, gives a
 * device a uid on activation ("statistics/active"), and answers as FlResponseBase reads it: 2 status
 * bytes, then the encrypted, compressed JSON with command, result.code/tips and serviceInfo.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.valdavik.kit.protocolbase.ResponseData;
import com.valdavik.kit.secret.SimpleCipher;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsCollector implements HttpHandler {
	/** Result code of a refused request. */
	public static final int REFUSED = 1;

	private final List<JSONObject> requests = new ArrayList<JSONObject>();
	/** uid by device (imei, device id and MAC address of mobileInfo). */
	private final Map<String, String> uids = new HashMap<String, String>();
	/** Activation time by uid. */
	private final Map<String, String> activeTimes = new HashMap<String, String>();
	private int refuse;

	/** The decoded requests kept so far, oldest first (refused ones are not kept). */
	public synchronized List<JSONObject> requests() {
		return new ArrayList<JSONObject>(requests);
	}

	/** Refuses the next n requests with result code REFUSED. */
	public synchronized void refuseNext(int n) {
		refuse = n;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"/statisdk/portal01".equals(exchange.getRequestURI().getPath())
				|| !"POST".equals(exchange.getRequestMethod())) {
			StandInServers.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		JSONObject answer;
		try {
			JSONObject request = new JSONObject(new String(
					SimpleCipher.decompressAfterdecrypt(StandInServers.body(exchange)), "UTF-8"));
			answer = answer(request);
		} catch (Exception e) {
			StandInServers.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			return;
		}
		byte[] data = SimpleCipher.ecryptAfterCompressData(answer.toString().getBytes("UTF-8"));
		byte[] body = new byte[data.length + 2];
		System.arraycopy(data, 0, body, 2, data.length);
		StandInServers.reply(exchange, 200, "application/octet-stream", body);
	}

	private synchronized JSONObject answer(JSONObject request) throws Exception {
		String command = request.getString("command");
		JSONObject answer = new JSONObject().put("command", command);
		if (refuse > 0) {
			refuse--;
			return answer.put("result", new JSONObject().put("code", REFUSED).put("tips", "refused"));
		}
		requests.add(request);
		JSONObject mobile = request.getJSONObject("mobileInfo");
		String device = mobile.optString("imei") + "/" + mobile.optString("dvid") + "/"
				+ mobile.optString("macAddr");
		String uid = uids.get(device);
		if (uid == null && "statistics/active".equals(command)) {
			uid = "u" + (uids.size() + 1);
			uids.put(device, uid);
			activeTimes.put(uid, String.valueOf(System.currentTimeMillis()));
		}
		JSONObject serviceInfo = new JSONObject();
		if (uid != null)
			serviceInfo.put("uid", uid).put("activeTime", activeTimes.get(uid));
		return answer.put("result", new JSONObject().put("code", ResponseData.RESULT_OK).put("tips", "ok"))
				.put("serviceInfo", serviceInfo);
	}
}

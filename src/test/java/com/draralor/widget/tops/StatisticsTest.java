/*
 * Tests usage statistics. Logs added to StatisticLog are sent by sendUsageStatistics as
 * transactions under the user id the server finds or creates, and the log list is empty
 * afterwards. Calling getUserIdFromServer twice with no id set makes one request and leaves the id
 * null.
 */
package com.draralor.widget.tops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.model.UserPreferences;

import org.junit.Test;

public class StatisticsTest extends TopsTestCase {

	/**
	 * Returns the first query reported under id 1001 that holds nombreAccion= followed by the
	 * action. 1001 is the id the server gives the first user agent it meets. An empty result makes
	 * the checks below fail instead of throwing.
	 */
	String sent(String action) {
		for (String query : server.transactions("1001")) {
			if (query.contains("nombreAccion=" + action)) {
				return query;
			}
		}
		return "";
	}

	@Test
	public void logsGoOutUnderTheUserIdFoundOrCreatedAndTheListIsCleared() throws Exception {
		StatisticLog.addLog("onMusic", null, "3", "0", "0", "1");
		StatisticLog.addLog("Piratas", null, "1", null, null, "4");
		AppDelegated.getInstance().sendUsageStatistics();

		// Reports go out off the test thread, so the test polls until both have arrived and the
		// list has been cleared.
		await(() -> server.transactions("1001").size() == 2 && StatisticLog.getStatisticsList().isEmpty());
		assertEquals("1001", UserPreferences.getInstance().getUserId());
		String music = sent("onMusic");
		assertTrue(music.contains("category=3") && music.contains("costoDescarga=0") && music.contains("widget_configuration=1"));
		String game = sent("Piratas");
		assertTrue(game.contains("widget_configuration=4") && !game.contains("costo"));
		assertTrue(requested("/users/encuentra_o_crea/1.json"));
	}

	@Test
	public void withoutAnIdTheUserIdIsAskedForOnceAWeek() throws Exception {
		AppDelegated.getInstance().getUserIdFromServer();
		UserPreferences.getInstance().setUserId("");
		AppDelegated.getInstance().getUserIdFromServer();
		assertEquals(1, server.requests().size());
		assertEquals(null, UserPreferences.getInstance().getUserId());
	}
}

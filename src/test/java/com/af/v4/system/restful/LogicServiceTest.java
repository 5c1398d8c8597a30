/*
 * Calls logic through the remote client addressed to af-system, which this application answers
 * itself, and runs logic locally with runMain.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.service.EntityService;
import com.af.v4.system.restful.service.LogicService;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 远程调用Logic：由本应用自己应答
 */
class LogicServiceTest extends AbstractRestfulTest {

    @Autowired
    private LogicService logicService;

    @Autowired
    private EntityService entityService;

    @Test
    void remoteRunAnswersTheLogicResult() {
        // The remote answer wraps the logic result as code and data.
        JSONObject result = logicService.remoteRun("af-system", "add", new JSONObject().put("a", 1).put("b", 2));
        assertEquals(200, result.getInt("code"));
        assertEquals(3, result.getJSONObject("data").getInt("sum"));
    }

    @Test
    void arrayAndXmlParamsAreWrapped() {
        // A JSON array parameter reaches the logic under arr, and an XML string under xml.
        JSONObject array = logicService.remoteRun("af-system", "echo", "[1, 2]").getJSONObject("data");
        assertEquals(2, array.getJSONArray("arr").getInt(1));
        JSONObject xml = logicService.remoteRun("af-system", "echo", "<a>1</a>").getJSONObject("data");
        assertEquals("<a>1</a>", xml.getString("xml"));
    }

    @Test
    void logicCallsRemoteServices() throws Exception {
        entityService.partialSave("t_customer", new JSONObject().put("code", "C1").put("name", "客户"));
        // runMain returns the bare logic result without the code and data wrapper; this logic
        // calls remote services to get both the sum and the customer name.
        JSONObject result = (JSONObject) logicService.runMain("remote", "{\"a\": 1, \"b\": 2, \"code\": \"C1\"}");
        assertEquals(3, result.getInt("sum"));
        assertEquals("客户", result.getString("customer"));
    }
}

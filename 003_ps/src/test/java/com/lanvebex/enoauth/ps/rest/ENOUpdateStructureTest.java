/*
 * Checks structure updates three ways: the licence refusal and asynchronous answers through the
 * REST resource, the create, replace, update, delete and existing operations and their undoing on
 * error through the service directly, and the async task manager alone. The Store is reset before
 * each test, so instance counts and stamps start alike.
 */
package com.lanvebex.enoauth.ps.rest;

import static com.lanvebex.enoauth.ps.PsRequests.body;
import static com.lanvebex.enoauth.ps.PsRequests.json;
import static com.lanvebex.enoauth.ps.PsRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.enoauth.ps.PsRequests;
import com.lanvebex.enoauth.ps.services.ENOUpdateStructureServices;
import com.lanvebex.enoauth.ps.services.PSAsyncTaskManager;
import com.lanvebex.enoauth.ps.utils.DataContainer;
import com.lanvebex.enoauth.ps.utils.ENOInstanceWrapper;

import matrix.db.Context;
import standin.Store;

class ENOUpdateStructureTest {

	/**
	 * Sixteen values, expected back comma-joined as the stored position.
	 */
	private static final String POSITION = "['1','0','0','0','0','1','0','0','0','0','1','0','7','8','9','1']";
	private static final String E = "E00000000000000000000000000000", C = "C00000000000000000000000000000";
	private static final Context CONTEXT = new Context("jdoe");

	@BeforeEach
	void reset() {
		Store.reset();
	}

	/** Behind the licence check: the wrappers as DataContainer decodes them, through the service. */
	private static List<ENOInstanceWrapper> update(String json) throws Exception {
		DataContainer container = new DataContainer();
		// DataContainer takes a parsed JsonObject, so quotes are swapped here; the map grants both
		// licence keys, which lets this path change instances the REST call refuses.
		container.init(Json.createReader(new StringReader(json.replace('\'', '"'))).readObject(), CONTEXT,
				Map.of("AOP_VPMInstance", true, "AOM_VPMInstance", true));
		List<ENOInstanceWrapper> results = new ArrayList<>();
		new ENOUpdateStructureServices(CONTEXT).updateStructure(container.instancesWrappersPerOperation, results);
		return results;
	}

	@Test
	void licenceRefusesChangesWhileExistingEntriesAnswerInBothModes() {
		HttpServletRequest request = request(Map.of(), PsRequests.session());
		Response create = new ENOUpdateStructure().updatestructure(request,
				body("{'create':[{'correlationid':'c1','parentid':'" + C + "04','childid':'" + C + "06','title':'t','position':" + POSITION + "}]}"));
		// Without the licence granted, a create is refused with 401.
		assertEquals(401, create.getStatus());
		assertEquals("You do not have the licence needed to create instances.", json(create).getString("error_message"));
		String existing = "'existing':[{'correlationid':'x1','instanceid':'" + E + "01','parentid':'" + C + "01','order':'1'}]";
		// Existing entries alone pass the licence check and give an empty results list.
		assertEquals("{\"results\":[]}", new ENOUpdateStructure().updatestructure(request, body("{" + existing + "}")).getEntity());
		Response started;
		synchronized (Store.get()) { // the task waits for the store, so it is surely not done yet
			// The monitor is held only while the request is made, so the answer must carry a task
			// id and the not-done status, and the task can run once the block exits.
			started = new ENOUpdateStructure().updatestructure(request, body("{" + existing + ",'asyncMode':true}"));
		}
		String taskId = json(started).getString("taskId");
		assertEquals("PS_ResponseCode_01_AsyncTaskNotDone", json(started).getString("status"));
		String poll = "{'taskId':'" + taskId + "'";
		// Polling with a waiting time gives the task's result, the same empty list as the
		// synchronous call.
		assertEquals("{\"results\":[]}", new ENOUpdateStructure().updatestructure(request, body(poll + ",'waitingTime':1000}")).getEntity());
		assertEquals(400, new ENOUpdateStructure().updatestructure(request, body(poll + "}")).getStatus()); // handed out once
	}

	@Test
	void createReplaceUpdateDeleteAndReorderChangeTheStore() throws Exception {
		List<ENOInstanceWrapper> results = update("{'create':[{'correlationid':'c1','parentid':'" + C + "04','childid':'" + C + "06','title':'Bolt.3',"
				+ "'description':'spare','order':'3','position':" + POSITION + "}],"
				+ "'replace':[{'correlationid':'r1','instanceid':'" + E + "02','childid':'" + C + "04','title':'Fork.2'}],"
				+ "'update':[{'correlationid':'u1','instanceid':'" + E + "06','title':'Bolt.1b','position':" + POSITION + "}],"
				+ "'delete':[{'correlationid':'d1','instanceid':'" + E + "07'}],"
				+ "'existing':[{'correlationid':'x1','instanceid':'" + E + "05','parentid':'" + C + "02','order':'7'}]}");
		// The existing entry gives no result; the four changing ones come back in this order.
		assertEquals(List.of("c1", "r1", "u1", "d1"), results.stream().map(ENOInstanceWrapper::getCorrelationId).collect(Collectors.toList()));
		Store store = Store.get();
		Store.Instance created = store.instance(results.get(0).getInstanceId());
		// The description is stored as V_description, the order as treeOrder and the position as
		// the comma-joined sixteen values.
		assertEquals(List.of(C + "04", C + "06", "Bolt.3", "spare", "3", "1,0,0,0,0,1,0,0,0,0,1,0,7,8,9,1"),
				List.of(created.parent, created.child, created.attributes.get("title"), created.attributes.get("V_description"), created.treeOrder, created.position));
		Store.Instance replacing = store.instance(results.get(1).getInstanceId());
		// Replace removes E02 and makes a new instance; the request names no parent, yet the new
		// one is expected under C01.
		assertNull(store.instance(E + "02"));
		assertEquals(List.of(C + "01", C + "04", "Fork.2"), List.of(replacing.parent, replacing.child, replacing.attributes.get("title")));
		Store.Instance updated = store.instance(E + "06");
		assertEquals(List.of(E + "06", "Bolt.1b", created.position), List.of(results.get(2).getInstanceId(), updated.attributes.get("title"), updated.position));
		// The update keeps the instance id, but the stamp must differ from the s-e06 it started
		// with.
		assertFalse("s-e06".equals(updated.stamp));
		// A deleted instance reports no instance id.
		assertNull(results.get(3).getInstanceId());
		assertNull(store.instance(E + "07"));
		assertEquals("7", store.instance(E + "05").treeOrder);
	}

	@Test
	void errorsOfTheServicesReachTheCallerAndUndoTheChanges() {
		String create = "'create':[{'correlationid':'c1','parentid':'" + C + "04','childid':'%s','title':'t','position':" + POSITION + "}]";
		// Each call must throw; a failing create or update is wrapped with its correlation id,
		// while delete and existing errors come through unwrapped.
		assertEquals("The instance c1 could not be created: Object not found: NOPE",
				assertThrows(Exception.class, () -> update("{" + String.format(create, "NOPE") + "}")).getMessage());
		String valid = String.format(create, C + "06");
		// The valid create travels with the failing delete and existing entries, so the checks at
		// the end cover its undoing.
		assertEquals("Object not found: " + E + "99",
				assertThrows(Exception.class, () -> update("{" + valid + ",'delete':[{'correlationid':'d1','instanceid':'" + E + "99'}]}")).getMessage());
		assertEquals("Instance " + E + "01 is not under " + C + "02", assertThrows(Exception.class,
				() -> update("{" + valid + ",'existing':[{'correlationid':'x1','instanceid':'" + E + "01','parentid':'" + C + "02','order':'1'}]}")).getMessage());
		// One value is x, so the position is refused though it still has sixteen entries.
		assertEquals("The instance u1 could not be updated: The position of u1 is not 16 numbers", assertThrows(Exception.class,
				() -> update("{'update':[{'correlationid':'u1','instanceid':'" + E + "06','position':" + POSITION.replace("'7'", "'x'") + "}]}")).getMessage());
		// Eight instances and E06's stamp s-e06 after these calls show that neither the valid
		// creates nor the failed update stayed in the Store.
		assertEquals(8, Store.get().data.instances.size());
		assertEquals("s-e06", Store.get().instance(E + "06").stamp);
	}

	@Test
	void asyncTasksAnswerWithTheirIdTheirResultOrTheirFailure() throws Exception {
		PSAsyncTaskManager manager = new PSAsyncTaskManager();
		CountDownLatch gate = new CountDownLatch(1);
		// The task blocks on the gate, so the first answer can only hold its task id.
		String taskId = json(manager.executeNewTask(() -> {
			gate.await();
			return Response.ok("done").build();
		}, 0, true)).getString("taskId");
		gate.countDown();
		Thread.sleep(300); // the task is done before the poll below begins
		long start = System.nanoTime();
		// The poll allows 3000 of waiting time, but since the task already finished, the result
		// must come back in under 1.5 seconds.
		assertEquals("done", manager.getResponse(taskId, 3000, false).getEntity());
		assertTrue(System.nanoTime() - start < 1_500_000_000L, "a finished task is not waited for");
		Response failed = manager.executeNewTask(() -> {
			throw new IllegalStateException("broken");
		}, 3000, false);
		assertEquals(500, failed.getStatus());
		assertEquals("broken", json(failed).getString("error_message"));
	}
}

/*
 * Runs each submitted Callable on its own single-thread executor under a random UUID task id, and
 * hands its Response to callers who wait a bounded time or poll later by id. Four concurrent maps
 * keyed by task id hold the shared state. The executor is registered when the task starts. The
 * worker stores the response and an expiry three minutes after completion. A waiting caller
 * registers a monitor for the worker to notify. Reading a finished response removes it and shuts
 * down its executor, and each new task first purges results whose expiry has passed.
 */
package com.lanvebex.enoauth.ps.services;

import com.lanvebex.enoauth.ps.utils.DataContainer;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PSAsyncTaskManager {

	private Map<String, Response> taskIdToResponse = new ConcurrentHashMap<String, Response>();

	private Map<String, ExecutorService> taskIdToExecutor = new ConcurrentHashMap<String, ExecutorService>();

	private Map<String, Object> taskIdToWaiter = new ConcurrentHashMap<String, Object>();

	private Map<String, Instant> taskIdToExpiredInstant = new ConcurrentHashMap<String, Instant>();

	public static final String RES_ASYNC_TASK_NOT_DONE = "PS_ResponseCode_01_AsyncTaskNotDone";

	public static final String ERR_ASYNC_TASK_NOT_EXIST = "PS_ErrorCode_01_AsyncTaskNotExist";

	/**
	 * Object.wait takes milliseconds, so waitTime is a timeout in ms, and zero or less skips
	 * waiting. The third argument only picks the body of the not-done answer: a DataContainer JSON
	 * with just the taskId, or a hand-built object carrying RES_ASYNC_TASK_NOT_DONE.
	 */
	public Response getResponse(String taskId, int waitTime, boolean waitingTimeProvided) {
		if (waitTime > 0) {
			Object waiter = new Object();
			// The waiter is registered before waiting so the task's completion code can find this
			// monitor and notify it; a task already done before that is not waited for.
			taskIdToWaiter.put(taskId, waiter);
			synchronized (waiter) {
				try {
					// Checking under the monitor cannot miss a completion, because the worker
					// stores the response before it looks up the waiter and notifies while holding
					// this lock.
					if (!taskIdToResponse.containsKey(taskId))
						waiter.wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					taskIdToWaiter.remove(taskId);
				}
			}
		}
			Response response = getResponse(taskId);				
		if (response != null) {
			return response;
			
		} else if (waitingTimeProvided){
			DataContainer dc = new DataContainer();
			dc.taskId = taskId;
			JsonObjectBuilder job = Json.createBuilderFactory(null).createObjectBuilder();
			dc.toJson(job);			
			return Response.ok(job.build().toString()).build();

		}else {
			return  Response
				    .status(Response.Status.OK)
				    .entity("{\"taskId\": \""+taskId+"\", \"status\": \""+RES_ASYNC_TASK_NOT_DONE+"\"}").build();

		}
	}

	private synchronized void clean() {
		Instant now = Instant.now();
		Iterator<Entry<String, Instant>> iterator = taskIdToExpiredInstant.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Instant> next = iterator.next();
			String taskId = next.getKey();
			if (now.compareTo(next.getValue()) > 0) {
				iterator.remove();
				removeResponse(taskId);
			}
		}
	}

	private Response removeResponse(String taskId) {
		try {
			taskIdToExecutor.get(taskId).shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			taskIdToExecutor.remove(taskId);
		}
		return taskIdToResponse.remove(taskId);
	}

	/**
	 * Existence is judged by the executor map, so a response that was already read or purged by
	 * clean reports 400 here. Null means the task is still running.
	 */
	private Response getResponse(String taskId) {
		if (taskIdToExecutor.containsKey(taskId)) {
			if (taskIdToResponse.containsKey(taskId)) {
				taskIdToExpiredInstant.remove(taskId);
				return removeResponse(taskId);
			}
		} else {
			return Response.status(Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder()
							.add("error_message", ERR_ASYNC_TASK_NOT_EXIST + " - Task does not exist").build()
							.toString())
					.build();
		}
		return null;
	}

	public Response executeNewTask(Callable<Response> callable, int waitTime, boolean asyncMode) {
		clean();
		String taskId = UUID.randomUUID().toString();
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Callable httpRequest = new Callable<Response>() {
			@Override
			public Response call() throws Exception {
				Response response;
				try {
					response = callable.call();
				} catch (Exception e) {
					// A failed task still stores an answer, so it is handed out and cleaned up.
					response = Response.status(Status.INTERNAL_SERVER_ERROR)
							.entity(Json.createObjectBuilder().add("error_message", "" + e.getMessage()).build().toString()).build();
				}
				taskIdToResponse.put(taskId, response);
				// Expiry counts from completion, so running tasks are never purged. A result
				// finished at time T is dropped by the first new task started after T plus three
				// minutes.
				taskIdToExpiredInstant.put(taskId, Instant.now().plus(Duration.ofMinutes(3)));
				Object waiter = taskIdToWaiter.get(taskId);
				if (waiter != null) {
					synchronized (waiter) {
						try {
							waiter.notify();
						} catch (Exception e) {
							// ignore error
						}
					}
				}
				return response;
			}
		};
		taskIdToExecutor.put(taskId, executorService);
		executorService.submit(httpRequest);
		return getResponse(taskId, waitTime, asyncMode);
	}

}

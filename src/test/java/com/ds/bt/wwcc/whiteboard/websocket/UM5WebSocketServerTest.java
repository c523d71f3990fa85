/*
 * Unit tests that call UM5WebSocketServer's openWS, messageWS and closeWS directly, using proxy
 * sessions that record each text sent to them. Each test opens its own sessions, sends JSON
 * actions, then parses the recorded texts and checks what each session received. They cover
 * creating, retitling and removing boards, adding, replacing and removing content items, unknown
 * board ids, closed and failing sessions, and concurrent senders. Board state outlives a test, so
 * tests pick out their own boards by id and never count boards they did not create.
 */
package com.ds.bt.wwcc.whiteboard.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.After;
import org.junit.Test;

/**
 * It drives UM5WebSocketServer as the container does, with sessions
 * that record every text sent to them.
 * The handler is static: each test makes its own sessions and boards.
 */
public class UM5WebSocketServerTest {
	private final UM5WebSocketServer server = new UM5WebSocketServer();

	/**
	 * It tracks every session opened here so that the After method can close them and stop later
	 * tests from sending to them.
	 */
	private final List<Session> opened = new ArrayList<>();

	@After
	public void closeSessions() {
		// It closes every session, including ones a test already closed.
		for(Session session : opened)
			server.closeWS(session);
	}

	/**
	 * It opens a session whose sendText records the text in texts,
	 * then throws, as the container does for a closed session, if fails is true.
	 * Like the container, it refuses a send while another is under way
	 */
	private Session open(List<String> texts, boolean fails) {
		AtomicBoolean sending = new AtomicBoolean();
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RemoteEndpoint.Basic.class }, (proxy, method, args) -> {
					if(method.getName().equals("sendText")) {
						// This guard makes a concurrent send to the same session throw. In the
						// concurrent test, that either reaches the uncaught-exception handler or
						// costs a lost message, and both fail the test.
						if(!sending.compareAndSet(false, true))
							throw new IllegalStateException("send pending");
						// The text is recorded while the flag is still set, so only one thread at
						// a time adds to a given session's list.
						texts.add((String) args[0]);
						sending.set(false);
						// The text is recorded before the throw, so a failing session still shows
						// each attempt made on it.
						if(fails)
							throw new IllegalStateException("session closed");
					}
					return null;
				});
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Session.class }, (proxy, method, args) -> {
					switch(method.getName()) {
					case "getBasicRemote": return remote;
					// Identity hashCode and equals make each proxy equal only to itself, so it can
					// be found again in hash-based collections.
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == args[0];
					default: return null;
					}
				});
		server.openWS(session);
		opened.add(session);
		return session;
	}

	private static JsonObject json(String text) {
		return Json.createReader(new StringReader(text)).readObject();
	}

	private static JsonObject last(List<String> texts) {
		return json(texts.get(texts.size() - 1));
	}

	/**
	 * It asks for a new board and returns its id, read off the newBoard message
	 */
	private String newBoard(Session session, List<String> texts) {
		server.messageWS("{\"action\":\"newBoard\"}", session);
		// It relies on the sender receiving its own newBoard broadcast as its latest text.
		return last(texts).getString("id");
	}

	private void send(Session session, String action, String id, String content) {
		// The id is spliced in unescaped and content is inserted as raw JSON, so callers pass a
		// JSON value such as "{}".
		server.messageWS("{\"action\":\"" + action + "\",\"id\":\"" + id + "\",\"content\":" + content + "}", session);
	}

	@Test
	public void newBoardIsSentToEverySession() {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		Session sa = open(a, false);
		open(b, false);
		String first = newBoard(sa, a);
		for(List<String> texts : new List[] { a, b }) {
			JsonObject msg = last(texts);
			assertEquals("newBoard", msg.getString("action"));
			assertEquals(first, msg.getString("id"));
			assertTrue(first.startsWith("board-"));
			assertTrue(msg.getString("title").startsWith("WhiteBoard "));
			assertEquals(0, msg.getJsonArray("content").size());
		}
		// A second newBoard must get an id different from the first.
		assertNotEquals(first, newBoard(sa, a));
	}

	@Test
	public void joiningSessionReceivesExistingBoards() {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		Session sa = open(a, false);
		String id = newBoard(sa, a);
		send(sa, "addContent", id, "{\"id\":\"c1\",\"v\":1}");
		server.messageWS("{\"action\":\"updateBoardTitle\",\"id\":\"" + id + "\",\"title\":\"Plan\"}", sa);
		open(b, false);
		// Boards left by other tests may also arrive, so only messages carrying this test's id are
		// counted, and there must be exactly one.
		int mine = 0;
		for(String text : b) {
			JsonObject msg = json(text);
			assertEquals("newBoard", msg.getString("action"));
			if(msg.getString("id").equals(id)) {
				mine++;
				assertEquals("Plan", msg.getString("title"));
				assertEquals(json("{\"id\":\"c1\",\"v\":1}"), msg.getJsonArray("content").getJsonObject(0));
			}
		}
		assertEquals(1, mine);
	}

	@Test
	public void addContentKeepsItemsInOrder() {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		Session sa = open(a, false);
		open(b, false);
		String id = newBoard(sa, a);
		send(sa, "addContent", id, "{\"id\":\"c1\"}");
		send(sa, "addContent", id, "{\"id\":\"c2\"}");
		for(List<String> texts : new List[] { a, b }) {
			JsonObject msg = last(texts);
			assertEquals("updateBoard", msg.getString("action"));
			assertEquals(id, msg.getString("id"));
			assertEquals(Json.createReader(new StringReader("[{\"id\":\"c1\"},{\"id\":\"c2\"}]")).readArray(),
					msg.getJsonArray("content"));
		}
	}

	@Test
	public void updateContentReplacesItemWithSameId() {
		List<String> a = new ArrayList<>();
		Session sa = open(a, false);
		String id = newBoard(sa, a);
		send(sa, "addContent", id, "{\"id\":\"c1\",\"v\":1}");
		send(sa, "addContent", id, "{\"id\":\"c2\",\"v\":1}");
		send(sa, "updateContent", id, "{\"id\":\"c1\",\"v\":2}");
		JsonArray content = last(a).getJsonArray("content");
		assertEquals(2, content.size());
		assertTrue(content.contains(json("{\"id\":\"c1\",\"v\":2}")));
		assertTrue(content.contains(json("{\"id\":\"c2\",\"v\":1}")));
	}

	@Test
	public void removeContentRemovesOnlyThatItem() {
		List<String> a = new ArrayList<>();
		Session sa = open(a, false);
		String id = newBoard(sa, a);
		send(sa, "addContent", id, "{\"id\":\"c1\"}");
		send(sa, "addContent", id, "{\"id\":\"c2\"}");
		send(sa, "removeContent", id, "{\"id\":\"c1\"}");
		assertEquals(Json.createReader(new StringReader("[{\"id\":\"c2\"}]")).readArray(), last(a).getJsonArray("content"));
	}

	@Test
	public void updateBoardTitleIsSent() {
		List<String> a = new ArrayList<>();
		Session sa = open(a, false);
		String id = newBoard(sa, a);
		server.messageWS("{\"action\":\"updateBoardTitle\",\"id\":\"" + id + "\",\"title\":\"Ideas\"}", sa);
		assertEquals("updateBoard", last(a).getString("action"));
		assertEquals("Ideas", last(a).getString("title"));
	}

	@Test
	public void removeBoardIsSentAndNotGivenToLaterSessions() {
		List<String> a = new ArrayList<>(), b = new ArrayList<>(), c = new ArrayList<>();
		Session sa = open(a, false);
		open(b, false);
		String id = newBoard(sa, a);
		send(sa, "removeBoard", id, "{}");
		JsonObject removed = Json.createObjectBuilder().add("action", "removeBoard").add("id", id).build();
		assertEquals(removed, last(a));
		assertEquals(removed, last(b));
		open(c, false);
		for(String text : c)
			assertNotEquals(id, json(text).getString("id"));
	}

	@Test
	public void closedSessionReceivesNothingMore() {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		Session sa = open(a, false);
		Session sb = open(b, false);
		String id = newBoard(sa, a);
		// The count is taken after the newBoard broadcast, so any growth could only come from the
		// addContent sent after closing.
		int before = b.size();
		server.closeWS(sb);
		send(sa, "addContent", id, "{\"id\":\"c1\"}");
		assertEquals(before, b.size());
		assertEquals("updateBoard", last(a).getString("action"));
	}

	@Test
	public void unknownBoardIdSendsNothing() {
		List<String> a = new ArrayList<>();
		Session sa = open(a, false);
		// Every action below names a board that does not exist, so the test expects no session to
		// receive anything.
		int before = a.size();
		for(String action : new String[] { "removeBoard", "addContent", "updateContent", "removeContent" })
			send(sa, action, "no-such-board", "{\"id\":\"c1\"}");
		server.messageWS("{\"action\":\"updateBoardTitle\",\"id\":\"no-such-board\",\"title\":\"t\"}", sa);
		assertEquals(before, a.size());
	}

	/**
	 * Clients add boards and update content while others come and go,
	 * each on its own container thread
	 */
	@Test
	public void concurrentClientsLoseNoMessage() throws Exception {
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		Session sa = open(a, false), sb = open(b, false);
		String id = newBoard(sa, a);
		// The baseline covers texts already received, including the newBoard broadcast to both
		// sessions.
		int before = a.size() + b.size();
		List<Thread> threads = new ArrayList<>();
		// The threads run sa, sb, sa, sb, so two threads share each session and the send guard in
		// open catches overlapping sends.
		for(Session session : new Session[] { sa, sb, sa, sb })
			threads.add(new Thread(() -> {
				for(int i = 0; i < 1000; i++) {
					if(i % 20 == 0)
						server.messageWS("{\"action\":\"newBoard\"}", session);
					send(session, "updateContent", id, "{\"id\":\"c" + i % 50 + "\"}");
				}
			}));
		// This thread opens and closes 100 extra sessions while broadcasts are under way. Their
		// texts go to discarded lists and do not affect the totals for a and b.
		threads.add(new Thread(() -> {
			for(int i = 0; i < 100; i++)
				server.closeWS(open(new ArrayList<>(), false));
		}));
		// It is synchronized because handlers on several threads may add to it at once.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
		for(Thread thread : threads) {
			thread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
			thread.start();
		}
		for(Thread thread : threads)
			thread.join();
		// Comparing against an empty list shows any collected errors in the failure message.
		assertEquals(new ArrayList<Throwable>(), errors);
		// Each of the 4 threads sends 1000 updateContent messages, and each is broadcast to a and
		// b, giving 8000. When i % 20 == 0, 50 values per thread, a newBoard is also sent, giving
		// 4 × 50 × 2 = 400 more, so 8400 in all.
		assertEquals(before + 8400, a.size() + b.size());
		// The ids c0 to c49 repeat. The test expects updateContent to insert an item whose id is
		// absent and to replace one that is present, so the board ends with 50 items.
		assertEquals(50, last(a).getJsonArray("content").size());
	}

	@Test
	public void failingSessionIsDroppedOthersStillReceive() {
		List<String> good = new ArrayList<>(), bad = new ArrayList<>();
		Session sGood = open(good, false);
		open(bad, true);
		String id = newBoard(sGood, good);
		// By now the failing session has been tried at least once, by the newBoard broadcast or by
		// boards sent on opening. The next assertion expects no further attempts once a send to it
		// has failed.
		int tries = bad.size();
		assertTrue(tries > 0);
		send(sGood, "addContent", id, "{\"id\":\"c1\"}");
		assertEquals(tries, bad.size());
		assertEquals("updateBoard", last(good).getString("action"));
	}
}

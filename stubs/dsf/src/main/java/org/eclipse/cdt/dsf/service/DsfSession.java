/*
 * Stand-in for CDT DSF's DsfSession (org.eclipse.cdt.dsf is served by no registry).
 * A session has an id, an owner, a single-thread executor, the services registered
 * for it and the listeners that receive its dispatched events.
 */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Filter;

public final class DsfSession {

	/** Told of every session that starts. */
	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	/** Told of every session that ends. */
	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final AtomicInteger nextId = new AtomicInteger(0);
	private static final Map<String, DsfSession> sessions = new ConcurrentHashMap<String, DsfSession>();
	private static final List<SessionStartedListener> startedListeners = new CopyOnWriteArrayList<SessionStartedListener>();
	private static final List<SessionEndedListener> endedListeners = new CopyOnWriteArrayList<SessionEndedListener>();

	private final String id;
	private final String ownerId;
	private final ExecutorService executor;
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	private final List<Object> eventListeners = new CopyOnWriteArrayList<Object>();
	private volatile boolean active = true;

	private DsfSession(String id, String ownerId) {
		this.id = id;
		this.ownerId = ownerId;
		this.executor = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "DSF session " + id);
			thread.setDaemon(true);
			return thread;
		});
	}

	/** Starts a new session and tells the started listeners. */
	public static DsfSession startSession(String ownerId) {
		DsfSession session = new DsfSession(Integer.toString(nextId.getAndIncrement()), ownerId);
		sessions.put(session.id, session);
		for (SessionStartedListener listener : startedListeners) {
			listener.sessionStarted(session);
		}
		return session;
	}

	/** Ends the session, tells the ended listeners, then stops its executor. */
	public static void endSession(DsfSession session) {
		session.active = false;
		sessions.remove(session.id);
		for (SessionEndedListener listener : endedListeners) {
			listener.sessionEnded(session);
		}
		session.executor.shutdown();
	}

	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public static DsfSession[] getActiveSessions() {
		return sessions.values().toArray(new DsfSession[0]);
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		startedListeners.add(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		endedListeners.add(listener);
	}

	public boolean isActive() {
		return active;
	}

	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	/** Monitors of this session complete on this executor, and events are dispatched on it. */
	public Executor getExecutor() {
		return executor;
	}

	/** Registers a service of this session under its type; DsfServicesTracker finds it there. */
	public void registerService(Class<?> type, Object service) {
		services.put(type, service);
	}

	<V> V getService(Class<V> type) {
		return type.cast(services.get(type));
	}

	/** The filter is not evaluated: every listener receives every event its handlers accept. */
	public void addServiceEventListener(Object listener, Filter filter) {
		if (!eventListeners.contains(listener)) {
			eventListeners.add(listener);
		}
	}

	public void removeServiceEventListener(Object listener) {
		eventListeners.remove(listener);
	}

	/**
	 * Calls, on the session's executor, each listener's {@link DsfServiceEventHandler} methods
	 * whose one parameter accepts the event.
	 */
	public void dispatchEvent(final Object event) {
		executor.execute(() -> {
			for (Object listener : eventListeners) {
				for (Method method : handlersFor(listener.getClass(), event)) {
					try {
						method.invoke(listener, event);
					} catch (ReflectiveOperationException ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	private static List<Method> handlersFor(Class<?> type, Object event) {
		List<Method> handlers = new ArrayList<Method>();
		for (Method method : type.getMethods()) {
			if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(event)) {
				handlers.add(method);
			}
		}
		return handlers;
	}
}

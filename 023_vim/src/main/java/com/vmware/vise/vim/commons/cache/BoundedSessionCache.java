package com.vmware.vise.vim.commons.cache;

import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * A session-based cache for web-client. It is used to cache data per session.
 * E.g. when implementing a data service. When an implementation of this class
 * is added as a UserSessionListener to {@link com.vmware.vise.security.UserSessionService},
 * then when the session is stopped, the cache will be cleared.
 *
 */
public class BoundedSessionCache implements UserSessionListener {

    private final int _maxSessions;
    /**
     * Maps each dataId to the sessions holding that data, least recently used at the head. The
     * head is the next to lose its copy when the bound is exceeded.
     */
    private final Map<String, Queue<HttpSession>> _sessionQueueByDataId =
            new HashMap<>();

    /**
     * @param maxSessions the maximum number of user sessions per dataId
     */
    public BoundedSessionCache(
            int maxSessions) {
        // A bound of zero would evict each value the moment it is stored, so only positive bounds
        // are accepted.
        if (maxSessions <= 0) {
            throw new IllegalArgumentException(
                    "The value of 'maxSessions' argument should be positive.");
        }
        this._maxSessions = maxSessions;
    }

    /**
     * Same as {@link SessionUtil#setData(String, Object)}
     */
    public synchronized void setData(String dataId, Object data) {
        SessionUtil.setData(dataId, data);

        // remember the session that uses this dataId
        HttpSession curSession = SessionUtil.getHttpSession();
        Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(dataId);
        if (sessionQueue == null) {
            sessionQueue = new LinkedList<>();
            _sessionQueueByDataId.put(dataId, sessionQueue);
        }

        // Removing before re-adding keeps a session at most once per queue and moves it to the
        // tail as most recently used.
        removeSessionFromQueue(sessionQueue, curSession);
        sessionQueue.add(curSession);

        // if too much cached data, evict the least recently used data
        evictOldSessionData(dataId, sessionQueue);
    }

    /**
     * {@link SessionUtil#getData(String)}
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(String dataId) {
        HttpSession curSession = SessionUtil.getHttpSession();
        Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(dataId);
        // Reading only reorders sessions already tracked. A session that never called setData for
        // this dataId is not added.
        if (sessionQueue != null) {
            // put the current session to the end of queue if it is in the queue
            if (removeSessionFromQueue(sessionQueue, curSession)) {
                sessionQueue.add(curSession);
            }
        }
        return (T) SessionUtil.getData(dataId);
    }

    public synchronized Object removeData(String dataId) {
        Object result = SessionUtil.removeData(dataId);

        HttpSession curSession = SessionUtil.getHttpSession();
        Queue<HttpSession> sessionQueue = _sessionQueueByDataId.get(dataId);
        if (sessionQueue != null) {
            removeSessionFromQueue(sessionQueue, curSession);
            // Dropping the empty queue keeps the map from retaining dataIds no session holds.
            if (sessionQueue.isEmpty()) {
                _sessionQueueByDataId.remove(dataId);
            }
        }
        return result;
    }

    /**
     * {@link SessionUtil#getSyncObject(String)}
     */
    public synchronized Object getSyncObject(String name) {
        return SessionUtil.getSyncObject(
                name, SessionUtil.getHttpSession());
    }

    /**
     * @see com.vmware.vise.security.UserSessionListener#sessionStarted(javax.servlet.http.HttpSessionEvent, java.util.Locale)
     */
    @Override
    public void sessionStarted(HttpSessionEvent event, Locale locale)
            throws Exception {
        // NO-OP
    }

    /**
     * @see com.vmware.vise.security.UserSessionListener#sessionEnded(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public synchronized void sessionEnded(HttpSessionEvent event)
            throws Exception {
        HttpSession session = event.getSession();

        Iterator<Map.Entry<String, Queue<HttpSession>>> iter =
                _sessionQueueByDataId.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Queue<HttpSession>> entry = iter.next();
            Queue<HttpSession> sessionQueue = entry.getValue();
            removeSessionFromQueue(sessionQueue, session);
            // Queues emptied by the ended session are removed so the map does not grow with stale
            // dataIds.
            if (sessionQueue.isEmpty()) {
                iter.remove();
            }
        }
    }

    private void evictOldSessionData(
            String dataId, Queue<HttpSession> sessionQueue) {
        // Each setData adds at most one session, so the queue exceeds the bound by at most one and
        // dropping the head restores it. Example: maxSessions 2, sessions A, B, C set the same
        // dataId, so A is dropped and its data removed from A's session.
        if (sessionQueue.size() > this._maxSessions) {
            HttpSession oldSession = sessionQueue.remove();
            if (sessionQueue.isEmpty()) {
                _sessionQueueByDataId.remove(dataId);
            }
            SessionUtil.removeData(dataId, oldSession);
        }
    }

    private boolean removeSessionFromQueue(
            Queue<HttpSession> queue, HttpSession session) {
        boolean result = false;
        // Sessions are matched by id, not by identity. A null id matches the first queued session
        // whose id is also null.
        String id = session.getId();
        Iterator<HttpSession> iter = queue.iterator();
        if (id != null) {
            while (iter.hasNext()) {
                HttpSession s = iter.next();
                if (id.equals(s.getId())) {
                    iter.remove();
                    result = true;
                    break;
                }
            }
        } else {
            // find the first session with null id
            while (iter.hasNext()) {
                HttpSession s = iter.next();
                if (s.getId() == null) {
                    iter.remove();
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}

/*
 * Routes string messages to registered MessageCallback objects, keyed by the text before the first
 * comma. The single instance starts its own thread, which prepares an Android Looper, builds the
 * Handler and then sets ready. postMessage blocks until then and hands each message to that
 * Handler, so asynchronous delivery runs on the dispatcher thread. callSync instead runs one sync
 * listener on the caller's thread and returns its reply. Async keys may hold many listeners; a
 * sync key keeps only its first registration.
 */
package app.io;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;

public class MessageDispatcher implements Runnable {
    /**
     * Created on the first getInstance call; its constructor starts the worker thread.
     */
    private static MessageDispatcher instance = null;
    private MessageListener listener;
    private Handler handler;
    private Thread thread;
    /**
     * Set by the worker thread once handler exists; read and written under the dispatcher's
     * monitor.
     */
    private boolean ready = false;
    /**
     * Key to every async listener registered for it, in order; guarded by locking the table
     * itself.
     */
    private Hashtable<String, ListenerList> asyncListeners;
    private Hashtable<String, MessageCallback> syncListeners;

    /**
     * Synchronized so concurrent first calls create one dispatcher and one thread.
     */
    public static synchronized MessageDispatcher getInstance() {
        if (instance == null)
            instance = new MessageDispatcher();
        return instance;
    }

    public enum ListenerType {
        SYNC,
        ASYNC
    }

    public class ListenerList {
        public ArrayList<MessageCallback> listeners;

        public ListenerList() {
            listeners = new ArrayList<>();
        }
    }

    private MessageDispatcher() {
        asyncListeners = new Hashtable<>();
        syncListeners = new Hashtable<>();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns a copy taken under the lock register uses. Returns null when nothing is registered
     * for api.
     */
    public ArrayList<MessageCallback> getAsyncListeners(String api) {
        synchronized (asyncListeners) {
            ListenerList listenerList = asyncListeners.get(api);
            if (null != listenerList) {
                // Callers iterate this copy outside the lock, so a register during dispatch does
                // not change the list being walked.
                return new ArrayList<>(listenerList.listeners);
            }
            return null;
        }
    }

    public MessageCallback getSyncListener(String api) {
        synchronized (syncListeners) {
            return syncListeners.get(api);
        }
    }

    /**
     * The text travels in the Bundle under ASYNC_MSG and the type in what; handleMessage reads
     * both back.
     */
    public void postMessage(String message, int messageType) {
        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_MSG", message);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = messageType;
        // Waits until run has created handler, which is null before then; an interrupt is printed
        // and the wait resumes.
        synchronized (instance) {
            while (!ready) {
                try {
                    instance.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        handler.sendMessage(msg);
    }

    public String callSync(String message, int messageType) {/*线程下 同步将message传递给指定监听者,并且返回其结果进行回应*/
        // Only type 0 looks up a listener, keyed by the text before the first comma, e.g.
        // "login,x" uses "login". When none is registered, case 0 falls through to case 1 and the
        // call returns an empty string, as every other type does.
        switch (messageType) {
            case 0:
                MessageCallback listener;
                String[] apiBlocks = message.split(",", 0);
                listener = getSyncListener(apiBlocks[0]);
                if (null != listener)
                    return listener.respond(message);
            case 1:
                break;
        }
        return "";
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns 0. ASYNC appends, so registering the same callback twice delivers each
     * message to it twice; SYNC ignores a key that already has a listener.
     */
    public int register(ListenerType listenerType, String api, String callback, String domain, MessageCallback messageCallback) {
        switch (listenerType) {
            case ASYNC:
                synchronized (asyncListeners) {
                    ListenerList listenerList = asyncListeners.get(api);
                    if (null == listenerList) {
                        listenerList = new ListenerList();
                        listenerList.listeners.add(messageCallback);
                        asyncListeners.put(api, listenerList);
                    } else {
                        listenerList.listeners.add(messageCallback);
                    }
                }
                break;
            case SYNC:
                synchronized (syncListeners) {
                    Object listener = this.syncListeners.get(api);
                    if (null == listener)
                        this.syncListeners.put(api, messageCallback);
                }
                break;
        }
        return 0;
    }

    @Override
    public void run() {/*线程执行*/
        // Must come before creating the Handler, which binds to this thread's Looper.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int messageType = msg.what;
                Bundle bundle = msg.getData();
                String message = bundle.getString("ASYNC_MSG");
                int i = 0;
                ArrayList<MessageCallback> listeners;
                String blocks[];
                switch (messageType) {
                    case 0:
                        // Limit 2 leaves everything after the first comma in blocks[1]; only
                        // blocks[0], the key, is used.
                        blocks = message.split(",", 2);
                        if (blocks.length > 0) {
                            listeners = getAsyncListeners(blocks[0]);
                            if (null != listeners) {
                                while (i < listeners.size()) {
                                    MessageCallback listener = listeners.get(i);
                                    listener.onMessage(message);
                                    i++;
                                }
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        /*对消息message 进行有效性判断*/
                        blocks = message.split(",", 2);
                        if (blocks.length > 0) {
                            listeners = getAsyncListeners(blocks[0]);
                            if (null != listeners)
                                while (i < listeners.size()) {
                                    MessageCallback listener = listeners.get(i);
                                    listener.onMessage(message);
                                    i++;
                                }
                        }
                        // Types 1 and 2 also forward the whole message to the MessageListener when
                        // one is set; type 0 stays local.
                        if (null != listener)
                            listener.sendExternalAsyncMsg(message);
                        break;
                }
            }
        };
        // instance is assigned only after the constructor returns, so this thread locks itself,
        // the object postMessage waits on.
        synchronized (this) {
            ready = true;
            notifyAll();
        }
        // Blocks here for the life of the thread, running handleMessage for each posted message.
        Looper.loop();
    }
}

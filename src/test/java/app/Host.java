package app;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: lets the main looper run while the app waits on its servers. */
public class Host {
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                if (condition.call()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static final java.util.List<com.zalvavik.fudtime.ChatModule_Socket.AppController> apps = new java.util.ArrayList<>();
    private static final java.util.Set<android.app.Activity> resumed = new java.util.LinkedHashSet<>();

    /** Each test's app starts afresh: the server stand-in runs, and the session is read from this test's app. */
    public static backend.Backend start() throws Exception {
        // the apps of the tests before are gone, as their processes would be: they leave the chat server,
        // and no screen of theirs listens any more
        for (com.zalvavik.fudtime.ChatModule_Socket.AppController gone : apps) {
            io.socket.client.Socket socket = (io.socket.client.Socket) field(gone, "mSocket");
            if (socket != null) socket.disconnect();
        }
        ((java.util.Map<?, ?>) field(com.zalvavik.fudtime.ChatModule_Socket.AppController.class, "socketHandlers")).clear();
        // and their screens, which would poll and tick on while shown
        for (android.app.Activity shown : new java.util.ArrayList<>(resumed)) {
            try {
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
            } catch (RuntimeException e) {
                // a screen whose process is gone
            }
        }
        resumed.clear();
        org.robolectric.RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(android.app.Activity a) { resumed.add(a); }
            public void onActivityPaused(android.app.Activity a) { resumed.remove(a); }
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityStarted(android.app.Activity a) { }
            public void onActivityStopped(android.app.Activity a) { }
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(android.app.Activity a) { }
        });
        apps.add((com.zalvavik.fudtime.ChatModule_Socket.AppController) org.robolectric.RuntimeEnvironment.getApplication());
        com.zalvavik.fudtime.utils.SessionMgr.Reset();
        // screens of the process before are gone
        com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen.instance = null;
        com.zalvavik.fudtime.ChatModule_Socket.MainActivity.instance = null;
        com.zalvavik.fudtime.supnew.profileIntermed.instance = null;
        com.zalvavik.fudtime.ChatModule_Socket.ChatList.mChatData.clear();
        // the phone plays its sounds
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        return backend.Backend.start();
    }

    /** A message from a peer, read already, in the peer's chat on this phone. */
    public static void stored(String peer, String name, String id, String type, String message) {
        com.zalvavik.fudtime.ChatModule_Socket.AppController app = (com.zalvavik.fudtime.ChatModule_Socket.AppController) org.robolectric.RuntimeEnvironment.getApplication();
        java.util.Map<String, Object> m = new java.util.HashMap<>();
        m.put("id", id);
        m.put("messageType", type);
        m.put("message", message);
        m.put("isSelf", false);
        m.put("timestamp", "1700000000000");
        m.put("deliveryStatus", "3");
        m.put("downloadStatus", 0);
        app.getDbController().addMessage(app.findDocumentIdOfReceiver(peer, "1", name, ""), m, false);
    }

    /** A user registered at the server stand-in. */
    public static backend.Backend.User register(backend.Backend backend, String msisdn, String name, boolean agent) {
        backend.Backend.User u = backend.users.computeIfAbsent(msisdn, k -> new backend.Backend.User());
        u.msisdn = msisdn;
        u.countryCode = "+31";
        u.name = name;
        if (agent) backend.makeAgent(msisdn, "Sales");
        return u;
    }

    /** The app's user, registered at the server and signed in on this device as sign-up leaves it. */
    public static backend.Backend.User signIn(backend.Backend backend, String msisdn, String name, boolean agent) {
        backend.Backend.User u = register(backend, msisdn, name, agent);
        com.zalvavik.fudtime.utils.SessionMgr s = com.zalvavik.fudtime.utils.SessionMgr.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        s.Islogedin(true);
        s.setPhoneNumberOfCurrentUser(msisdn);
        s.setnameOfCurrentUser(name);
        s.setIsAgent(agent);
        com.zalvavik.fudtime.ChatModule_Socket.AppController.userIdSession = msisdn;
        try {
            // CallingApis keeps the connection of the process it loaded in; this test's app is a new process
            java.lang.reflect.Field socket = com.zalvavik.fudtime.AudioVideoCall.CallingApis.class.getDeclaredField("socket");
            socket.setAccessible(true);
            socket.set(null, ((com.zalvavik.fudtime.ChatModule_Socket.AppController) org.robolectric.RuntimeEnvironment.getApplication()).getConnection());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return u;
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        android.content.Intent i;
        while ((i = app.getNextStartedService()) != null) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (android.app.IntentService.class.isAssignableFrom(c)) {
                org.robolectric.Robolectric.buildIntentService((Class<android.app.IntentService>) c, i).create().handleIntent();
            } else {
                org.robolectric.Robolectric.buildService((Class<android.app.Service>) c, i).create().startCommand(0, 1);
            }
        }
    }

    /** Waits until the app starts the given activity (Intent.class: one viewing a file or page); other starts are passed over. */
    public static android.content.Intent started(Class<?> expected) throws Exception {
        final android.content.Intent[] found = new android.content.Intent[1];
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        waitFor(expected.getSimpleName() + " started", () -> {
            android.content.Intent i;
            while ((i = app.getNextStartedActivity()) != null) {
                android.content.pm.ResolveInfo r = i.getComponent() != null ? null
                        : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
                String name = i.getComponent() != null ? i.getComponent().getClassName() : r == null ? null : r.activityInfo.name;
                if (expected.getName().equals(name) || (expected == android.content.Intent.class && android.content.Intent.ACTION_VIEW.equals(i.getAction()))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Shows an activity's window, as the window manager would (Robolectric leaves it reported hidden). */
    public static <T extends android.app.Activity> T shown(T activity) {
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        return activity;
    }

    /** Starts the activity that the app started, as Android would. */
    public static <T extends android.app.Activity> T next(Class<T> expected) throws Exception {
        return org.robolectric.Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the newest dialog, and lets its click run. */
    public static void press(int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Button b = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog on screen. */
    public static String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView m = d == null ? null : (android.widget.TextView) d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** The tab's fragment of that class on the main screen. */
    public static <T> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The row view at a list position, laid out as the screen would. */
    public static android.view.View row(android.support.v7.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of a list whose rows react to touches, as a finger would. */
    public static void tap(android.support.v7.widget.RecyclerView list, int position) {
        android.view.View row = row(list, position);
        finger(list, row.getLeft() + 5, row.getTop() + 5);
    }

    /** A finger put down and lifted at x, y of a view, and the click that follows. */
    private static void finger(android.view.View on, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        on.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        on.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the middle of the word shown on a screen, as a finger would: whatever lies under it gets the touch. */
    public static void touch(android.view.View root, String word) {
        android.widget.TextView label = shownText(root, word);
        if (label == null || label.getWidth() == 0 || label.getHeight() == 0) throw new AssertionError("\"" + word + "\" is not on screen");
        int[] at = new int[2];
        label.getLocationInWindow(at);
        finger(root.getRootView(), at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f);
    }

    private static android.widget.TextView shownText(android.view.View root, String word) {
        if (!root.isShown()) return null;
        if (root instanceof android.widget.TextView && word.contentEquals(((android.widget.TextView) root).getText())) return (android.widget.TextView) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.widget.TextView found = shownText(((android.view.ViewGroup) root).getChildAt(i), word);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of a type in a dialog or screen. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A field's value; for a Class, its static field. */
    public static Object field(Object o, String name) throws Exception {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }
}

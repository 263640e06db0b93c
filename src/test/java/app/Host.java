package app;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: lets the main looper run while the app waits on its servers. */
public class Host {
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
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
        return u;
    }

    public static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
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

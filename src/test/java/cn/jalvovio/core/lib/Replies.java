/*
 * Turns the SDK's callback listeners into blocking calls for tests. reply() builds a dynamic proxy
 * for any listener interface and records each callback as its method name followed by its
 * arguments. It then pumps the main looper until the first callback arrives. newUser() uses it to
 * give each test a freshly registered user.
 */
package cn.jalvovio.core.lib;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cn.jalvovio.lib.MiaoHealth;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;

/** Support for the server jobs' tests and the example: listeners that record what they are told, and a fresh user. */
final class Replies {

    private Replies() {
    }

    /** Makes a listener of the given type, hands it to the call, waits for its first callback: {method name, args...}. */
    static <T> Object[] reply(Class<T> type, Consumer<T> call) {
        // A copy-on-write list can be appended to and read from different threads without locking.
        List<Object[]> seen = new CopyOnWriteArrayList<>();
        T listener = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Object methods are answered locally, so equals, hashCode or printing the proxy is
            // never recorded as a callback.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            // A callback without arguments records just its name.
            Object[] r = new Object[args == null ? 1 : args.length + 1];
            r[0] = m.getName();
            if (args != null) System.arraycopy(args, 0, r, 1, args.length);
            seen.add(r);
            return null;
        }));
        call.accept(listener);
        TestApp.await(() -> !seen.isEmpty());
        // Only the first callback is returned; any later ones stay in seen and are ignored.
        return seen.get(0);
    }

    static MiaoHealth health() {
        return MiaoCoreApplication.getMiaoHealthManager();
    }

    /** init with the demo app, then registers a new user (its token is the SDK's from now on); returns the user id. */
    static String newUser() {
        MiaoCoreApplication.init(TestApp.prepare(), TestApp.APP_ID, TestApp.SECRET);
        // The random suffix gives every call a user id the server has not seen before.
        String user = "user-" + UUID.randomUUID();
        assertEquals("onSuccess", reply(MiaoRegisterListener.class, l -> health().registerUserIdentity(user, l))[0]);
        return user;
    }
}

// Stand-in for the app's own server, which is not in the project: one in-memory program that
// listens on this machine on the ports the app's code names. The test host and the run command
// start it in-process.
package backend;

public class Backend {
    public static final String HOST = "127.0.0.1";
    private static Backend running;

    public final Signalling signalling = new Signalling(HOST);

    public static synchronized Backend start() throws Exception {
        if (running == null) {
            Backend b = new Backend();
            b.signalling.start();
            b.signalling.started.await();
            running = b;
        }
        return running;
    }
}

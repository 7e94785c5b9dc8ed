package midlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A second phone for a test: a child JVM (same class path and test properties, its own user.home
 * and file RMS) that starts the real MIDlet with Phone.start and then runs, for each line
 * "class<TAB>method<TAB>arg..." on its stdin, that static method with String arguments in the
 * phone's JVM, answering "@@=result" or "@@!exception" on stdout. Its other output is echoed.
 */
final class PhoneProcess {
    private final Process process;
    private final java.util.concurrent.BlockingQueue<String> replies = new java.util.concurrent.LinkedBlockingQueue<String>();
    private final PrintWriter in;
    private final String name;

    private PhoneProcess(String name, File home) throws Exception {
        this.name = name;
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        String[] keep = {"jdk.net.hosts.file", "http.proxyHost", "http.proxyPort", "bluecove.stack"};
        for (String k : keep)
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        cmd.add("-Duser.home=" + home.getAbsolutePath());
        cmd.add("-Dphone.rms=file");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(PhoneProcess.class.getName());
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        Thread pump = new Thread() {
            public void run() {
                try {
                    for (String l; (l = out.readLine()) != null; )
                        if (l.startsWith("@@")) replies.add(l);
                        else System.out.println(PhoneProcess.this.name + "| " + l);
                } catch (Exception e) { }
                replies.add("@@!ended");
            }
        };
        pump.setDaemon(true);
        pump.start();
        in = new PrintWriter(new java.io.OutputStreamWriter(process.getOutputStream(), "UTF-8"), true);
        reply();
    }

    /** Starts phone NAME in a child JVM, RMS kept under HOME; returns once the MIDlet runs. */
    static PhoneProcess start(String name, File home) throws Exception {
        return new PhoneProcess(name, home);
    }

    /** Runs the static method of CLS with these String arguments in the phone's JVM. */
    String call(Class<?> cls, String method, String... args) throws Exception {
        StringBuilder b = new StringBuilder(cls.getName()).append('\t').append(method);
        for (String a : args) b.append('\t').append(a.replace("\n", "\\n"));
        in.println(b);
        return reply();
    }

    private String reply() throws Exception {
        String l = replies.poll(180, java.util.concurrent.TimeUnit.SECONDS);
        if (l == null) {
            stop();
            throw new AssertionError(name + " does not answer");
        }
        if (l.startsWith("@@!")) throw new AssertionError(name + ": " + l.substring(3).replace("\\n", "\n"));
        return l.substring(3).replace("\\n", "\n");
    }

    /** Ends the phone's JVM (as a phone switched off). */
    void stop() throws Exception {
        process.destroy();
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }

    public static void main(String[] a) throws Exception {
        PrintStream o = System.out;
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        Phone.start();
        o.println("@@=started");
        for (String l; (l = r.readLine()) != null; ) {
            String[] p = l.split("\t", -1);
            try {
                Class<?>[] types = new Class<?>[p.length - 2];
                Object[] args = new Object[p.length - 2];
                for (int i = 0; i < args.length; i++) {
                    types[i] = String.class;
                    args[i] = p[i + 2].replace("\\n", "\n");
                }
                Method m = Class.forName(p[0]).getDeclaredMethod(p[1], types);
                m.setAccessible(true);
                o.println("@@=" + String.valueOf(m.invoke(null, args)).replace("\n", "\\n"));
            } catch (Throwable t) {
                if (t instanceof java.lang.reflect.InvocationTargetException) t = t.getCause();
                java.io.StringWriter s = new java.io.StringWriter();
                t.printStackTrace(new PrintWriter(s));
                o.println("@@!" + s.toString().replace("\n", "\\n"));
            }
        }
        System.exit(0);
    }
}

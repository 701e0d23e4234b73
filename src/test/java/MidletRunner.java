/*
 * MidletRunner: a JUnit 4 runner that runs a test class inside MicroEmulator's headless host.
 * Use it as @RunWith(MidletRunner.class). For each test class it starts the real MIDlet
 * (CMIDlet from target/classes) with a fresh in-memory RMS, pauses it (CMIDlet.pauseApp
 * stops the game loop, so tests can call tick and paint themselves), and loads the test
 * class through the MIDlet's own class loader, so the test sees the game's classes and
 * static state. JUnit, Hamcrest and MicroEmulator classes come from the parent class loader
 * (see loadFromParent). Test classes are instrumented like MIDlet classes by
 * MicroEmulator's ASM 3 and must not use lambdas or method references.
 * restart() ends the game and starts a new one in a new class loader with the same RMS.
 */
import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.util.MemoryRecordStoreManager;

public class MidletRunner extends BlockJUnit4ClassRunner {

    public MidletRunner(Class<?> testClass) throws Exception {
        super(start(false).loadClass(testClass.getName()));
    }

    /**
     * Restarts the game as a phone would: destroyApp on the running MIDlet, then a new
     * CMIDlet in a new class loader (fresh static state), started and paused. The record
     * stores are kept. Returns the new MIDlet's class loader: the calling test still sees
     * the old classes, so it reaches the new game by reflection, for example
     * Class.forName("GameUi", true, loader).getField("starScores").get(null).
     */
    public static ClassLoader restart() {
        return start(true);
    }

    /** The running MIDlet (the CMIDlet instance while the game runs). */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static synchronized ClassLoader start(boolean keepRecords) {
        Common host = (Common) MIDletBridge.getMicroEmulator();
        if (host == null) {
            System.setProperty("java.awt.headless", "true");
            String classes = new File("target/classes").getAbsolutePath();
            String tests = new File("target/test-classes").getAbsolutePath();
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclasspath", classes + File.pathSeparator + tests, "CMIDlet"});
        } else {
            if (!keepRecords) {
                ((MemoryRecordStoreManager) host.getRecordStoreManager()).deleteStores();
            }
            host.initMIDlet(true);
        }
        MIDlet m = midlet();
        if (m == null || !m.getClass().getName().equals("CMIDlet")) {
            throw new IllegalStateException("CMIDlet did not start (see the emulator's log)");
        }
        MIDletBridge.getMIDletAccess(m).pauseApp();
        // Display.setCurrent only queues the canvas for the host's event thread
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        MIDletClassLoader loader = (MIDletClassLoader) m.getClass().getClassLoader();
        loader.disableClassPreporcessing(MidletRunner.class); // one runner, in the parent loader
        Class[] jars = {Test.class, Matcher.class, MIDletBridge.class, Common.class};
        for (int i = 0; i < jars.length; i++) {
            loadFromParent(loader, jars[i]);
        }
        return loader;
    }

    /**
     * The MIDlet class loader defines its own copy of every class it can find, even in the
     * parent's jars, except java.*, javax.* and the names given to disableClassPreporcessing.
     * This gives it every class name in the jar of c, so they come from the parent loader.
     */
    private static void loadFromParent(MIDletClassLoader loader, Class c) {
        try {
            JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
            for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                String name = ((JarEntry) e.nextElement()).getName();
                if (name.endsWith(".class")) {
                    loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
            jar.close();
        } catch (Exception e) {
            throw new IllegalStateException("cannot list " + c, e);
        }
    }
}

/*
 * Test helpers: a recursive walk that finds the components of a window, including items inside
 * menus, by type and by text; a polling wait; and the start of TranslateStandIn as a child
 * process, with the user preferences set so Translator reaches it as an HTTP proxy.
 */
package translator;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

/** What the tests share: the components of a window as a user finds them, and the stand-in. */
final class Fixtures {

    /**
     * Cached for the whole JVM, so every test class that calls proxyToStandIn shares one process.
     */
    private static String standInPort;

    /**
     * Depth-first and in the order components were added, with c itself first; tests therefore
     * rely on indexes such as get(0) for the first text field or combo box.
     */
    static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        // A JMenu keeps its items in its popup menu rather than as children, so getMenuComponents
        // is needed to reach them.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children)
            found.addAll(all(child, type));
        return found;
    }

    static <T extends AbstractButton> T button(Component c, Class<T> type, String text) {
        // Takes the first button of that type whose text is equal; if none matches, orElseThrow
        // raises NoSuchElementException.
        return all(c, type).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 100 ms, about 20 seconds, and returns quietly on timeout, so
        // each caller asserts the condition again afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }

    /** Starts stubs/TranslateStandIn.java once on a free port and points Options' proxy at it. */
    static synchronized void proxyToStandIn() throws Exception {
        if (standInPort == null) {
            // Runs the source file with the java launcher of the JDK that runs the tests; the path
            // is relative to the working directory, and port 0 lets the OS pick a free port.
            Process process = new ProcessBuilder(
                    Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/TranslateStandIn.java", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The first line printed ends with ":port", so the text after the last colon is the
            // port number.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            standInPort = line.substring(line.lastIndexOf(':') + 1);
        }
        Preferences prefs = Preferences.userNodeForPackage(Translator.class);
        // In this node "1" means a box is checked and "2" unchecked, so the proxy is on and SOCKS
        // is off, which means a plain HTTP proxy; these values stay in the user's preference store
        // after the run.
        prefs.put("useProxy", "1");
        prefs.put("socksProxy", "2");
        prefs.put("proxyHost", "127.0.0.1");
        prefs.put("proxyPort", standInPort);
    }
}

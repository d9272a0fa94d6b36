/*
 * Drives the real ToneStudio window from the JUnit thread. Every read and action is moved onto the
 * Swing event thread through edt, waits poll a condition there, and private state is read by
 * reflection. Each test gets a new preferences node named with nanoTime, so saved settings do not
 * carry over between tests. Afterwards the dialogs and the window are disposed, the harness waits
 * until playback reports inactive, and the node is removed. Subclasses call open first: studio
 * stays null until then, and field, click and key dereference it.
 */
package studio.fenbefen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Builds the real window on a fresh preferences node and drives it from the test thread. */
abstract class StudioHarness {
    Preferences preferences;
    ToneStudio studio;

    @BeforeEach
    void freshPreferences() {
        preferences = Preferences.userRoot().node("studio/fenbefen/test-" + System.nanoTime());
    }

    @AfterEach
    void closeStudio() throws Exception {
        if (studio != null) {
            // Any open dialogs are disposed along with the frame. The harness then waits for the
            // active flag to drop, so the next test starts with no playback running.
            act(() -> {
                for (Window window : Window.getWindows()) if (window instanceof JDialog) window.dispose();
                studio.dispose();
            });
            await("playback ended", () -> !this.<Boolean>field("active"));
        }
        preferences.removeNode();
    }

    void open() {
        act(() -> {
            studio = new ToneStudio(preferences);
            studio.setVisible(true);
        });
        await("window showing", () -> studio.isShowing());
    }

    WindowsAudio audio() { return field("audio"); }

    <T> T field(String name) { return edt(() -> read(studio, name)); }

    @SuppressWarnings("unchecked")
    static <T> T read(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by the owner's runtime class, not inherited
        // ones. setAccessible opens private fields. The cast is unchecked, so a wrong type shows
        // up as a ClassCastException at the caller.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static <T> T edt(Callable<T> action) {
        // When already on the event thread the action runs directly, because invokeAndWait throws
        // if it is called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            try { return action.call(); } catch (Exception error) { throw new AssertionError(error); }
        }
        var result = new AtomicReference<T>();
        var failure = new AtomicReference<Throwable>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try { result.set(action.call()); } catch (Throwable error) { failure.set(error); }
            });
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        // Errors are rethrown as they are, including an AssertionError from a failing check inside
        // the action, so the original message survives. Other exceptions are wrapped in
        // AssertionError.
        if (failure.get() instanceof Error error) throw error;
        if (failure.get() != null) throw new AssertionError(failure.get());
        return result.get();
    }

    static void act(Runnable action) {
        edt(() -> { action.run(); return null; });
    }

    static void await(String what, BooleanSupplier condition) {
        // The condition is checked on the event thread every 20 ms for up to ten seconds. A
        // timeout fails with the name of what was awaited.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!edt(condition::getAsBoolean)) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    void click(String name) {
        act(() -> this.<AbstractButton>field(name).doClick());
    }

    /** Presses a key bound on the frame's root pane, the way the window receives it. */
    void key(int code) {
        act(() -> {
            // Calls the action bound on the root pane to the bare key, with no modifiers, passing
            // a null event. A bound action that reads its event would throw here.
            var action = studio.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(code, 0));
            assertNotNull(action, "no binding for " + KeyEvent.getKeyText(code));
            action.actionPerformed(null);
        });
    }

    /** Runs an action that opens a modal dialog later on the event thread and returns the dialog. */
    JDialog modal(Runnable opener) {
        // Uses invokeLater, not edt, because showing a modal dialog blocks the calling event until
        // the dialog closes, so a synchronous call would not return.
        SwingUtilities.invokeLater(opener);
        await("a dialog", () -> showingDialog() != null);
        return edt(StudioHarness::showingDialog);
    }

    static JDialog showingDialog() {
        // Returns the first showing JDialog in Window.getWindows order, or null. When several are
        // showing, which one is found depends on that order.
        for (Window window : Window.getWindows()) if (window instanceof JDialog dialog && dialog.isShowing()) return dialog;
        return null;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // Searches depth-first in component order and returns the first match. A matching
        // container is returned without its children being searched.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container container) {
                T found = find(container, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        // Matches on the exact button text and fails the test when no such button exists.
        var found = find(root, AbstractButton.class, button -> text.equals(button.getText()));
        assertNotNull(found, "no button " + text);
        return found;
    }
}

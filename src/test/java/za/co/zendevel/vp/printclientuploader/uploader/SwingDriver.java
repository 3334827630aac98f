package za.co.zendevel.vp.printclientuploader.uploader;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

/**
 * Test helper: finds components in the showing windows and presses buttons as a user would.
 */
public class SwingDriver {

    private SwingDriver() {
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The showing dialog whose title is given, once it appears.
     */
    public static JDialog dialog(String title) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Presses the button of that text later on the event thread, so that a modal dialog it opens
     * does not block the test.
     */
    public static void press(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        EventQueue.invokeLater(button::doClick);
    }

    /**
     * Presses the dialog's button and waits until the dialog has closed.
     */
    public static void dismiss(JDialog dialog, String text) throws InterruptedException {
        press(dialog, text);
        waitFor(dialog.getTitle() + " closed", () -> !dialog.isShowing());
    }

    /**
     * Types the values into the window's text and password fields, in their order on screen.
     */
    public static void fill(Container root, String... values) throws Exception {
        onEventThread(() -> {
            int i = 0;
            for (String value : values) {
                final int index = i++;
                int[] seen = {0};
                find(root, JTextField.class, f -> seen[0]++ == index).setText(value);
            }
        });
    }

    public static void onEventThread(Runnable task) throws Exception {
        EventQueue.invokeAndWait(task);
    }
}

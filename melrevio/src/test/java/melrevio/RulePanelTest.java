/*
 * Each test runs on the event dispatch thread through onEdt and compares Scheme code only after
 * reading it through read, so spacing and line breaks do not count. Rules are loaded into
 * RulePanel, whose inner components are reached by their Swing names through find and driven by
 * popup-menu clicks and built mouse events. The tests check that a rule is written back with only
 * the facts it adds, that the popup switches the rule's kind and permutes it, that an edited
 * before graph reaches the after graph on release, and that LispuApp saves in the window's order
 * and refuses a such-that that does not read.
 */
package melrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jscheme.JScheme;

import org.jdesktop.application.Application;
import org.junit.Test;

public class RulePanelTest {

    /**
     * One interpreter, with set-minus defined, shared by every panel in every test.
     */
    private static final Scheme scheme = new Scheme();

    /** The expression as Scheme prints it once read, so that layout does not count. */
    private static String read(String code) {
        // Only line feeds are flattened, and the result is the printed form of the list read, so
        // "(a  b)" and "(a\n b)" come out the same.
        return new JScheme().eval("'" + code.replace('\n', ' ')).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName())) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private interface Body {
        void run() throws Exception;
    }

    /** Runs the body on the event dispatch thread, as Swing code runs in the program. */
    private static void onEdt(Body body) throws Throwable {
        // A one-element array, since the lambda cannot assign a local; the failure is thrown again
        // on the test thread so that JUnit sees assertions that fail inside invokeAndWait.
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static RulePanel loaded(String rule) {
        RulePanel panel = new RulePanel(scheme);
        panel.load(rule);
        return panel;
    }

    private static void mouse(Component c, int id, int y) {
        // At x 5 with a click count of 1 and no modifiers, so a release never counts as a double
        // click.
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, 5, y, 1, false));
    }

    @Test
    public void rulesAreWrittenBackWithOnlyTheAddedFacts() throws Throwable {
        onEdt(() -> {
            String deterministic = "(primitiverule (condition ((P x) (R x y))) (suchthat (> \"a b\" 1))"
                    + " (merge x y) (let ((z (+ 1 2)))) (add ((Q y))))";
            // The rule is loaded with (R x y) in its add list too, a fact its condition already
            // holds; the rule written back must keep only (Q y) there, with the such-that, merge
            // and let unchanged.
            RulePanel panel = loaded(deterministic.replace("((Q y))", "((R x y) (Q y))"));
            assertEquals(read(deterministic), read(panel.getSchemeCode()));

            String plain = "(primitiverule (condition ((P x))) (add ((Q x))))";
            panel.load(plain);
            assertEquals(read(plain), read(panel.getSchemeCode()));

            // All five let bindings must come back.
            String fiveLets = "(primitiverule (condition ((P x))) (let ((a 1) (b 2) (c 3) (d 4) (e 5))) (add ((Q x))))";
            assertEquals(read(fiveLets), read(loaded(fiveLets).getSchemeCode()));

            String nondeterministic = "(primitiverule (condition ((P x))) (add-nondeterminist ((Q x)) ((R x x))))";
            assertEquals(read(nondeterministic), read(loaded(nondeterministic).getSchemeCode()));

            String halt = "(primitiverule (condition ((P x))) (add ((halt))))";
            assertEquals(read(halt), read(loaded(halt).getSchemeCode()));
        });
    }

    @Test
    public void popupMenuSwitchesTheKindAndPermutes() throws Throwable {
        onEdt(() -> {
            RulePanel panel = loaded("(primitiverule (condition ((P x))) (add-nondeterminist ((Q x)) ((R x x))))");
            JComponent label = find(panel, "jLabel1");
            Container popup = label.getComponentPopupMenu();

            ((AbstractButton) find(popup, "mnuTransformNonDeterministPermute")).doClick();
            assertEquals(read("(primitiverule (condition ((P x))) (add-nondeterminist ((R x x)) ((Q x))))"), read(panel.getSchemeCode()));

            ((AbstractButton) find(popup, "mnuTransformHalt")).doClick();
            // Switching to halt replaces the adds with ((halt)).
            assertEquals(read("(primitiverule (condition ((P x))) (add ((halt))))"), read(panel.getSchemeCode()));

            ((AbstractButton) find(popup, "mnuTransformDeterminist")).doClick();
            // Switching back to deterministic starts from an empty add list; halt is not carried
            // over.
            assertEquals(read("(primitiverule (condition ((P x))) (add ()))"), read(panel.getSchemeCode()));
        });
    }

    @Test
    public void editedBeforeGraphIsCopiedToTheAfterGraphOnRelease() throws Throwable {
        onEdt(() -> {
            RulePanel panel = loaded("(primitiverule (condition ((P x))) (add ((Q x))))");
            GraphPanelEditable before = find(panel, "graphPanelBefore");
            before.load("(graph ((P x) (S x y)))");
            // At (5, 5) the release hits no vertex (slot 0 is centred at (22, 36)) and opens no
            // dialog, so only the panel's copying of the before graph is tested.
            mouse(before, MouseEvent.MOUSE_RELEASED, 5);

            GraphPanelEditable after = find(panel, "graphPanelAfter");
            // The after graph holds the before graph's facts with the rule's added (Q x).
            assertEquals(read("((P x) (Q x) (S x y))"), read(after.getSchemeCode()));
            // The new fact (S x y) also becomes part of the rule's condition.
            assertEquals(read("(primitiverule (condition ((P x) (S x y))) (add ((Q x))))"), read(panel.getSchemeCode()));
        });
    }

    @Test
    public void rulesFileIsSavedInTheWindowsOrder() throws Throwable {
        onEdt(() -> {
            File file = File.createTempFile("rules", ".scm");
            file.deleteOnExit();
            String first = "(primitiverule (condition ((P x))) (add ((Q x))))";
            String second = "(primitiverule (condition ((P x))) (add ((halt))))";
            String third = "(primitiverule (condition ((R x))) (add ((halt))))";
            // The ; comment is not an expression, so it is not written back, as the expected saved
            // text shows.
            Files.write(file.toPath(), ("; rules\n(define limit 3)\n" + first + "\n(note \"kept\")\n" + second + "\n" + third).getBytes(StandardCharsets.UTF_8));

            // Got without launching, so open and save are called directly, with no frame.
            LispuApp app = Application.getInstance(LispuApp.class);
            app.open(file);
            new JScrollPane(app.rules);
            // A size and a layout give each rule panel its y, which the drag distance below needs.
            app.rules.setSize(800, 1000);
            app.rules.doLayout();

            // The second rule's handle dragged above the first rule.
            RulePanel moved = (RulePanel) app.rules.getComponent(1);
            Component handle = find(moved, "jLabel7");
            mouse(handle, MouseEvent.MOUSE_PRESSED, 5);
            // The drag ends moved.getY() - 1 pixels above the press, past the top of the second
            // panel and into the first.
            mouse(handle, MouseEvent.MOUSE_DRAGGED, 5 - moved.getY() + 1);
            mouse(handle, MouseEvent.MOUSE_RELEASED, 5 - moved.getY() + 1);
            assertSame(moved, app.rules.getComponent(0));

            // The third rule deleted from its popup.
            RulePanel deleted = (RulePanel) app.rules.getComponent(2);
            ((AbstractButton) deleted.getComponentPopupMenu().getComponent(0)).doClick();

            // Null means the file was written.
            assertNull(app.save());
            String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The kept expressions come first, then the rules in the window's order; the third
            // rule, which was deleted, is gone.
            assertEquals(read("((define limit 3) (note \"kept\") " + second + " " + first + ")"), read("(" + saved + ")"));

            SchemeEdit suchThat = find((Container) app.rules.getComponent(1), "schemeSuchThat");
            // Unbalanced, so the panel now at index 1, the first rule, fails its check, and the
            // message numbers it 2.
            suchThat.setText("(< 1 limit");
            String problem = app.save();
            assertNotNull(problem);
            assertTrue(problem.contains("rule 2"));
            // Nothing was written: the file is still as the last save left it.
            assertEquals(saved, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        });
    }

    @Test
    public void ruleExpressionsAreRecognised() throws Throwable {
        onEdt(() -> {
            assertTrue(RulePanel.isSchemeExpressionRule(new JScheme().eval("'(primitiverule (condition ()) (add ((halt))))")));
            assertFalse(RulePanel.isSchemeExpressionRule(new JScheme().eval("'(define limit 3)")));
            // Null is not a rule.
            assertFalse(RulePanel.isSchemeExpressionRule(null));
        });
    }
}

package melrevio;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import jscheme.JScheme;
import jscheme.SchemePair;

import org.jdesktop.application.SingleFrameApplication;

/**
 * The rule editor: a window that shows the rules of a rules file, one RulePanel each, and saves
 * them back. The file's other expressions are kept and written back before the rules.
 */
public class LispuApp extends SingleFrameApplication {

    /**
     * One Scheme shared by every RulePanel, which evaluates set-minus through it when saving.
     */
    private final Scheme scheme = new Scheme();
    /** The rules, top to bottom in the window's order. */
    final JPanel rules = new JPanel();
    /**
     * Non-rule expressions, in printed form and file order.
     */
    private final List<String> kept = new ArrayList<>();
    private File file;

    public LispuApp() {
        rules.setLayout(new BoxLayout(rules, BoxLayout.PAGE_AXIS));
    }

    @Override
    protected void initialize(String[] args) {
        // The rules file path is the first argument, so launching with no argument throws.
        file = new File(args[0]);
    }

    @Override
    protected void startup() {
        try {
            open(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JMenuItem save = new JMenuItem("Save");
        save.addActionListener(evt -> {
            String problem;
            try {
                problem = save();
            } catch (IOException e) {
                problem = e.toString();
            }
            if (problem != null) {
                JOptionPane.showMessageDialog(getMainFrame(), problem, "Save", JOptionPane.WARNING_MESSAGE);
            }
        });
        JMenu menu = new JMenu("File");
        menu.add(save);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        getMainFrame().setJMenuBar(menuBar);
        JScrollPane scrollPane = new JScrollPane(rules);
        scrollPane.setPreferredSize(new Dimension(900, 600));
        show(scrollPane);
    }

    /** Reads the rules file: a RulePanel for each rule, in file order; the other expressions are kept. */
    void open(File file) throws IOException {
        this.file = file;
        kept.clear();
        rules.removeAll();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Wrapping the text in a quoted list reads every top-level expression at once. The newline
        // before ")" keeps a comment on the last line from swallowing it.
        SchemePair expressions = (SchemePair) new JScheme().eval("'(" + text + "\n)");
        for (SchemePair rest = expressions; !rest.isEmpty(); rest = rest.getRest()) {
            Object expression = rest.first();
            if (RulePanel.isSchemeExpressionRule(expression)) {
                addRule(expression);
            } else {
                // Only the printed form is kept, so the layout and comments of these expressions
                // are not written back.
                kept.add(expression.toString());
            }
        }
        rules.revalidate();
        rules.repaint();
    }

    private void addRule(Object expression) {
        // Each rule gets its own popup holding Delete rule, which RulePanel's drag handle also
        // shows.
        RulePanel rule = new RulePanel(scheme);
        rule.load(expression);
        JMenuItem delete = new JMenuItem("Delete rule");
        delete.addActionListener(evt -> {
            // Deleting only changes the window. The file changes at the next save.
            rules.remove(rule);
            rules.revalidate();
            rules.repaint();
        });
        JPopupMenu popup = new JPopupMenu();
        popup.add(delete);
        rule.setComponentPopupMenu(popup);
        rules.add(rule);
    }

    /**
     * Writes the kept expressions, then each rule in the window's order, back to the file. When a
     * rule's such-that is not valid Scheme, nothing is written and that is what it returns; null
     * otherwise.
     */
    String save() throws IOException {
        StringBuilder out = new StringBuilder();
        for (String expression : kept) {
            // Kept expressions are always written first, so on save they move ahead of any rule
            // that came before them.
            out.append(expression).append("\n\n");
        }
        Component[] panels = rules.getComponents();
        for (int i = 0; i < panels.length; i++) {
            RulePanel rule = (RulePanel) panels[i];
            // Every rule is checked while the text is built, and the file is written only after.
            // An invalid rule therefore leaves the file untouched.
            if (!rule.isOK()) {
                return "The such-that of rule " + (i + 1) + " is not valid Scheme; nothing was saved.";
            }
            out.append(rule.getSchemeCode()).append("\n\n");
        }
        Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        return null;
    }

    public static void main(String[] args) {
        launch(LispuApp.class, args);
    }
}

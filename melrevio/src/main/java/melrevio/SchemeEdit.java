package melrevio;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jscheme.JScheme;

/**
 * Editor of a piece of Scheme code, such as a rule's "such that" condition.
 */
public class SchemeEdit extends JPanel {

    private final JTextArea text = new JTextArea();

    public SchemeEdit() {
        super(new BorderLayout());
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public String getText() {
        return text.getText();
    }

    public void setText(String s) {
        text.setText(s);
    }

    /**
     * True when the text is empty or reads as Scheme.
     */
    public boolean isOK() {
        if (getText().isEmpty()) {
            return true;
        }
        try {
            // The quote makes the interpreter only read the text, not evaluate it, so undefined
            // names still pass and only malformed text fails.
            new JScheme().eval("'" + scheme_convertir_entextebrut(getText()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The text as raw Scheme on one line: line breaks and tabs become spaces.
     */
    public static String scheme_convertir_entextebrut(String s) {
        // Each character becomes one space, so the length is unchanged: "(a\r\nb)" gives "(a  b)".
        return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }
}

/*
 * Holds one graph as an ordered map of Scheme facts keyed by their printed form, plus extra arcs
 * and a map from vertex names to points, and draws and edits it. Facts come in through
 * graphe_remplir, load or the double-click dialog, and recalc then gives any vertex still without
 * a point a free grid slot, revalidates and repaints. Painting and getPreferedSize both work out
 * vertices and text lines afresh from the facts on each call, so points left for vertices that no
 * fact names any more are kept but not drawn.
 */
package melrevio;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jscheme.JScheme;
import jscheme.SchemePair;

/**
 * Panel that holds, draws and edits one graph: a set of facts, each a Scheme list whose first
 * element names it. The symbols in argument places are the vertices; a fact with two vertices is
 * drawn as an arc, one with one vertex as a label at it, any other as text on the graph.
 */
public class GraphPanelEditable extends JPanel {

    /**
     * Radius in pixels of a vertex circle; grid slots are 5 radii apart, and a slot is free only
     * when no placed point lies within 3 radii.
     */
    private static final int RADIUS = 14;
    private static final int MARGIN = 8;
    private static final int LINE = 14;

    /** The facts by their printed form, each once, in the order they came. */
    private final Map<String, Object> facts = new LinkedHashMap<>();
    /** Arcs drawn beside the facts, such as a rule's merge: {label, from, to}. */
    private final List<String[]> extraArcs = new ArrayList<>();
    /**
     * Kept across load and edit and cleared only by graphe_initialiser, so a vertex keeps its
     * place when the facts around it change.
     */
    private final Map<String, Point> positions = new HashMap<>();
    private boolean editable = true;
    private boolean preferredSizeFixed = false;
    /**
     * Name of the vertex under the press, or null when the panel is not editable or the press hit
     * no circle.
     */
    private String dragged = null;

    public GraphPanelEditable() {
        // Added here, so it runs before the release listeners that its users add later.
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                dragged = editable ? vertexAt(evt.getPoint()) : null;
            }

            public void mouseDragged(MouseEvent evt) {
                if (dragged != null) {
                    // Clamped to at least one radius, so a dragged circle stays inside the top and
                    // left edges; nothing limits it on the right or bottom.
                    positions.put(dragged, new Point(Math.max(RADIUS, evt.getX()), Math.max(RADIUS, evt.getY())));
                    repaint();
                }
            }

            public void mouseReleased(MouseEvent evt) {
                dragged = null;
                // Only a release that Swing counts as the second click opens the dialog, so a
                // triple click does not open it again.
                if (editable && evt.getClickCount() == 2) {
                    edit();
                }
                // Runs after every release, including one after an edit, so vertices that new
                // facts bring in get a place at once.
                recalc();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** With true, the Swing preferred size is the size that shows the whole graph. */
    public void setPreferredSizeFixed(boolean preferredSizeFixed) {
        this.preferredSizeFixed = preferredSizeFixed;
    }

    public void graphe_initialiser() {
        facts.clear();
        extraArcs.clear();
        positions.clear();
    }

    /** Adds the facts of the list to those held, each once. */
    public void graphe_remplir(SchemePair graph) {
        for (SchemePair rest = graph; !rest.isEmpty(); rest = rest.getRest()) {
            // Keyed by printed form, so a fact written the same way as one already held is
            // dropped, and the first copy keeps its place in the order.
            facts.putIfAbsent(rest.first().toString(), rest.first());
        }
    }

    public void graphe_remplir(String graph) {
        graphe_remplir(read(graph));
    }

    /** Takes "(graph G)" and then holds exactly the facts of G. */
    public void load(String graph) {
        // Only the facts are cleared; extra arcs and positions stay, so vertices that are loaded
        // again keep their points.
        facts.clear();
        // second() takes G out of "(graph G)": "(graph ((P x) (S x y)))" leaves the facts (P x)
        // and (S x y).
        graphe_remplir((SchemePair) read(graph).second());
        recalc();
    }

    private static SchemePair read(String code) {
        // The quote makes eval return the list as data, not run it; a text that reads as something
        // other than a list fails the cast with a ClassCastException.
        return (SchemePair) new JScheme().eval("'" + SchemeEdit.scheme_convertir_entextebrut(code));
    }

    public String getSchemeCode() {
        // Facts joined in insertion order: (P x) and (Q x) give "((P x) (Q x))", and no facts give
        // "()".
        return "(" + String.join(" ", facts.keySet()) + ")";
    }

    public String getSchemeCodeForConditions() {
        return getSchemeCode();
    }

    public void arcextra_ajouter(String label, String from, String to) {
        extraArcs.add(new String[]{label, from, to});
    }

    private static List<String> vertices(Object fact) {
        List<String> vertices = new ArrayList<>();
        if (fact instanceof SchemePair) {
            SchemePair f = (SchemePair) fact;
            // Index 0 is the fact's name, so only the argument places are looked at.
            for (int i = 1; i < f.length(); i++) {
                Object a = f.nth(i);
                // Nested lists, numbers, strings and booleans are not vertices; repeats stay, so
                // (R x x) has two vertices and is drawn as a loop, and (R x y 3) gives [x, y].
                if (!(a instanceof SchemePair || a instanceof Number || a instanceof CharSequence || a instanceof Boolean)) {
                    vertices.add(a.toString());
                }
            }
        }
        return vertices;
    }

    private Set<String> vertices() {
        Set<String> vertices = new LinkedHashSet<>();
        for (Object fact : facts.values()) {
            vertices.addAll(vertices(fact));
        }
        return vertices;
    }

    /**
     * A fact that is not a list, or is empty, is named by its whole printed form.
     */
    private static String name(Object fact) {
        if (fact instanceof SchemePair && !((SchemePair) fact).isEmpty()) {
            return ((SchemePair) fact).first().toString();
        }
        return fact.toString();
    }

    /** The facts drawn as text: those with no vertex or more than two. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Object fact : facts.values()) {
            int n = vertices(fact).size();
            // (halt) has no vertex and (T x y z) three, so both become text lines.
            if (n != 1 && n != 2) {
                texts.add(fact.toString());
            }
        }
        return texts;
    }

    /** Gives each vertex without a position a free one, keeping the positions it has. */
    public void graphLayoutCompute() {
        for (String v : vertices()) {
            if (!positions.containsKey(v)) {
                positions.put(v, freePlace());
            }
        }
    }

    private Point freePlace() {
        for (int i = 0;; i++) {
            // Slot i sits in column i % 5 and row i / 5, 70 pixels apart: slot 0 is at (22, 36),
            // slot 1 at (92, 36) and slot 5 at (22, 106).
            Point p = new Point(MARGIN + RADIUS + (i % 5) * 5 * RADIUS, MARGIN + LINE + RADIUS + (i / 5) * 5 * RADIUS);
            // The loop ends because only finitely many points are placed while the rows never end.
            if (positions.values().stream().noneMatch(q -> q.distance(p) < 3 * RADIUS)) {
                return p;
            }
        }
    }

    /** Takes the other panel's positions for vertices of the same name. */
    public void vertex_positions_inherit(GraphPanelEditable other) {
        // Only vertices this panel has already placed are touched, so it changes nothing for
        // vertices that layout has not yet placed.
        positions.replaceAll((v, p) -> other.positions.getOrDefault(v, p));
    }

    public void recalc() {
        graphLayoutCompute();
        revalidate();
        repaint();
    }

    /** The size that shows the whole graph. */
    public Dimension getPreferedSize() {
        // Smallest size 56 by 28; a single vertex at (92, 36) widens it to 114 by 58, and each
        // text line then adds 14 in height.
        int w = 4 * RADIUS;
        int h = 2 * RADIUS;
        for (String v : vertices()) {
            Point p = positions.get(v);
            if (p != null) {
                w = Math.max(w, p.x + RADIUS + MARGIN);
                h = Math.max(h, p.y + RADIUS + MARGIN);
            }
        }
        FontMetrics fm = getFontMetrics(getFont());
        for (String t : texts()) {
            w = Math.max(w, 2 * MARGIN + fm.stringWidth(t));
            h += LINE;
        }
        return new Dimension(w, h);
    }

    @Override
    public Dimension getPreferredSize() {
        // When not fixed, Swing's own preferred size is used.
        return preferredSizeFixed ? getPreferedSize() : super.getPreferredSize();
    }

    private String vertexAt(Point p) {
        for (String v : vertices()) {
            Point q = positions.get(v);
            // When circles overlap, the vertex that comes first in fact order is picked.
            if (q != null && q.distance(p) <= RADIUS) {
                return v;
            }
        }
        return null;
    }

    /** Opens the graph's code in a dialog; a readable list replaces the facts. */
    private void edit() {
        // Prefilled with the current code; null means the dialog was cancelled, and the facts stay
        // as they are.
        String code = JOptionPane.showInputDialog(this, "Facts of the graph, as a Scheme list:", getSchemeCode());
        if (code == null) {
            return;
        }
        try {
            // The text is read before the facts are cleared, so a text that does not read leaves
            // the graph as it was.
            SchemePair graph = read(code);
            facts.clear();
            graphe_remplir(graph);
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Not a Scheme list: " + code, "Graph", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Map<String, List<String>> labels = new HashMap<>();
        for (Object fact : facts.values()) {
            List<String> v = vertices(fact);
            if (v.size() == 1) {
                labels.computeIfAbsent(v.get(0), k -> new ArrayList<>()).add(name(fact));
            } else if (v.size() == 2) {
                drawArc(g2, name(fact), v.get(0), v.get(1));
            }
        }
        // Extra arcs are drawn dashed, 4 pixels on and 4 off, and the plain stroke is set back
        // before the circles.
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
        for (String[] arc : extraArcs) {
            drawArc(g2, arc[0], arc[1], arc[2]);
        }
        g2.setStroke(new BasicStroke());
        FontMetrics fm = g2.getFontMetrics();
        int bottom = 0;
        for (String v : vertices()) {
            Point p = positions.get(v);
            if (p == null) {
                continue;
            }
            // Circles are painted after the arcs, so their fill covers any arc inside them, such
            // as the lower part of a self-loop.
            g2.setColor(getBackground().brighter());
            g2.fillOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
            g2.setColor(getForeground());
            g2.drawOval(p.x - RADIUS, p.y - RADIUS, 2 * RADIUS, 2 * RADIUS);
            // Centred on the point: half the text width to the left, and the baseline half an
            // ascent below the centre.
            g2.drawString(v, p.x - fm.stringWidth(v) / 2, p.y + fm.getAscent() / 2 - 1);
            if (labels.containsKey(v)) {
                String label = String.join(" ", labels.get(v));
                g2.drawString(label, p.x - RADIUS, p.y - RADIUS - 2);
            }
            // Tracks the lowest circle plus margin, so text lines go below the drawing; with no
            // vertices the first baseline is at 11.
            bottom = Math.max(bottom, p.y + RADIUS + MARGIN);
        }
        for (String t : texts()) {
            bottom += LINE;
            g2.drawString(t, MARGIN, bottom - 3);
        }
        g2.dispose();
    }

    private void drawArc(Graphics2D g2, String label, String from, String to) {
        Point a = positions.get(from);
        Point b = positions.get(to);
        // An arc naming a vertex that has no point, such as an extra arc to an unknown name, is
        // not drawn.
        if (a == null || b == null) {
            return;
        }
        g2.setColor(getForeground());
        // Points are compared, not names, so two vertices at the same point are also drawn as a
        // loop: a circle up and to the right of the centre.
        if (a.equals(b)) {
            g2.drawOval(a.x, a.y - 2 * RADIUS, 2 * RADIUS, 2 * RADIUS);
            g2.drawString(label, a.x + 2 * RADIUS, a.y - 2 * RADIUS);
            return;
        }
        double len = a.distance(b);
        // Unit direction from a to b; with a at (22, 36) and b at (92, 36), len is 70, dx 1 and dy
        // 0, and the line runs from (36, 36) to (78, 36), circle edge to circle edge.
        double dx = (b.x - a.x) / len;
        double dy = (b.y - a.y) / len;
        int x1 = (int) (a.x + dx * RADIUS);
        int y1 = (int) (a.y + dy * RADIUS);
        int x2 = (int) (b.x - dx * RADIUS);
        int y2 = (int) (b.y - dy * RADIUS);
        g2.drawLine(x1, y1, x2, y2);
        // The arrowhead is two 8-pixel strokes back from the end, the direction turned by -0.4 and
        // +0.4 radians.
        for (double side : new double[]{-0.4, 0.4}) {
            double cos = Math.cos(side);
            double sin = Math.sin(side);
            g2.drawLine(x2, y2, (int) (x2 - 8 * (dx * cos - dy * sin)), (int) (y2 - 8 * (dy * cos + dx * sin)));
        }
        // The label is centred over the line's midpoint, 3 pixels above it.
        g2.drawString(label, (x1 + x2 - g2.getFontMetrics().stringWidth(label)) / 2, (y1 + y2) / 2 - 3);
    }
}

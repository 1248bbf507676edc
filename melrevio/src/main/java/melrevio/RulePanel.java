/*
 * Edits one graph-rewriting rule held as a Scheme list of the form (primitiverule (condition ...)
 * ...), with a before graph, an optional suchthat expression, a let table and one of three result
 * views. load quotes the text so JScheme returns it as data, then loadrec walks the instruction
 * list, fills the four graph panels, the suchthat editor, the let table and the merge pair, and
 * picks the result card. getSchemeCode goes the other way: it reads the panels back and uses the
 * shared Scheme interpreter's set-minus so each add part holds only what the result graph has
 * beyond the before graph. The fail and nondeterministrule flags, set only by the three switchTo
 * methods, decide which card shows, how resize measures the panel and which rule form
 * getSchemeCode emits. A drag handle on the left lets the user reorder this panel among its
 * siblings in the parent container.
 */
package melrevio;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import jscheme.JScheme;
import jscheme.SchemePair;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class RulePanel extends JPanel {

    /**
     * Together with fail this encodes the rule kind: both false is deterministic, and the switchTo
     * methods never leave both true.
     */
    private boolean nondeterministrule = false;
    private boolean fail = false;

    /**
     * Only getAsetminusB reads this interpreter, so only a panel built with the one-argument
     * constructor can emit deterministic or nondeterministic rule code; the no-argument
     * constructor sets it to null.
     */
    private final Scheme scheme;
    /**
     * Set when a (merge a b) instruction is loaded and cleared by load, so a reload into the same
     * panel keeps no earlier merge pair. getSchemeCode() emits it only for non-nondeterministic
     * rules.
     */
    private boolean isMerge = false;
    /**
     * Vertex names of the merge pair, meaningful only while isMerge is true.
     */
    private String mergeSommet1 = null;
    private String mergeSommet2 = null;

    /**
     * Y offset, inside the grabbed component, where the drag began; dragLoop moves the panel by
     * the difference between the current and this offset.
     */
    private int dragY = 0;
    /**
     * Mirrors the last setEditable call; initialize reads it through isEditable to decide whether
     * the suchthat row shows.
     */
    private boolean editable = true;
    private GraphPanelEditable graphPanelAfter;
    private GraphPanelEditable graphPanelAfterND1;
    private GraphPanelEditable graphPanelAfterND2;
    private GraphPanelEditable graphPanelBefore;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel6;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JTable jTableLet;

    private JMenuItem mnuTransformDeterminist;
    private JMenuItem mnuTransformHalt;
    private JMenuItem mnuTransformNonDeterminist;
    private JMenuItem mnuTransformNonDeterministPermute;
    private JPanel panMain;
    private JPanel panPetiteBordure;
    private JPanel panPetiteBordure1;
    private JPanel panResult;
    private JPanel panResultDeath;
    private JPanel panResultND;
    private JPanel panResultNDActions;
    private JPanel panResultNormal;
    private JPanel panRulePoignee;
    private JPanel panSuchThat;
    private JPanel panelBefore;
    private JPopupMenu popupMenuRule;
    private SchemeEdit schemeSuchThat;

    /**
     * @return the editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Creates new form RulePanel
     */
    public RulePanel(Scheme scheme) {
        // Builds the component tree first, so the graph panels exist before setPreferredSizeFixed
        // is called on each of them.
        super();
        initComponents();

        graphPanelBefore.setPreferredSizeFixed(true);
        graphPanelAfterND1.setPreferredSizeFixed(true);
        graphPanelAfterND2.setPreferredSizeFixed(true);
        graphPanelAfter.setPreferredSizeFixed(true);

        this.scheme = scheme;

    }

    /**
     * Skips setPreferredSizeFixed on the graph panels and leaves scheme null.
     */
    public RulePanel() {
        super();
        initComponents();

        this.scheme = null;

    }

    /**
     * @param editable the editable to set
     */
    public void setEditable(boolean editable) {
        // Passes the flag to all four graph panels and hides the drag handle, so a read-only panel
        // cannot be reordered.
        graphPanelAfter.setEditable(editable);
        graphPanelBefore.setEditable(editable);
        graphPanelAfterND1.setEditable(editable);
        graphPanelAfterND2.setEditable(editable);
        panRulePoignee.setVisible(editable);
        this.editable = editable;
    }

    /**
     * Computes the preferred size of the RulePanel, and changes RulePanel
     * preffered size.
     */
    private void resize() {
        // Height is 32 plus the taller of the two sides; the width keeps the current minimum
        // width. Example: before graph 100 high and after graph 80 high gives 32 + 100 = 132.
        if (isDeterministicRule() == true) {
            Dimension d = new Dimension(
                    getMinimumSize().width,
                    32 + Math.max(graphPanelAfter.getPreferedSize().height, graphPanelBefore.getPreferedSize().height)
            );
            this.setMinimumSize(d);
            this.setPreferredSize(d);

        } else if (isNonDeterministicRule() == true) {
            Dimension d = new Dimension(
                    getMinimumSize().width,
                    32 + Math.max(graphPanelAfterND1.getPreferedSize().height + graphPanelAfterND2.getPreferedSize().height, graphPanelBefore.getPreferedSize().height)
            );
            this.setMinimumSize(d);
            this.setPreferredSize(d);
        }

    }

    /**
     * Copy the before graph on to the after graph, and the after graph vertex
     * positions to the before graph
     */
    private void beforeAfterSynchronize() {
        // Serializes the before graph and refills the visible result graph or graphs from it, so
        // after this call the result starts as a copy of the before graph and earlier result edits
        // are replaced.
        String s = graphPanelBefore.getSchemeCode();
        if (isNonDeterministicRule() == true) {
            graphPanelAfterND1.graphe_remplir(s);
            graphPanelAfterND2.graphe_remplir(s);
            graphPanelAfterND2.graphLayoutCompute();
            graphPanelAfterND2.repaint();
            graphPanelAfterND1.graphLayoutCompute();
            graphPanelAfterND1.repaint();
        } else if (isDeterministicRule() == true) {
            graphPanelAfter.graphe_remplir(s);
            graphPanelAfter.graphLayoutCompute();
            graphPanelAfter.repaint();
        }
        // Resize after refilling, since the result graphs' preferred heights may have changed with
        // their new layout.
        resize();
        // The before graph then takes its vertex positions from graphPanelAfter, whatever the rule
        // kind, and is repainted to show them.
        graphPanelBefore.vertex_positions_inherit(graphPanelAfter);
        graphPanelBefore.repaint();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Layout: the panel stacks panMain above a thin spacer; panMain is a row of the drag
        // handle, the before column (graph plus suchthat editor) and a column holding the result
        // card panel above the let table.
        popupMenuRule = new JPopupMenu();
        mnuTransformHalt = new JMenuItem();
        mnuTransformDeterminist = new JMenuItem();
        mnuTransformNonDeterminist = new JMenuItem();
        mnuTransformNonDeterministPermute = new JMenuItem();
        panMain = new JPanel();
        panRulePoignee = new JPanel();
        jLabel7 = new JLabel();
        panelBefore = new JPanel();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        graphPanelBefore = new GraphPanelEditable();
        panSuchThat = new JPanel();
        jLabel5 = new JLabel();
        schemeSuchThat = new SchemeEdit();
        jPanel6 = new JPanel();
        panResult = new JPanel();
        panResultDeath = new JPanel();
        jLabel4 = new JLabel();
        jLabel6 = new JLabel();
        jLabel2 = new JLabel();
        panResultND = new JPanel();
        jLabel1 = new JLabel();
        panResultNDActions = new JPanel();
        jPanel3 = new JPanel();
        graphPanelAfterND1 = new GraphPanelEditable();
        panPetiteBordure1 = new JPanel();
        jPanel4 = new JPanel();
        graphPanelAfterND2 = new GraphPanelEditable();
        panResultNormal = new JPanel();
        jLabel3 = new JLabel();
        jPanel1 = new JPanel();
        graphPanelAfter = new GraphPanelEditable();
        jScrollPane3 = new JScrollPane();
        jTableLet = new JTable();
        panPetiteBordure = new JPanel();

        popupMenuRule.setName("popupMenuRule"); // NOI18N

        // Texts, icons and border colours of the menu items, labels and panels all come from this
        // application resource map for RulePanel.
        ResourceMap resourceMap = Application.getInstance(LispuApp.class).getContext().getResourceMap(RulePanel.class);
        mnuTransformHalt.setText(resourceMap.getString("mnuTransformHalt.text")); // NOI18N
        mnuTransformHalt.setName("mnuTransformHalt"); // NOI18N
        // Each of the four popup items switches the rule kind or swaps the nondeterministic
        // alternatives; the menu is attached to the result-card icons below.
        mnuTransformHalt.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuTransformHaltActionPerformed(evt);
            }
        });
        popupMenuRule.add(mnuTransformHalt);

        mnuTransformDeterminist.setText(resourceMap.getString("mnuTransformDeterminist.text")); // NOI18N
        mnuTransformDeterminist.setName("mnuTransformDeterminist"); // NOI18N
        mnuTransformDeterminist.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuTransformDeterministActionPerformed(evt);
            }
        });
        popupMenuRule.add(mnuTransformDeterminist);

        mnuTransformNonDeterminist.setText(resourceMap.getString("mnuTransformNonDeterminist.text")); // NOI18N
        mnuTransformNonDeterminist.setName("mnuTransformNonDeterminist"); // NOI18N
        mnuTransformNonDeterminist.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuTransformNonDeterministActionPerformed(evt);
            }
        });
        popupMenuRule.add(mnuTransformNonDeterminist);

        mnuTransformNonDeterministPermute.setText(resourceMap.getString("mnuTransformNonDeterministPermute.text")); // NOI18N
        mnuTransformNonDeterministPermute.setName("mnuTransformNonDeterministPermute"); // NOI18N
        mnuTransformNonDeterministPermute.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                mnuTransformNonDeterministPermuteActionPerformed(evt);
            }
        });
        popupMenuRule.add(mnuTransformNonDeterministPermute);

        // PAGE_AXIS stacks panMain and the spacer strip vertically; the 150 minimum height matches
        // the handle and result card minimums.
        setMinimumSize(new Dimension(0, 150));
        setName("Form"); // NOI18N
        setPreferredSize(new Dimension(222, 150));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        panMain.setName("panMain"); // NOI18N
        panMain.setLayout(new BoxLayout(panMain, BoxLayout.LINE_AXIS));

        // Fixed 24 pixel wide handle that may stretch vertically with the row.
        panRulePoignee.setMaximumSize(new Dimension(24, Short.MAX_VALUE));
        panRulePoignee.setMinimumSize(new Dimension(24, 150));
        panRulePoignee.setName("panRulePoignee"); // NOI18N
        panRulePoignee.setPreferredSize(new Dimension(24, 150));
        // Dragging and releasing on the handle background reorders the panel; its press handler
        // does nothing, so dragY keeps its last value from a press on jLabel7.
        panRulePoignee.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                panRulePoigneeMousePressed(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                panRulePoigneeMouseReleased(evt);
            }
        });
        panRulePoignee.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                panRulePoigneeMouseDragged(evt);
            }
        });
        panRulePoignee.setLayout(new BorderLayout());

        jLabel7.setIcon(resourceMap.getIcon("jLabel7.icon")); // NOI18N
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setMaximumSize(null);
        jLabel7.setMinimumSize(null);
        jLabel7.setName("jLabel7"); // NOI18N
        jLabel7.setPreferredSize(null);
        // The handle icon fills the handle, so most drags start here; its press records dragY and
        // both press and release check for a popup trigger.
        jLabel7.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jLabel7MousePressed(evt);
            }
            public void mouseReleased(MouseEvent evt) {
                jLabel7MouseReleased(evt);
            }
        });
        jLabel7.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                jLabel7MouseDragged(evt);
            }
        });
        panRulePoignee.add(jLabel7, BorderLayout.CENTER);

        panMain.add(panRulePoignee);

        panelBefore.setBorder(BorderFactory.createLineBorder(resourceMap.getColor("panelBefore.border.lineColor"), 2)); // NOI18N
        panelBefore.setName("panelBefore"); // NOI18N
        panelBefore.setLayout(new BoxLayout(panelBefore, BoxLayout.Y_AXIS));

        jPanel2.setName("jPanel2"); // NOI18N
        jPanel2.setLayout(new BorderLayout());

        // The before graph never scrolls vertically; resize grows the whole panel to its height
        // instead.
        jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setName("jScrollPane1"); // NOI18N

        graphPanelBefore.setName("graphPanelBefore"); // NOI18N
        graphPanelBefore.setPreferredSize(null);
        // Releasing the mouse on the before graph copies it into the result graph through
        // beforeAfterSynchronize.
        graphPanelBefore.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                graphPanelBeforeMouseReleased(evt);
            }
        });

        GroupLayout graphPanelBeforeLayout = new GroupLayout(graphPanelBefore);
        graphPanelBefore.setLayout(graphPanelBeforeLayout);
        graphPanelBeforeLayout.setHorizontalGroup(
            graphPanelBeforeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 88, Short.MAX_VALUE)
        );
        graphPanelBeforeLayout.setVerticalGroup(
            graphPanelBeforeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 25, Short.MAX_VALUE)
        );

        jScrollPane1.setViewportView(graphPanelBefore);

        jPanel2.add(jScrollPane1, BorderLayout.PAGE_START);

        panelBefore.add(jPanel2);

        panSuchThat.setName("panSuchThat"); // NOI18N
        panSuchThat.setLayout(new BoxLayout(panSuchThat, BoxLayout.LINE_AXIS));

        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        panSuchThat.add(jLabel5);

        schemeSuchThat.setName("schemeSuchThat"); // NOI18N
        schemeSuchThat.setPreferredSize(new Dimension(8, 48));
        panSuchThat.add(schemeSuchThat);

        panelBefore.add(panSuchThat);

        panMain.add(panelBefore);

        jPanel6.setName("jPanel6"); // NOI18N
        jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.PAGE_AXIS));

        panResult.setMinimumSize(new Dimension(128, 150));
        panResult.setName("panResult"); // NOI18N
        // CardLayout with three cards keyed "fail", "nd" and "d"; switchToRuleFail,
        // switchToRuleNotDet and switchToRuleDet show them by these keys.
        panResult.setLayout(new CardLayout());

        panResultDeath.setMaximumSize(new Dimension(32228, 322222));
        panResultDeath.setName("panResultDeath"); // NOI18N
        panResultDeath.setLayout(new BoxLayout(panResultDeath, BoxLayout.LINE_AXIS));

        jLabel4.setName("jLabel4"); // NOI18N
        panResultDeath.add(jLabel4);

        jLabel6.setIcon(resourceMap.getIcon("jLabel6.icon")); // NOI18N
        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        // The popup menu hangs on the icon of each result card, so a right click on the shown
        // result lets the user change the rule kind.
        jLabel6.setComponentPopupMenu(popupMenuRule);
        jLabel6.setName("jLabel6"); // NOI18N
        panResultDeath.add(jLabel6);

        jLabel2.setIcon(resourceMap.getIcon("jLabel2.icon")); // NOI18N
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        panResultDeath.add(jLabel2);

        panResult.add(panResultDeath, "fail");

        panResultND.setMinimumSize(new Dimension(68, 150));
        panResultND.setName("panResultND"); // NOI18N
        panResultND.setLayout(new BoxLayout(panResultND, BoxLayout.LINE_AXIS));

        jLabel1.setIcon(resourceMap.getIcon("jLabel1.icon")); // NOI18N
        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setComponentPopupMenu(popupMenuRule);
        jLabel1.setName("jLabel1"); // NOI18N
        panResultND.add(jLabel1);

        panResultNDActions.setName("panResultNDActions"); // NOI18N
        panResultNDActions.setLayout(new BoxLayout(panResultNDActions, BoxLayout.PAGE_AXIS));

        jPanel3.setBorder(BorderFactory.createLineBorder(resourceMap.getColor("jPanel3.border.lineColor"), 2)); // NOI18N
        jPanel3.setName("jPanel3"); // NOI18N
        jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.LINE_AXIS));

        graphPanelAfterND1.setName("graphPanelAfterND1"); // NOI18N

        GroupLayout graphPanelAfterND1Layout = new GroupLayout(graphPanelAfterND1);
        graphPanelAfterND1.setLayout(graphPanelAfterND1Layout);
        graphPanelAfterND1Layout.setHorizontalGroup(
            graphPanelAfterND1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 360, Short.MAX_VALUE)
        );
        graphPanelAfterND1Layout.setVerticalGroup(
            graphPanelAfterND1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 60, Short.MAX_VALUE)
        );

        jPanel3.add(graphPanelAfterND1);

        panResultNDActions.add(jPanel3);

        // A 4 pixel spacer between the two nondeterministic result graphs.
        panPetiteBordure1.setMaximumSize(new Dimension(Short.MAX_VALUE, 4));
        panPetiteBordure1.setMinimumSize(new Dimension(0, 4));
        panPetiteBordure1.setName("panPetiteBordure1"); // NOI18N
        panPetiteBordure1.setPreferredSize(new Dimension(100, 4));

        GroupLayout panPetiteBordure1Layout = new GroupLayout(panPetiteBordure1);
        panPetiteBordure1.setLayout(panPetiteBordure1Layout);
        panPetiteBordure1Layout.setHorizontalGroup(
            panPetiteBordure1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 364, Short.MAX_VALUE)
        );
        panPetiteBordure1Layout.setVerticalGroup(
            panPetiteBordure1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 4, Short.MAX_VALUE)
        );

        panResultNDActions.add(panPetiteBordure1);

        jPanel4.setBorder(BorderFactory.createLineBorder(resourceMap.getColor("jPanel4.border.lineColor"), 2)); // NOI18N
        jPanel4.setName("jPanel4"); // NOI18N
        jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.LINE_AXIS));

        graphPanelAfterND2.setName("graphPanelAfterND2"); // NOI18N

        GroupLayout graphPanelAfterND2Layout = new GroupLayout(graphPanelAfterND2);
        graphPanelAfterND2.setLayout(graphPanelAfterND2Layout);
        graphPanelAfterND2Layout.setHorizontalGroup(
            graphPanelAfterND2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 360, Short.MAX_VALUE)
        );
        graphPanelAfterND2Layout.setVerticalGroup(
            graphPanelAfterND2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 60, Short.MAX_VALUE)
        );

        jPanel4.add(graphPanelAfterND2);

        panResultNDActions.add(jPanel4);

        panResultND.add(panResultNDActions);

        panResult.add(panResultND, "nd");

        panResultNormal.setMinimumSize(new Dimension(68, 150));
        panResultNormal.setName("panResultNormal"); // NOI18N
        panResultNormal.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                panResultNormalMouseDragged(evt);
            }
        });
        panResultNormal.setLayout(new BoxLayout(panResultNormal, BoxLayout.X_AXIS));

        jLabel3.setIcon(resourceMap.getIcon("jLabel3.icon")); // NOI18N
        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setComponentPopupMenu(popupMenuRule);
        jLabel3.setName("jLabel3"); // NOI18N
        panResultNormal.add(jLabel3);

        jPanel1.setBorder(BorderFactory.createLineBorder(resourceMap.getColor("jPanel1.border.lineColor"), 2)); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new BorderLayout());

        graphPanelAfter.setAlignmentY(0.0F);
        graphPanelAfter.setName("graphPanelAfter"); // NOI18N
        graphPanelAfter.setPreferredSize(null);
        // Releasing the mouse on the result graph also runs beforeAfterSynchronize, which refills
        // the result from the before graph.
        graphPanelAfter.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                graphPanelAfterMouseReleased(evt);
            }
        });

        GroupLayout graphPanelAfterLayout = new GroupLayout(graphPanelAfter);
        graphPanelAfter.setLayout(graphPanelAfterLayout);
        graphPanelAfterLayout.setHorizontalGroup(
            graphPanelAfterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 360, Short.MAX_VALUE)
        );
        graphPanelAfterLayout.setVerticalGroup(
            graphPanelAfterLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 128, Short.MAX_VALUE)
        );

        jPanel1.add(graphPanelAfter, BorderLayout.CENTER);

        panResultNormal.add(jPanel1);

        panResult.add(panResultNormal, "d");

        jPanel6.add(panResult);

        jScrollPane3.setName("jScrollPane3"); // NOI18N

        // Four empty rows. getLet stops at the first row with a null name, and lettablefill adds
        // rows for a let with more than four bindings.
        jTableLet.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null},
                {null, null},
                {null, null},
                {null, null}
            },
            new String [] {
                "Variable names", "Values"
            }
        ) {
            // Both columns are typed String, so the table edits names and values as plain text.
            Class[] types = new Class [] {
                String.class, String.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        jTableLet.setMaximumSize(new Dimension(Integer.MAX_VALUE, 128));
        jTableLet.setMinimumSize(new Dimension(150, 128));
        jTableLet.setName("jTableLet"); // NOI18N
        jTableLet.setPreferredSize(new Dimension(150, 128));
        jScrollPane3.setViewportView(jTableLet);

        jPanel6.add(jScrollPane3);

        panMain.add(jPanel6);

        add(panMain);

        // Thin strip under panMain that separates this rule from the next one in the parent.
        panPetiteBordure.setMaximumSize(new Dimension(Short.MAX_VALUE, 4));
        panPetiteBordure.setMinimumSize(new Dimension(0, 8));
        panPetiteBordure.setName("panPetiteBordure"); // NOI18N
        panPetiteBordure.setPreferredSize(new Dimension(100, 4));

        GroupLayout panPetiteBordureLayout = new GroupLayout(panPetiteBordure);
        panPetiteBordure.setLayout(panPetiteBordureLayout);
        panPetiteBordureLayout.setHorizontalGroup(
            panPetiteBordureLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 547, Short.MAX_VALUE)
        );
        panPetiteBordureLayout.setVerticalGroup(
            panPetiteBordureLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        add(panPetiteBordure);

    }

    private void graphPanelBeforeMouseReleased(MouseEvent evt) {
        beforeAfterSynchronize();
    }

    private void graphPanelAfterMouseReleased(MouseEvent evt) {
        beforeAfterSynchronize();
    }

    private void panResultNormalMouseDragged(MouseEvent evt) {

    }

    private void dragInit(MouseEvent evt) {
        // Coordinates are relative to the component that got the press, here jLabel7.
        dragY = evt.getY();
    }

    private void dragLoop(MouseEvent evt) {
        // Moves the panel by the drag delta, then looks for the sibling just above the new top
        // edge. Example: a 30 pixel upward drag moves y from 200 to 170; if the component at y 169
        // is the sibling at index 2, this panel is reinserted at index 2, ahead of it.
        setLocation(0, getY() + (evt.getY() - dragY));
        Component c = getParent().getComponentAt(new Point(0, getY() - 1));
        // When the point lies inside the parent but in no child, getComponentAt returns the parent
        // itself, which has no index among its children, so the move stops at the new location.
        if (c != null) {

            int i = getComponentIndexInParent(c);
            if (i < 0) {
                return;
            }
            getParent().add(this, i);
            dragDoLayout();
        }
    }

    private void drop() {
        // Lays the parent out again so the panel snaps into its slot at the index chosen during
        // the drag.
        dragDoLayout();
    }

    private void jLabel7MouseDragged(MouseEvent evt) {
        dragLoop(evt);

    }

    private void jLabel7MouseReleased(MouseEvent evt) {
        // The popup trigger arrives on press on some platforms and on release on others, so both
        // handlers check it.
        checkPopup(evt);
        drop();

    }

    private void panRulePoigneeMouseDragged(MouseEvent evt) {
        dragLoop(evt);

    }

    private void panRulePoigneeMouseReleased(MouseEvent evt) {
        drop();
    }

    private void panRulePoigneeMousePressed(MouseEvent evt) {

    }

    private void jLabel7MousePressed(MouseEvent evt) {
        checkPopup(evt);
        dragInit(evt);

    }

    private void mnuTransformHaltActionPerformed(ActionEvent evt) {
        switchToRuleFail();
    }

    private void mnuTransformDeterministActionPerformed(ActionEvent evt) {
        switchToRuleDet();
    }

    private void mnuTransformNonDeterministActionPerformed(ActionEvent evt) {
        switchToRuleNotDet();
    }

    private void mnuTransformNonDeterministPermuteActionPerformed(ActionEvent evt) {
        // Swaps the two nondeterministic alternatives; ND1's code is taken before ND1 is reloaded,
        // and each text is wrapped as (graph ...) for load.
        String schemeCode1 = "(graph " + graphPanelAfterND1.getSchemeCode() + ")";
        graphPanelAfterND1.load("(graph " + graphPanelAfterND2.getSchemeCode() + ")");
        graphPanelAfterND2.load(schemeCode1);
    }

    /**
     * Compares by identity and returns -1 when c is not a direct child of the parent.
     */
    private int getComponentIndexInParent(Component c) {
        for (int i = 0; i < getParent().getComponentCount(); ++i) {
            if (c == getParent().getComponent(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The grandparent is laid out too, so an enclosing container follows the reordering.
     */
    private void dragDoLayout() {
        // Validates, lays out and repaints the parent so the reinserted panel shows at its new
        // index at once.
        getParent().validate();
        getParent().revalidate();
        getParent().doLayout();
        getParent().repaint();
        getParent().getParent().doLayout();
    }

    /**
     * Purely textual test on the printed form; null gives false, and the expression must print
     * with exactly one space before the condition list to match.
     */
    public static boolean isSchemeExpressionRule(Object scheme_expression) {
        if (scheme_expression == null) {
            return false;
        }
        return scheme_expression.toString().startsWith("(primitiverule (");
    }

    private void initialize() {
        // Empties all four graphs so a load starts from blank graphs.
        graphPanelAfter.graphe_initialiser();
        graphPanelBefore.graphe_initialiser();
        graphPanelAfterND1.graphe_initialiser();
        graphPanelAfterND2.graphe_initialiser();

        // The suchthat row starts hidden for a read-only panel; loadrec shows it again when the
        // rule has a suchthat instruction.
        panSuchThat.setVisible(isEditable());
    }

    public void load(Object scheme_expression) {
        // Clears graphs, suchthat text, merge flag and let rows (back to four empty rows) before
        // parsing; the fail and nondeterministrule flags are left as they are, so the rule kind
        // changes only if an add instruction is found.
        initialize();
        schemeSuchThat.setText("");
        isMerge = false;
        ((DefaultTableModel) jTableLet.getModel()).setRowCount(0);
        ((DefaultTableModel) jTableLet.getModel()).setRowCount(4);

        JScheme js = new JScheme();

        System.out.println(scheme_expression);

        // Input that does not start with a parenthesis leaves the panel in its cleared state.
        if (scheme_expression.toString().startsWith("(") == false) {
            return; // chaine de test non valide : non traite
        }

        // The leading quote makes JScheme return the list itself as data instead of evaluating it
        // as a call.
        SchemePair sp = (SchemePair) js.eval("'" + scheme_expression.toString());

        // Fills everything from the parsed list, then recalc refreshes the graphs and resizes for
        // the chosen kind.
        loadrec(sp);

        recalc();
    }

    public void recalc() {
        // Each graph panel recalculates, then resize measures them for the current rule kind.
        graphPanelBefore.recalc();
        graphPanelAfter.recalc();
        graphPanelAfterND1.recalc();
        graphPanelAfterND2.recalc();

        resize();
    }

    private void loadrec(SchemePair sp) {
        // Recursive walk: one call per list element, ending at the empty tail; elements that are
        // not lists, such as the primitiverule symbol, are skipped.
        if (sp.isEmpty() == true) {
            return;
        }
        Object first = sp.first();
        if (first instanceof SchemePair) {
            SchemePair instruction = (SchemePair) first;
            // A condition fills all four graphs with the same graph, so every result view starts
            // from the before graph; a later add instruction refills the result graphs it names.
            if (instruction.toString().startsWith("(condition")) {
                graphPanelBefore.graphe_remplir((SchemePair) instruction.second());
                graphPanelAfter.graphe_remplir((SchemePair) instruction.second());
                graphPanelAfterND1.graphe_remplir((SchemePair) instruction.second());
                graphPanelAfterND2.graphe_remplir((SchemePair) instruction.second());
            }
            if (instruction.toString().startsWith("(suchthat")) {
                // The suchthat row shows even on a read-only panel when the rule has a condition
                // expression.
                panSuchThat.setVisible(true); 
                schemeSuchThat.setText(((SchemePair) instruction.second()).toString());
            }

            // Instructions are recognised by the prefix of their printed form. The merge test ends
            // in a space, and add-nondeterminist is tested before the shorter "(add" prefix, which
            // would also match it.
            if (instruction.toString().startsWith("(merge ")) {
                String sommet1 = instruction.second().toString();
                String sommet2 = instruction.third().toString();
                isMerge = true;
                mergeSommet1 = sommet1;
                mergeSommet2 = sommet2;
                // The merge pair is also drawn on the result graph as an extra arc labelled merge.
                graphPanelAfter.arcextra_ajouter("merge", sommet1, sommet2);

            } else if (instruction.toString().startsWith("(let")) {
                lettablefill((SchemePair) (instruction.second()));

            } else if (instruction.toString().startsWith("(add-nondeterminist")) {
                graphPanelAfterND1.graphe_remplir((SchemePair) instruction.second());
                graphPanelAfterND2.graphe_remplir((SchemePair) instruction.third());

                switchToRuleNotDet(); 

            } else if (instruction.toString().startsWith("(add")) {
                // A halt add is recognised only when its argument prints exactly as ((halt)).
                // Example: (primitiverule (condition G) (add ((halt)))) makes loadrec visit the
                // symbol, the condition and the add, and ends on the fail card.
                if (instruction.second().toString().equals("((halt))")) {
                    switchToRuleFail();
                } else {
                    graphPanelAfter.graphe_remplir((SchemePair) instruction.second());
                    switchToRuleDet();
                }
            }

        }
        loadrec((SchemePair) sp.getRest());
    }

    /**
     * Builds (set-minus 'A 'B), converts it with SchemeEdit.scheme_convertir_entextebrut and
     * evaluates it in the shared interpreter; a null result is returned as the empty list "()".
     */
    public String getAsetminusB(String aSet, String bSet) {
        String s = SchemeEdit.scheme_convertir_entextebrut("(set-minus '" + aSet + " '" + bSet + ")");
        Object o = this.scheme.eval(s);
        if (o == null) {
            return "()";
        }
        return o.toString();
    }

    boolean isNonDeterministicRule() {
        return nondeterministrule;
    }

    boolean isDeterministicRule() {
        // Deterministic exactly when neither the nondeterministic nor the fail flag is set.
        return (!nondeterministrule & !fail);
    }

    boolean isFailingRule() {
        return fail;
    }

    public String getConditions() {
        return graphPanelBefore.getSchemeCodeForConditions();
    }

    private String getLet() {
        // Builds ((name value) ...) from the table rows, stopping at the first row with a null
        // name. Example: rows x/1 and y/(+ x 1) then an empty row give "((x 1)(y (+ x 1)))"; an
        // all-empty table gives "()".
        String s = "(";
        for (int i = 0; i < jTableLet.getModel().getRowCount(); i++) {
            if (jTableLet.getModel().getValueAt(i, 0) == null) {
                break;
            }
            s += "(" + jTableLet.getModel().getValueAt(i, 0) + " " + jTableLet.getModel().getValueAt(i, 1) + ")";
        }
        s += ")";
        return s;
    }

    String getSchemeCode() {
        // Emits one of three forms by the flags: nondeterministic with two set differences,
        // failing with add ((halt)), or deterministic with merge, let and one set difference.
        // loadrec reads each form back.
        String conditions = getConditions();
        String suchthat_code = null;
        // An empty suchthat editor contributes a single space, so no suchthat instruction is
        // emitted.
        if (schemeSuchThat.getText().isEmpty() == true) { 
            suchthat_code = " ";
        } else {
            suchthat_code = "(suchthat " + schemeSuchThat.getText() + ")";
        }
        if (nondeterministrule == true) {
            // The two differences, ND1 minus before and ND2 minus before, are concatenated as the
            // two arguments of add-nondeterminist, in the order loadrec reads them back as second
            // and third.
            return "(primitiverule"
                    + " (condition " + conditions + ") \n " + suchthat_code + "\n"
                    + " (add-nondeterminist "
                    + getAsetminusB(graphPanelAfterND1.getSchemeCode(), this.graphPanelBefore.getSchemeCode())
                    + getAsetminusB(graphPanelAfterND2.getSchemeCode(), this.graphPanelBefore.getSchemeCode()) + "))";
        } else {
            String merge_code, let_code;
            // The merge pair set by the last load is emitted only on deterministic and failing
            // code paths, and the failing path drops it.
            if (isMerge == true) {
                merge_code = "(merge " + mergeSommet1 + " " + mergeSommet2 + ")";
            } else {
                merge_code = "";
            }
            // A let instruction is emitted only when at least one row has a name.
            if ((getLet().equals("()")) == true) {
                let_code = "";
            } else {
                let_code = "(let " + getLet() + ")\n";
            }

            if (fail) {
                // A failing rule keeps condition and suchthat but drops merge and let; its add
                // prints as ((halt)), which loadrec recognises.
                return "(primitiverule"
                        + " (condition " + conditions + ") \n " + suchthat_code + "\n"
                        + " (add ((halt)) ) )";
            } else {
                // The add part carries only the result graph minus the before graph, as computed
                // by getAsetminusB.
                return "(primitiverule"
                        + " (condition "
                        + conditions + ") \n" + suchthat_code + merge_code + let_code + " \n (add "
                        + getAsetminusB(graphPanelAfter.getSchemeCode(), this.graphPanelBefore.getSchemeCode()) + "))";
            }
        }
    }

    @Override
    public void setComponentPopupMenu(JPopupMenu popup) {
        super.setComponentPopupMenu(popup);
    }

    private void checkPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // Shows the popup set on this panel through setComponentPopupMenu, so one must be set
            // before a trigger arrives.
            super.getComponentPopupMenu().show(this, e.getX(), e.getY());
        }
    }

    private void switchToRuleFail() {
        // Sets the flags so exactly the fail card and its code form apply; the let table is hidden
        // since failing code emits no let.
        fail = true;
        nondeterministrule = false;
        ((java.awt.CardLayout) panResult.getLayout()).show(panResult, "fail");
        jTableLet.setVisible(false);
    }

    private void switchToRuleDet() {
        // Clearing both flags selects the deterministic card and code form.
        fail = false;
        nondeterministrule = false;
        ((java.awt.CardLayout) panResult.getLayout()).show(panResult, "d");

    }

    private void switchToRuleNotDet() {
        // Only the nondeterministic flag set selects the two stacked result graphs and
        // add-nondeterminist code.
        fail = false;
        nondeterministrule = true;
        ((java.awt.CardLayout) panResult.getLayout()).show(panResult, "nd");
    }

    public boolean isOK() {
        // The rule is valid exactly when the suchthat editor reports valid content.
        return schemeSuchThat.isOK();
    }

    /**
     * An empty list hides the table. Otherwise binding i goes into row i as its name and printed
     * value, and the table grows to hold every binding.
     */
    private void lettablefill(SchemePair sigma) {
        if (sigma.length() == 0) {
            jTableLet.setVisible(false);
            return;
        }
        ((DefaultTableModel) jTableLet.getModel()).setRowCount(Math.max(4, sigma.length()));

        // Rows grow to max(4, n): with 6 bindings the table has 6 rows, with 2 it keeps 4, and
        // rows 2 and 3 stay null so getLet stops after the two bindings. Each binding must be a
        // (name value) pair.
        for (int i = 0; i < sigma.length(); i++) {
            String name = ((SchemePair) sigma.nth(i)).first().toString();
            String code = ((SchemePair) sigma.nth(i)).second().toString();
            jTableLet.getModel().setValueAt(name, i, 0);
            jTableLet.getModel().setValueAt(code, i, 1);
            jTableLet.setVisible(true);
        }
    }

}

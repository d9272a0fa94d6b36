/*
 * Builds and runs the desktop window of a tone generator that plays a steady tone, a frequency
 * sweep, or white or pink noise through a WindowsAudio object. It offers frequency and volume
 * dials, presets, sweep parameters and a switchable valve-style layout. Controls write straight
 * into audio.frequency and audio.volume through setFrequency and setVolume. start hands a sweep or
 * noise colour to the audio object, and the audio object's completion callback clears the active
 * and stopping flags back on the event thread. A 16 ms Swing timer drives animate, which moves the
 * dials, noise cards and scope and stops itself once nothing changes, while the theme and the last
 * tone frequency are kept in Preferences.
 */
package studio.fenbefen;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * The frame holds all playback and layout state in plain fields read and written by Swing
 * listeners. The audio completion callback posts its work through invokeLater, so those fields
 * change on the event thread.
 */
final class ToneStudio extends JFrame {
    /**
     * Chooses which cards, inputs and texts are shown; setMode ignores a change while a signal is
     * active.
     */
    enum Mode { TONE, SWEEP, NOISE }

    /**
     * Idle status text, restored by updatePlayback whenever nothing is playing.
     */
    private static final String READY = "●  ГОТОВ К ВОСПРОИЗВЕДЕНИЮ";

    private final WindowsAudio audio = new WindowsAudio();
    private final Preferences preferences;
    private final DecimalFormat frequencyFormat = russianNumber("#,##0.#");
    private final DecimalFormat volumeFormat = russianNumber("0.0");
    /**
     * Frequency last written to the readout, in tenths of a hertz; Long.MIN_VALUE cannot equal any
     * rounded frequency in range, so the first showFrequency call always sets the text.
     */
    private long displayedTenths = Long.MIN_VALUE;
    /**
     * System.nanoTime of the previous animation tick; wakeAnimation resets it when the timer
     * restarts, so the first delta covers one tick and not the idle gap before it.
     */
    private long previousFrame;

    private final Controls.Button toneTab = new Controls.Button("Тон", 12);
    private final Controls.Button sweepTab = new Controls.Button("Свип-тон", 12);
    private final Controls.Button noiseTab = new Controls.Button("Шум", 12);
    private final NoiseChoice whiteNoise = new NoiseChoice(NoiseGenerator.Color.WHITE, true);
    private final NoiseChoice pinkNoise = new NoiseChoice(NoiseGenerator.Color.PINK, false);
    private final JPanel leftHead = new JPanel(new CardLayout());
    private final JPanel leftControl = new JPanel(new CardLayout());
    /**
     * Noise colour picked in the UI; start passes it to the audio object, and while playing
     * selectNoise forwards changes through audio.requestedNoise.
     */
    private NoiseGenerator.Color noiseColor = NoiseGenerator.Color.WHITE;

    private final Controls.Button decrease = new Controls.Button("−", 14);
    private final Controls.Button increase = new Controls.Button("+", 14);
    private final Controls.NumericReadout readout = new Controls.NumericReadout("440");
    private final Controls.Button swap = new Controls.Button("⇄", 14);
    private final Controls.Button play = new Controls.Button("", 16);
    /**
     * Dial turns go to setFrequency, which clamps and stores the value; clicks go to exactEntry,
     * which does nothing outside tone mode.
     */
    private final Dial dial = new Dial(this::setFrequency, this::exactEntry);
    private final JLabel status = Controls.label(READY, 10, Controls.MUTED);
    private final JLabel hint = Controls.label("Поверните регулятор · нажмите для точного ввода", 12, Controls.MUTED);

    private final ControlHelp help = new ControlHelp();
    private final JLabel rangeSummary = Controls.label("", 11, Controls.MUTED);
    private final JTextField from = Controls.number("20", "Начальная частота, Гц");
    private final JTextField to = Controls.number("20000", "Конечная частота, Гц");
    private final JTextField duration = Controls.number("10", "Длительность одного прохода, секунды");
    private final JCheckBox logarithmic = Controls.toggle("Логарифмическая шкала");
    private final JCheckBox repeat = Controls.toggle("Туда-обратно");

    private final Controls.NumericReadout volumeReadout = new Controls.NumericReadout("15,0");
    private final Controls.Button volumeDown = new Controls.Button("− 0,1", 12);
    private final Controls.Button volumeUp = new Controls.Button("+ 0,1", 12);
    /**
     * Turns of the volume dial arrive as percentages in setVolume, and a click opens the
     * percentage entry dialog.
     */
    private final Dial volumeDial = new Dial(this::setVolume, () -> exactEntry(true), true);
    private final Controls.Button fullscreen = new Controls.Button("На весь экран · F11", 12);
    private final JComboBox<Theme> themePicker = new JComboBox<>(Theme.values());
    private final SignalScope scope = new SignalScope();
    /**
     * Created at the end of buildBody from the same heads, controls and hints that the standard
     * cards use.
     */
    private ValveDesk valveDesk;
    private JPanel bodyPanel, instrumentPanel, settingsPanel, frequencyCard, volumeCard, volumeGroup;
    private JLabel volumeHintLabel;
    /**
     * valveMounted is true while the valve desk replaces the standard layout; compactNoise caches
     * the last decision of adjustNoiseLayout; fullScreen tracks the undecorated state.
     */
    private boolean valveMounted, compactNoise, fullScreen;
    /**
     * Bounds and extended state saved on entering full screen and restored on leaving it.
     */
    private Rectangle windowBounds;
    private int previousWindowState;
    private final JPanel presets = column();
    private final JPanel sweepPanel = new Controls.Surface(new Color(0x16181B), Controls.BORDER, 18);
    private final JScrollPane scroll;
    private final Timer refresh;

    /**
     * Tone frequency kept apart from audio.frequency so that sweep previews and running sweeps do
     * not replace it. setMode restores it, and dispose saves it to preferences.
     */
    private double manualFrequency = 440.0;
    private Mode mode = Mode.TONE;
    /**
     * active runs from start until the audio callback; stopping runs from stop until that
     * callback; modalOpen is set while a modal dialog blocks, so losing focus to it does not stop
     * the sound; closing marks a close request, so the callback disposes and wakeAnimation keeps
     * the timer off.
     */
    private boolean active, stopping, modalOpen, closing;

    public static void main(String[] arguments) {
        // The frame is built on the event thread; configureDialogs runs first, so UIManager
        // colours exist before any dialog or combo box is created.
        SwingUtilities.invokeLater(() -> {
            configureDialogs();
            new ToneStudio(Preferences.userRoot().node("studio/fenbefen/windows")).setVisible(true);
        });
    }

    ToneStudio(Preferences preferences) {
        super("R²V · Тон-генератор");
        this.preferences = preferences;
        setIconImages(List.of(Dial.icon(16), Dial.icon(32), Dial.icon(48), Dial.icon(256)));
        // Closing is handled by the windowClosing listener below, which can stop running audio
        // before the window is disposed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JPanel body = new DesktopBody();
        bodyPanel = body;
        body.setBackground(Controls.BG);
        body.setBorder(new EmptyBorder(12, 24, 12, 24));
        buildBody(body);

        // Scrolls only vertically; DesktopBody tracks the viewport width, so content rewraps
        // instead of scrolling sideways.
        scroll = new JScrollPane(body, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Controls.BG);
        scroll.getVerticalScrollBar().setUnitIncrement(18);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        // A thin 8 px themed scroll bar whose arrow buttons have zero preferred size, so only the
        // track and thumb take space.
        scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override protected void configureScrollBarColors() { thumbColor = Controls.BORDER; trackColor = Controls.BG; }
            @Override protected JButton createIncreaseButton(int orientation) { return hiddenArrow(); }
            @Override protected JButton createDecreaseButton(int orientation) { return hiddenArrow(); }

            private JButton hiddenArrow() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension());
                return button;
            }
        });

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Controls.BG);
        content.add(scroll, BorderLayout.CENTER);
        content.add(buildFooter(), BorderLayout.SOUTH);
        setContentPane(content);

        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW so F11 and Esc work whichever child
        // holds focus; Esc leaves full screen first and only otherwise stops playback.
        getRootPane().registerKeyboardAction(event -> toggleFullScreen(), KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(event -> {
            if (fullScreen) toggleFullScreen();
            else if (active) stop();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // About sixty ticks per second. Coalescing merges ticks that queue up while the event
        // thread is busy, and animate measures real elapsed time, so a late tick advances motion
        // by the whole gap.
        refresh = new Timer(16, event -> animate());
        refresh.setCoalesce(true);
        // During playback animate skips the scope while it is scrolled out of view, so scrolling
        // must restart the timer to bring it back to life.
        scroll.getViewport().addChangeListener(event -> { if (active) wakeAnimation(); });
        addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) wakeAnimation();
        });
        addWindowStateListener(event -> wakeAnimation());
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { adjustNoiseLayout(); }
        });

        wireControls();
        // A non-finite stored value falls back to 440 Hz; finite values outside 20–20 000 are
        // clamped by setFrequency.
        double savedFrequency = preferences.getDouble("frequency", 440.0);
        setFrequency(Double.isFinite(savedFrequency) ? savedFrequency : 440.0);
        // wireControls ran first, so the listeners exist; setMode then lays out the cards, and
        // applyTheme, whose updatePlayback reads mode, comes after it.
        setVolume(15);
        setMode(Mode.TONE);
        Theme savedTheme;
        // A theme name in preferences that no longer matches a Theme constant makes valueOf throw,
        // and the default theme is used.
        try { savedTheme = Theme.valueOf(preferences.get("theme", Theme.STUDIO.name())); }
        catch (IllegalArgumentException ignored) { savedTheme = Theme.STUDIO; }
        themePicker.setSelectedItem(savedTheme);
        applyTheme(savedTheme);
        // The listener is attached after the initial selection, so setSelectedItem does not
        // trigger a second applyTheme and preference write.
        themePicker.addActionListener(event -> applyTheme((Theme) themePicker.getSelectedItem()));
        addWindowListener(new WindowAdapter() {
            // closing is set before stop so the audio callback disposes the frame. The 1.2 s timer
            // disposes anyway if the callback is late, and the isDisplayable check in dispose
            // makes the second of the two calls return early.
            @Override public void windowClosing(WindowEvent event) {
                closing = true;
                refresh.stop();
                if (active) {
                    stop();
                    Timer quit = new Timer(1_200, ignored -> dispose());
                    quit.setRepeats(false);
                    quit.start();
                } else dispose();
            }
        });
        addWindowFocusListener(new WindowAdapter() {
            // Switching to another window stops playback, while the modal dialogs of this frame
            // set modalOpen and are exempt.
            @Override public void windowLostFocus(WindowEvent event) { if (!modalOpen && active) stop(); }
        });

        setMinimumSize(new Dimension(600, 540));
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The restored size is limited to the usable screen area, for example 1280×900 becomes
        // 1280×728 on a 1366×728 work area, and the window then opens maximized.
        setSize(Math.min(1_280, bounds.width), Math.min(900, bounds.height));
        setExtendedState(MAXIMIZED_BOTH);
        setLocationRelativeTo(null);
    }

    /**
     * Fills the body with three regions: the top bar with title, tabs, status and theme picker;
     * the centre stack of the frequency and volume cards over the scope; and the settings column
     * of presets and sweep parameters. The valve desk is made last from those same parts.
     */
    private void buildBody(JPanel body) {
        body.setLayout(new BorderLayout(20, 18));

        JPanel top = column();
        JPanel title = new JPanel(new BorderLayout());
        title.setOpaque(false);
        title.add(Controls.label("R²V  /  ТОН-ГЕНЕРАТОР", 24, Controls.INK), BorderLayout.WEST);
        fullscreen.addActionListener(event -> toggleFullScreen());
        title.add(fullscreen, BorderLayout.EAST);
        addRow(top, title, 42);
        top.add(Box.createVerticalStrut(14));

        JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setOpaque(false);
        JPanel tabs = new JPanel(new GridLayout(1, 3, 6, 0));
        tabs.setOpaque(false);
        tabs.setPreferredSize(new Dimension(266, 44));
        tabs.add(toneTab); tabs.add(sweepTab); tabs.add(noiseTab);
        bar.add(tabs, BorderLayout.WEST);
        status.setHorizontalAlignment(SwingConstants.RIGHT);
        bar.add(status, BorderLayout.CENTER);
        addRow(top, bar, 44);
        themePicker.setFont(Controls.font(14));
        themePicker.setPreferredSize(new Dimension(245, 40));
        themePicker.getAccessibleContext().setAccessibleName("Тема оформления");
        themePicker.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
                label.setBorder(new EmptyBorder(10, 12, 10, 12));
                label.setBackground(selected ? Controls.ACCENT : Controls.PANEL);
                label.setForeground(selected ? Controls.theme.onPrimary() : Controls.INK);
                return label;
            }
        });
        bar.add(themePicker, BorderLayout.EAST);
        JPanel compactStatus = new JPanel(new BorderLayout()); compactStatus.setOpaque(false); compactStatus.setVisible(false);
        addRow(top, compactStatus, 22);
        // On narrow windows the status text moves to its own line below the tab bar.
        bar.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Compares with the current visibility so the label is moved only when the layout
                // crosses 760 px; add also detaches status from its previous parent, since a
                // component has a single parent.
                boolean stacked = bar.getWidth() < 760;
                if (compactStatus.isVisible() == stacked) return;
                (stacked ? compactStatus : bar).add(status, BorderLayout.CENTER);
                compactStatus.setVisible(stacked);
                top.revalidate(); top.repaint();
            }
        });
        body.add(top, BorderLayout.NORTH);

        // Below 850 px the two cards stack into one column; the grid counts are changed before
        // super.doLayout, so the same pass already uses them.
        JPanel center = new JPanel(new GridLayout(1, 2, 24, 24)) {
            @Override public void doLayout() {
                GridLayout grid = (GridLayout) getLayout();
                boolean stacked = getWidth() < 850;
                grid.setRows(stacked ? 2 : 1);
                grid.setColumns(stacked ? 1 : 2);
                super.doLayout();
            }
        };
        center.setOpaque(false);

        JPanel frequencyHead = new JPanel(new BorderLayout());
        frequencyHead.setOpaque(false);
        frequencyHead.add(centered(Controls.label("ЧАСТОТА", 14, Controls.MUTED), 170, 24), BorderLayout.NORTH);

        JPanel readoutRow = new JPanel(new BorderLayout(8, 0));
        readoutRow.setOpaque(false);
        decrease.setFont(Controls.font(24));
        increase.setFont(Controls.font(24));
        decrease.getAccessibleContext().setAccessibleName("Уменьшить частоту на 1 герц");
        increase.getAccessibleContext().setAccessibleName("Увеличить частоту на 1 герц");
        readout.palette(Controls.PANEL, Controls.INK, null);
        readout.setToolTipText("Нажмите для точного ввода частоты");
        readoutRow.add(centered(decrease, 48, 48), BorderLayout.WEST);
        readoutRow.add(readout, BorderLayout.CENTER);
        readoutRow.add(centered(increase, 48, 48), BorderLayout.EAST);
        frequencyHead.add(readoutRow, BorderLayout.CENTER);
        frequencyHead.add(centered(Controls.label("Гц", 13, Controls.MUTED), 80, 20), BorderLayout.SOUTH);

        hint.setHorizontalAlignment(SwingConstants.CENTER);
        leftHead.setOpaque(false);
        leftControl.setOpaque(false);
        // The card names "frequency" and "noise" are the keys setMode shows in both CardLayouts.
        leftHead.add(frequencyHead, "frequency");
        leftControl.add(dial, "frequency");
        buildNoiseControls();
        frequencyCard = instrument(leftHead, leftControl, hint);
        center.add(frequencyCard);

        JPanel volumeHead = new JPanel(new BorderLayout());
        volumeHead.setOpaque(false);
        volumeHead.add(centered(Controls.label("ГРОМКОСТЬ, %", 14, Controls.MUTED), 190, 24), BorderLayout.NORTH);
        JPanel volumeRow = new JPanel(new BorderLayout(8, 0));
        volumeRow.setOpaque(false);
        volumeReadout.palette(Controls.PANEL, Controls.INK, null);
        volumeReadout.setToolTipText("Нажмите для точного ввода громкости от 0 до 100 %");
        volumeDown.getAccessibleContext().setAccessibleName("Уменьшить громкость на 0,1 процента");
        volumeUp.getAccessibleContext().setAccessibleName("Увеличить громкость на 0,1 процента");
        volumeRow.add(centered(volumeDown, 64, 48), BorderLayout.WEST);
        volumeRow.add(volumeReadout, BorderLayout.CENTER);
        volumeRow.add(centered(volumeUp, 64, 48), BorderLayout.EAST);
        volumeHead.add(volumeRow, BorderLayout.CENTER);
        volumeHead.add(centered(Controls.label("Шаг 0,1 %", 13, Controls.MUTED), 200, 20), BorderLayout.SOUTH);
        JLabel volumeHint = Controls.label("Колесо и стрелки — шаг 0,1 % · нажатие — точный ввод", 11, Controls.MUTED);
        volumeHint.setHorizontalAlignment(SwingConstants.CENTER);
        volumeGroup = volumeHead;
        volumeHintLabel = volumeHint;
        volumeCard = instrument(volumeHead, volumeDial, volumeHint);
        center.add(volumeCard);
        JPanel instrumentStack = new JPanel(new BorderLayout(0, 8));
        instrumentStack.setOpaque(false);
        instrumentStack.add(center, BorderLayout.CENTER);
        instrumentStack.add(scope, BorderLayout.SOUTH);
        instrumentPanel = instrumentStack;
        body.add(instrumentStack, BorderLayout.CENTER);
        JPanel settings = column();
        addRow(presets, Controls.label("БЫСТРЫЕ ЧАСТОТЫ", 13, Controls.MUTED), 24);
        JPanel presetGrid = new JPanel(new GridLayout(0, 8, 8, 8)) {
            // Four or eight columns, following presetColumns.
            private int columns() { return presetColumns(); }
            @Override public Dimension getPreferredSize() {
                // Height for the 24 presets: with 8 columns there are 3 rows, 3×44 + 2×8 = 148 px;
                // with 4 columns there are 6 rows, 6×44 + 5×8 = 304 px.
                return new Dimension(0, (24 / columns()) * presetHeight() + (24 / columns() - 1) * 8);
            }
            @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }
            @Override public Dimension getMinimumSize() { return new Dimension(0, getPreferredSize().height); }
            @Override public void doLayout() { ((GridLayout) getLayout()).setColumns(columns()); super.doLayout(); }
        };
        presetGrid.setOpaque(false);
        presetGrid.addComponentListener(new ComponentAdapter() {
            // Relayout of the enclosing panels happens only when the column count or row height
            // actually changed, so ordinary resizes leave the body alone.
            private int lastColumns, lastHeight;
            @Override public void componentResized(ComponentEvent event) {
                int columns = presetColumns();
                if (columns == lastColumns && presetHeight() == lastHeight) return;
                lastHeight = presetHeight(); lastColumns = columns;
                presets.invalidate(); settings.invalidate(); body.revalidate();
            }
        });
        for (int hz : new int[]{20,30,40,50,60,80,100,125,160,200,250,315,440,500,630,1000,2000,3000,4000,6000,8000,10000,16000,20000}) {
            // Values of 1000 and above are shown in kilohertz with integer division. Every such
            // preset is a whole multiple of 1000, for example 16000 becomes "16 кГц".
            Controls.Button preset = new Controls.Button(hz < 1000 ? hz + " Гц" : hz / 1000 + " кГц", 14);
            help.bind(preset, "Установить " + frequencyFormat.format(hz) + " Гц. При воспроизведении частота изменится сразу.");
            preset.addActionListener(event -> setFrequency(hz));
            presetGrid.add(preset);
        }
        presetGrid.setAlignmentX(LEFT_ALIGNMENT);
        presets.add(presetGrid);
        presets.setAlignmentX(LEFT_ALIGNMENT);
        settings.add(presets);

        buildSweepPanel();
        sweepPanel.setAlignmentX(LEFT_ALIGNMENT);
        settings.add(sweepPanel);
        settingsPanel = settings;
        body.add(settings, BorderLayout.SOUTH);
        valveDesk = new ValveDesk(leftHead, leftControl, hint, volumeHead, volumeDial, volumeHint, settings);
    }

    /**
     * Adds the "noise" cards to leftHead and leftControl: a fixed range caption and two mutually
     * exclusive noise colour cards laid out by hand.
     */
    private void buildNoiseControls() {
        JPanel noiseHead = new JPanel(new GridBagLayout());
        noiseHead.setOpaque(false);
        JPanel text = column();
        JLabel label = Controls.label("ДИАПАЗОН ШУМА", 14, Controls.MUTED);
        JLabel range = Controls.label("20 Гц — 20 кГц", 30, Controls.INK);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        range.setAlignmentX(Component.CENTER_ALIGNMENT);
        text.add(label); text.add(Box.createVerticalStrut(8)); text.add(range);
        noiseHead.add(text);
        leftHead.add(noiseHead, "noise");

        JPanel choices = new JPanel(null) {
            // Places two equal cards side by side and centres them. For a 600×300 panel: width =
            // min(240, (600−10)/2) = 240, height = min(300, 190, 201) = 190, x = (600−480−10)/2 =
            // 55, y = 55.
            @Override public void doLayout() {
                int gap = 10;
                int width = Math.min(240, Math.max(1, (getWidth() - gap) / 2));
                int height = Math.min(getHeight(), Math.min(190, (int) (width * .84)));
                int x = (getWidth() - width * 2 - gap) / 2;
                int y = (getHeight() - height) / 2;
                whiteNoise.setBounds(x, y, width, height); pinkNoise.setBounds(x + width + gap, y, width, height);
            }
        };
        choices.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton button : List.of(whiteNoise, pinkNoise)) {
            group.add(button);
            // With only two cards, any arrow key selects and focuses the other one.
            for (int key : new int[]{KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN}) {
                button.getInputMap().put(KeyStroke.getKeyStroke(key, 0), "otherNoise");
            }
            button.getActionMap().put("otherNoise", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    JRadioButton other = button == whiteNoise ? pinkNoise : whiteNoise;
                    other.requestFocusInWindow();
                    other.setSelected(true);
                }
            });
            choices.add(button);
        }
        leftControl.add(choices, "noise");
    }

    /**
     * Wraps a head, a control and a hint into one rounded card; the 168 px head height matches the
     * non-compact height used by adjustNoiseLayout.
     */
    private JPanel instrument(JPanel head, JComponent control, JLabel hint) {
        JPanel panel = new Controls.Surface(Controls.PANEL, Controls.BORDER, 24);
        panel.putClientProperty("instrument", Boolean.TRUE);
        panel.setLayout(new BorderLayout(0, 8));
        panel.setBorder(new EmptyBorder(16, 18, 14, 18));
        head.setPreferredSize(new Dimension(0, 168));
        panel.add(head, BorderLayout.NORTH);
        panel.add(control, BorderLayout.CENTER);
        panel.add(hint, BorderLayout.SOUTH);
        return panel;
    }

    private int presetHeight() { return 44; }

    private int presetColumns() {
        // Uses the content pane width, so the full-width presets row switches to 4 columns below
        // 900 px.
        return getContentPane().getWidth() < 900 ? 4 : 8;
    }

    private void adjustNoiseLayout() {
        // The compact noise layout applies only to windows at least 900 px wide and under 850 px
        // tall. The early return keeps repeated resize events from revalidating when nothing
        // changed.
        boolean compact = mode == Mode.NOISE && getWidth() >= 900 && getHeight() < 850;
        if (compact == compactNoise) return;
        compactNoise = compact;
        // Compact mode shrinks both heads from 168 to 114 px and the scope from 145 to 106 px.
        Dimension noiseHeight = new Dimension(0, compact ? 114 : 168);
        leftHead.setPreferredSize(noiseHeight);
        volumeGroup.setPreferredSize(noiseHeight);
        scope.setPreferredSize(new Dimension(0, compact ? 106 : 145));
        bodyPanel.revalidate();
    }

    /**
     * Scrollable body whose preferred height is a fixed value chosen by mode, by width below or
     * above 900 px, and by whether the valve desk is mounted. The scroll pane shows its bar only
     * when the viewport is shorter than that value.
     */
    private final class DesktopBody extends JPanel implements Scrollable {
        @Override public Dimension getPreferredSize() {
            // Takes its width from the viewport, falling back to 1200 before the body has a
            // parent.
            int availableWidth = getParent() == null ? 1200 : getParent().getWidth();
            if (mode == Mode.NOISE) {
                int desktop = compactNoise ? (valveMounted ? 590 : 565) : 680;
                return new Dimension(availableWidth, availableWidth < 900 ? (valveMounted ? 1360 : 1190) : desktop);
            }
            return new Dimension(availableWidth,
                    availableWidth < 900 ? (valveMounted ? 1760 : 1660) : (valveMounted ? 1020 : 900));
        }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 24; }
        @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return visibleRect.height - 24; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * Stretches to fill the viewport when it is tall enough, otherwise keeps its preferred
         * height and scrolls.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return getParent() != null && getParent().getHeight() >= getPreferredSize().height; }
    }

    private void toggleFullScreen() {
        // Playback is stopped first because the frame is torn down and rebuilt below.
        if (active) stop();
        // The frame has to be undisplayable before its decoration can change.
        if (!fullScreen) {
            windowBounds = getBounds();
            previousWindowState = getExtendedState();
            Rectangle screen = getGraphicsConfiguration().getBounds();
            // super.dispose is called instead of this.dispose, whose override would stop the timer
            // and audio and write preferences; setVisible at the end displays the frame again.
            super.dispose();
            setUndecorated(true);
            // The state is set to NORMAL so that the explicit screen bounds apply instead of a
            // maximized layout.
            setExtendedState(NORMAL);
            setBounds(screen);
            fullScreen = true;
        } else {
            super.dispose();
            setUndecorated(false);
            // Bounds are restored before the extended state, so a window that was maximized gets
            // back both its normal size and its maximized state.
            setBounds(windowBounds);
            setExtendedState(previousWindowState);
            fullScreen = false;
        }
        fullscreen.setText(fullScreen ? "Выйти из полного экрана · F11" : "На весь экран · F11");
        updateTransportHint();
        setVisible(true);
    }

    /**
     * Stacks the sweep form: start and end fields with the swap button between them, the duration
     * row, the two options and the summary line.
     */
    private void buildSweepPanel() {
        sweepPanel.setLayout(new BoxLayout(sweepPanel, BoxLayout.Y_AXIS));
        sweepPanel.setBorder(new EmptyBorder(14, 16, 10, 16));

        JPanel frequencies = new JPanel(new GridBagLayout());
        frequencies.setOpaque(false);
        // Both frequency fields have weight 1 and share the width; the swap button has weight 0
        // and is anchored to the bottom, so it lines up with the fields under their labels.
        frequencies.add(fieldGroup("Начальная частота, Гц", from), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 8), 0, 0));
        swap.setFont(new Font("Segoe UI Symbol", Font.PLAIN, 24));
        swap.getAccessibleContext().setAccessibleName("Поменять направление свипа");
        swap.setPreferredSize(new Dimension(44, 46));
        frequencies.add(swap, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));
        frequencies.add(fieldGroup("Конечная частота, Гц", to), new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        addRow(sweepPanel, frequencies, 66);
        sweepPanel.add(Box.createVerticalStrut(10));

        JPanel time = new JPanel(new BorderLayout(8, 0));
        time.setOpaque(false);
        JLabel label = Controls.label("Длительность прохода", 13, Controls.INK);
        label.setLabelFor(duration);
        time.add(label, BorderLayout.CENTER);
        JPanel timeInput = new JPanel(new BorderLayout(6, 0));
        timeInput.setOpaque(false);
        duration.setPreferredSize(new Dimension(64, 44));
        timeInput.add(duration, BorderLayout.CENTER);
        timeInput.add(Controls.label("с", 13, Controls.MUTED), BorderLayout.EAST);
        time.add(timeInput, BorderLayout.EAST);
        addRow(sweepPanel, time, 44);

        JPanel options = new JPanel(new GridLayout(1, 2, 8, 0));
        options.setOpaque(false);
        options.add(logarithmic);
        options.add(repeat);
        addRow(sweepPanel, options, 48);
        addRow(sweepPanel, rangeSummary, 18);
        // Caps the height so that BoxLayout does not stretch the sweep form into extra vertical
        // space.
        sweepPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210));
    }

    /**
     * Footer with the privacy button, the wide play button and the help line that shows
     * descriptions of hovered controls.
     */
    private JPanel buildFooter() {
        JPanel footer = new JPanel(new BorderLayout(24, 0));
        footer.setBackground(Controls.BG);
        footer.setBorder(new EmptyBorder(12, 24, 16, 24));

        Controls.Button privacy = new Controls.Button("Конфиденциальность", 12);
        help.bind(privacy, "Прочитать, какие настройки сохраняются на компьютере и как связаться с разработчиком.");
        privacy.addActionListener(event -> privacy());
        footer.add(privacy, BorderLayout.WEST);

        JPanel transportRow = column();
        play.setFont(new Font("Segoe UI Semibold", Font.PLAIN, 16));
        play.setIconTextGap(12);
        addRow(transportRow, play, 56);
        updateTransportHint();
        footer.add(transportRow, BorderLayout.CENTER);
        footer.add(help, BorderLayout.SOUTH);
        return footer;
    }

    private void updateTransportHint() {
        // The fallback text and the full-screen button description depend on fullScreen, so
        // toggleFullScreen calls this after every switch.
        help.setFallback(fullScreen
                ? "Esc — выйти из полного экрана. Наведите курсор на элемент для подсказки."
                : "Начните с небольшой громкости. Esc — остановить звук. Наведите курсор на элемент для подсказки.");
        help.describe(fullscreen, fullScreen
                ? "Вернуться в обычное окно. Нажмите F11 или Esc."
                : "Развернуть приложение на весь экран. Повторное нажатие F11 вернёт обычное окно.");
    }

    /**
     * Controls.useTheme runs first so that all the Controls colours read below belong to the new
     * theme. The layout is then switched and the component tree recoloured, and the theme name is
     * saved to preferences.
     */
    private void applyTheme(Theme theme) {
        if (theme == null) return;
        Controls.useTheme(theme);
        applyDesign(theme == Theme.TUBE);
        configureDialogs();
        recolor(getContentPane());
        themePicker.setBackground(Controls.PANEL);
        themePicker.setForeground(Controls.INK);
        styleTabs();
        readout.palette(Controls.PANEL, Controls.INK, null);
        volumeReadout.palette(Controls.PANEL, Controls.INK, null);
        updatePlayback();
        preferences.put("theme", theme.name());
        getContentPane().revalidate();
        getContentPane().repaint();
    }

    private void applyDesign(boolean tube) {
        // Nothing happens when the requested layout is already mounted or before valveDesk exists.
        if (valveMounted == tube || valveDesk == null) return;
        valveMounted = tube;
        if (tube) {
            bodyPanel.remove(instrumentPanel);
            bodyPanel.remove(settingsPanel);
            valveDesk.mount();
            bodyPanel.add(valveDesk, BorderLayout.CENTER);
        } else {
            bodyPanel.remove(valveDesk);
            // A component has one parent, so the heads, controls and hints that the valve desk may
            // hold are added back to their cards one by one.
            frequencyCard.add(leftHead, BorderLayout.NORTH);
            frequencyCard.add(leftControl, BorderLayout.CENTER);
            frequencyCard.add(hint, BorderLayout.SOUTH);
            volumeCard.add(volumeGroup, BorderLayout.NORTH);
            volumeCard.add(volumeDial, BorderLayout.CENTER);
            volumeCard.add(volumeHintLabel, BorderLayout.SOUTH);
            bodyPanel.add(instrumentPanel, BorderLayout.CENTER);
            bodyPanel.add(settingsPanel, BorderLayout.SOUTH);
        }
        bodyPanel.revalidate();
        bodyPanel.repaint();
    }

    /**
     * Walks the component tree depth-first, recolouring each node by type; the order of the checks
     * matters, since Surface must be tested before the generic JPanel case or cards would take the
     * page background.
     */
    private void recolor(Component component) {
        if (component instanceof Controls.Button button) button.palette(Controls.PANEL, Controls.INK, Controls.BORDER);
        else if (component instanceof JLabel label) label.setForeground("ink".equals(label.getClientProperty("inkRole")) ? Controls.INK : Controls.MUTED);
        else if (component instanceof ControlHelp tooltip) tooltip.setForeground(Controls.MUTED);
        else if (component instanceof JTextField field) {
            field.setBackground(Controls.PANEL); field.setForeground(Controls.INK); field.setCaretColor(Controls.INK);
            field.setSelectionColor(Controls.ACCENT); field.setSelectedTextColor(Controls.theme.onPrimary());
        } else if (component instanceof JCheckBox || component instanceof JRadioButton) component.setForeground(Controls.INK);
        else if (component instanceof Controls.Surface) component.setBackground(Controls.PANEL);
        else if (component instanceof JPanel || component instanceof JViewport) component.setBackground(Controls.BG);
        if (component instanceof Container container) for (Component child : container.getComponents()) recolor(child);
    }

    private void setVolume(double percent) {
        if (!Double.isFinite(percent)) return;
        // Clamps to 0–100 and rounds to tenths: 12.345 becomes 123.45, then 123, then 12.3 %, and
        // audio.volume is 0.123.
        double stepped = Math.round(Math.max(0, Math.min(100, percent)) * 10) / 10.0;
        audio.volume = stepped / 100.0;
        if (valveDesk != null) valveDesk.setLevel(audio.volume);
        String value = volumeFormat.format(stepped);
        // Skips setText when the formatted text is unchanged.
        if (!value.equals(volumeReadout.getText())) volumeReadout.setText(value);
        volumeDial.showValue(stepped);
        wakeAnimation();
    }

    /**
     * Registers help texts and the action, item and document listeners; the constructor calls it
     * before the first setMode, so the controls react from the start.
     */
    private void wireControls() {
        help.bind(toneTab, "Постоянный тон. Выберите частоту регулятором, точным вводом или кнопкой внизу.");
        help.bind(sweepTab, "Свип-тон плавно проходит от начальной до конечной частоты за заданное время.");
        help.bind(noiseTab, "Белый и розовый шум в диапазоне от 20 Гц до 20 кГц. Вид шума можно менять на ходу.");
        help.bind(whiteNoise, "Белый шум даёт равную мощность на каждый герц. Нажмите карточку, чтобы выбрать.");
        help.bind(pinkNoise, "Розовый шум даёт равную мощность в каждой октаве. Нажмите карточку, чтобы выбрать.");
        help.bind(fullscreen, fullscreen.getToolTipText());
        help.bind(themePicker, "Выбрать стандартную тему с осциллограммой или ламповый усилитель. Звук сохранится.");
        for (Component part : themePicker.getComponents()) if (part instanceof JButton button) help.bind(button, themePicker.getToolTipText());
        help.bind(dial, "Потяните по кругу, прокрутите колесо или нажмите стрелку. Щелчок по регулятору открывает точный ввод в герцах.");
        help.bind(readout, "Нажмите на число, чтобы ввести частоту от 20 до 20 000 Гц.");
        help.bind(decrease, "Уменьшить частоту тона на 1 Гц.");
        help.bind(increase, "Увеличить частоту тона на 1 Гц.");
        help.bind(volumeDial, "Потяните по кругу для изменения громкости. Колесо и стрелки меняют её на 0,1 %. Щелчок открывает точный ввод.");
        help.bind(volumeDown, "Снизить уровень сигнала на 0,1 процентного пункта.");
        help.bind(volumeUp, "Повысить уровень сигнала на 0,1 процентного пункта.");
        help.bind(volumeReadout, "Нажмите на число, чтобы ввести громкость от 0 до 100 % с точностью до десятых.");
        help.bind(from, "Частота, с которой начинается проход. Введите от 20 до 20 000 Гц.");
        help.bind(to, "Частота, на которой заканчивается проход. Она может быть выше или ниже начальной.");
        help.bind(duration, "Длительность прохода в одну сторону — от 1 до 600 секунд.");
        help.bind(swap, "Поменять местами начальную и конечную частоты свипа.");
        help.bind(logarithmic, "Во включённом режиме каждая октава занимает одинаковое время. В линейном частота меняется на равное число герц в секунду.");
        help.bind(repeat, "Повторять проходы вперёд и обратно до остановки. Выключите для одного прохода.");
        help.bind(scroll.getVerticalScrollBar(), "Прокрутите окно, чтобы увидеть остальные настройки.");
        help.bind(play, "Начать воспроизведение выбранного сигнала.");
        volumeDial.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toneTab.addActionListener(event -> setMode(Mode.TONE));
        sweepTab.addActionListener(event -> setMode(Mode.SWEEP));
        noiseTab.addActionListener(event -> setMode(Mode.NOISE));
        whiteNoise.addItemListener(event -> { if (whiteNoise.isSelected()) selectNoise(NoiseGenerator.Color.WHITE); });
        pinkNoise.addItemListener(event -> { if (pinkNoise.isSelected()) selectNoise(NoiseGenerator.Color.PINK); });
        // Steps ±1 Hz from the current audio frequency; setFrequency clamps, so pressing minus at
        // 20 Hz stays at 20.
        decrease.addActionListener(event -> setFrequency(audio.frequency - 1));
        increase.addActionListener(event -> setFrequency(audio.frequency + 1));
        readout.addActionListener(event -> exactEntry());
        swap.addActionListener(event -> {
            String start = from.getText();
            from.setText(to.getText()); to.setText(start);
        });
        repeat.addActionListener(event -> updateSummary());
        volumeReadout.addActionListener(event -> exactEntry(true));
        // audio.volume is a fraction while the steps are percentage points: 0.123 becomes 12.3 −
        // 0.1; rounding in setVolume removes floating error and leaves 12.2.
        volumeDown.addActionListener(event -> setVolume(audio.volume * 100 - 0.1));
        volumeUp.addActionListener(event -> setVolume(audio.volume * 100 + 0.1));
        play.addActionListener(event -> { if (active) stop(); else start(); });
        // Every edit of the start field calls previewSweepStart, so the dial follows valid input
        // while a sweep is idle.
        from.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { previewSweepStart(); }
            @Override public void removeUpdate(DocumentEvent event) { previewSweepStart(); }
            @Override public void changedUpdate(DocumentEvent event) { previewSweepStart(); }
        });
        // Enter in any sweep field starts playback when idle, after the same validation as the
        // play button.
        for (JTextField field : List.of(from, to, duration)) field.addActionListener(event -> { if (!active) start(); });
    }

    /**
     * Repeated selection of the same colour is ignored; during playback, but not while stopping,
     * the new colour is handed to the audio object so the noise changes without restarting.
     */
    private void selectNoise(NoiseGenerator.Color type) {
        if (noiseColor == type) return;
        noiseColor = type;
        if (active && !stopping) {
            audio.requestedNoise = type;
        }
        hint.setText(type.description);
        scope.setNoiseColor(type);
        updatePlayback();
    }

    private void styleTabs() {
        // Highlights the tab of the current mode and dims the others.
        Controls.Button selected = switch (mode) { case TONE -> toneTab; case SWEEP -> sweepTab; case NOISE -> noiseTab; };
        for (Controls.Button tab : List.of(toneTab, sweepTab, noiseTab)) {
            tab.palette(tab == selected ? Controls.BORDER : Controls.PANEL, tab == selected ? Controls.INK : Controls.MUTED, null);
        }
    }

    private void setMode(Mode next) {
        // Returns silently during playback; the tabs are disabled then as well.
        if (active) return;
        mode = next;
        adjustNoiseLayout();
        boolean sweep = mode == Mode.SWEEP;
        boolean noise = mode == Mode.NOISE;
        String card = noise ? "noise" : "frequency";
        ((CardLayout) leftHead.getLayout()).show(leftHead, card);
        ((CardLayout) leftControl.getLayout()).show(leftControl, card);
        scope.setNoiseColor(noise ? noiseColor : null);
        sweepPanel.setVisible(sweep);
        presets.setVisible(mode == Mode.TONE);
        // Noise mode hides the whole settings column, tone mode shows only the presets, and sweep
        // mode shows only the sweep form.
        settingsPanel.setVisible(!noise);
        hint.setVisible(true);
        hint.setText(noise ? noiseColor.description
                : sweep
                ? "Частота меняется автоматически по параметрам свипа"
                : "Поверните регулятор · нажмите для точного ввода");
        decrease.setVisible(!sweep);
        increase.setVisible(!sweep);
        readout.setFocusable(!sweep);
        help.describe(readout, sweep
                ? "Текущая частота свип-тона. Границы задаются в параметрах прохода."
                : "Нажмите на число, чтобы ввести частоту от 20 до 20 000 Гц.");
        help.describe(dial, sweep
                ? "Регулятор показывает текущую частоту автоматического прохода."
                : "Потяните по кругу, прокрутите колесо или используйте стрелки. Нажмите для точного ввода в герцах.");
        readout.setCursor(Cursor.getPredefinedCursor(sweep ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        dial.setEnabled(!sweep);
        dial.setFocusable(!sweep);
        dial.setCursor(Cursor.getPredefinedCursor(sweep ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        scroll.revalidate();
        styleTabs();
        // The tone frequency is restored first; in sweep mode previewSweepStart then replaces the
        // display with the start field, which is why the two calls come in this order.
        setFrequency(manualFrequency);
        previewSweepStart();
        updateSummary();
        updatePlayback();
        // Scrolls back to the top, because the new mode can change the body height.
        scroll.getVerticalScrollBar().setValue(0);
    }

    private void previewSweepStart() {
        // Runs only while idle in sweep mode; text that does not parse or lies outside 20–20 000
        // Hz leaves the dial alone, so half-typed values such as "2" are skipped.
        if (mode != Mode.SWEEP || active) return;
        double selected = parse(from.getText());
        if (selected >= 20 && selected <= 20_000) setFrequency(selected);
    }

    private void setFrequency(double hz) {
        // Clamps to 20–20 000 Hz; only tone mode records the value in manualFrequency, so sweep
        // previews do not replace the saved tone frequency.
        audio.frequency = Math.max(20, Math.min(20_000, hz));
        if (mode == Mode.TONE) manualFrequency = audio.frequency;
        showFrequency();
        wakeAnimation();
    }

    private void showFrequency() {
        double frequency = audio.frequency;
        // The readout changes only when the value rounded to tenths changes: 1234.56 Hz gives
        // 12346 tenths and shows "1 234,6" with a non-breaking space.
        long tenths = Math.round(frequency * 10);
        if (displayedTenths != tenths) {
            displayedTenths = tenths;
            readout.setText(frequencyFormat.format(tenths / 10.0));
        }
        dial.showValue(frequency);
    }

    private void wakeAnimation() {
        // Keeps the timer off while closing, hidden or minimized, and starts it otherwise;
        // previousFrame is reset on each restart.
        if (closing || !isShowing() || (getExtendedState() & ICONIFIED) != 0) {
            refresh.stop();
            return;
        }
        if (!refresh.isRunning()) {
            previousFrame = System.nanoTime();
            refresh.start();
        }
    }

    /**
     * One animation tick: it measures elapsed seconds, follows a running sweep in the readout and
     * status, advances the dials and visible indicators, and stops the timer when nothing reports
     * further motion.
     */
    private void animate() {
        long now = System.nanoTime();
        double seconds = (now - previousFrame) / 1_000_000_000.0;
        previousFrame = now;
        boolean running = active && !stopping;
        if (running && mode == Mode.SWEEP) {
            showFrequency();
            // Reads the direction flag from the audio object and changes the status label only
            // when the text differs.
            String sweepStatus = audio.rising ? "↑  ЧАСТОТА РАСТЁТ" : "↓  ЧАСТОТА СНИЖАЕТСЯ";
            if (!sweepStatus.equals(status.getText())) status.setText(sweepStatus);
        }
        // The single | evaluates both sides, so every dial advances on each tick even when the
        // first already reports motion.
        boolean moving = dial.animate(seconds) | volumeDial.animate(seconds);
        if (mode == Mode.NOISE) moving |= whiteNoise.animate(seconds) | pinkNoise.animate(seconds);
        if (valveMounted) moving |= valveDesk.animate(seconds);
        else if (!running || !scope.getVisibleRect().isEmpty())
            moving |= mode == Mode.NOISE ? scope.updateNoise(audio, running) : scope.update(audio.frequency, audio.volume, running, seconds);
        // A running sweep keeps the timer alive even when no indicator moves, because the
        // frequency keeps changing.
        if (!moving && !(running && mode == Mode.SWEEP)) refresh.stop();
    }

    /**
     * Formats with a comma as decimal separator and a non-breaking space for grouping, for example
     * 20000 with "#,##0.#" becomes "20 000"; parse accepts that form back.
     */
    static DecimalFormat russianNumber(String pattern) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('\u00a0');
        return new DecimalFormat(pattern, symbols);
    }

    private void start() {
        // Sweep values are checked in order start, end, duration; the first invalid one marks its
        // field and returns before active is set, so nothing plays.
        WindowsAudio.Sweep sweep = null;
        if (mode == Mode.SWEEP) {
            double startHz = validate(from, 20, 20_000, "Начальная частота — от 20 до 20 000 Гц");
            if (Double.isNaN(startHz)) return;
            double endHz = validate(to, 20, 20_000, "Конечная частота — от 20 до 20 000 Гц");
            if (Double.isNaN(endHz)) return;
            double seconds = validate(duration, 1, 600, "Длительность — от 1 до 600 секунд");
            if (Double.isNaN(seconds)) return;
            // In sweep mode setFrequency leaves manualFrequency untouched while showing the start
            // point.
            updateSummary(); setFrequency(startHz);
            sweep = new WindowsAudio.Sweep(startHz, endHz, seconds, logarithmic.isSelected(), repeat.isSelected());
        }
        // active is set before audio.start so that updatePlayback already disables the inputs and
        // tabs and shows the stop label.
        active = true; updatePlayback();
        audio.start(sweep, mode == Mode.NOISE ? noiseColor : null, error -> SwingUtilities.invokeLater(() -> {
            // Runs once playback has ended, on the event thread: it clears both flags, disposes if
            // a close is pending, and otherwise refreshes the display and reports a failure in a
            // modal notice.
            active = false; stopping = false;
            if (closing) { dispose(); return; }
            showFrequency(); updatePlayback();
            if (error != null) {
                modalOpen = true;
                try {
                    showNotice("Ошибка звука", Controls.label("Не удалось воспроизвести звук. Проверьте устройство вывода Windows.", 14, Controls.INK));
                } finally {
                    modalOpen = false;
                }
            }
        }));
    }

    /**
     * The stopping flag keeps repeated stop requests from reaching the audio object again; the
     * play button stays disabled until the audio callback clears the flag.
     */
    private void stop() { if (stopping) return; stopping = true; audio.stop(); play.setEnabled(false); wakeAnimation(); }

    /**
     * Enables the sweep inputs and tabs only while idle, keeps play disabled while stopping, and
     * sets the play button text, icon, colours and help plus the status line from active and mode.
     */
    private void updatePlayback() {
        for (Component component : List.of(from, to, duration, logarithmic, repeat, swap, toneTab, sweepTab, noiseTab)) {
            component.setEnabled(!active);
        }
        play.setEnabled(!stopping);
        play.setText(active ? "Остановить" : switch (mode) {
            case TONE -> "Воспроизвести тон";
            case SWEEP -> "Запустить свип-тон";
            case NOISE -> "Воспроизвести " + noiseColor.title.toLowerCase(Locale.ROOT);
        });
        help.describe(play, active
                ? "Плавно остановить звук и вернуться к настройкам."
                : switch (mode) {
                    case TONE -> "Включить постоянный тон с выбранными частотой и громкостью.";
                    case SWEEP -> "Начать проход между заданными частотами. Переключатель «Туда-обратно» включает повтор.";
                    case NOISE -> "Включить " + noiseColor.title.toLowerCase(Locale.ROOT) + ". Во время воспроизведения можно менять вид шума и громкость.";
                });
        play.setIcon(Controls.playbackIcon(active));
        play.palette(active ? Controls.ACCENT.darker().darker() : Controls.CREAM, active ? Color.WHITE : Controls.theme.onPrimary(), active ? Controls.BORDER : null);
        status.setText(active
                ? (mode == Mode.SWEEP ? "↕  СВИП-ТОН" : "●  СИГНАЛ АКТИВЕН")
                : READY);
        status.setForeground(active ? Controls.ACCENT : Controls.MUTED);
        wakeAnimation();
    }

    private double validate(JTextField field, double min, double max, String reason) {
        // parse returns NaN for bad text, and isFinite rejects it; on failure the field is focused
        // and selected and the reason replaces the sweep summary, which updateSummary restores
        // later.
        double value = parse(field.getText());
        if (Double.isFinite(value) && value >= min && value <= max) return value;
        field.requestFocusInWindow();
        field.selectAll();
        status.setText("Проверьте параметры свипа");
        status.setForeground(Controls.ACCENT);
        rangeSummary.setText(reason);
        rangeSummary.setForeground(Controls.INK);
        return Double.NaN;
    }

    private void exactEntry() { exactEntry(false); }

    private void exactEntry(boolean volume) {
        // A frequency entry is offered only in tone mode, while a volume entry works in every
        // mode.
        if (!volume && mode != Mode.TONE) return;
        String original = volume
                ? volumeFormat.format(audio.volume * 100)
                : russianNumber("0.######").format(audio.frequency);
        JTextField field = Controls.number(original, volume ? "Громкость, %" : "Частота, Гц");
        field.setPreferredSize(new Dimension(350, 48));
        Controls.Button ok = new Controls.Button("Применить", 12);
        ok.palette(Controls.CREAM, Controls.BG, null);
        Controls.Button cancel = new Controls.Button("Отмена", 12);
        JLabel message = Controls.label(" ", 11, Controls.ACCENT);
        JDialog dialog = new JDialog(this,
                volume ? "Громкость · 0–100 % · шаг 0,1" : "Частота · 20–20 000 Гц", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel content = column();
        content.setOpaque(true); content.setBackground(Controls.BG); content.setBorder(new EmptyBorder(16, 20, 16, 20));
        addRow(content, field, 48); addRow(content, message, 24);
        JPanel actions = new JPanel(new GridLayout(1, 2, 8, 0));
        actions.setOpaque(false); actions.add(cancel); actions.add(ok);
        addRow(content, actions, 40);
        ControlHelp dialogHelp = new ControlHelp();
        dialogHelp.setFallback("Enter — применить. Esc — отменить.");
        dialogHelp.bind(field, volume
                ? "Введите громкость в процентах, например 12,5. Enter — применить."
                : "Введите частоту в герцах, например 440 или 1 234,5. Enter — применить.");
        dialogHelp.bind(ok, "Сохранить введённое значение и закрыть окно.");
        dialogHelp.bind(cancel, "Закрыть окно с прежним значением. Можно нажать Esc.");
        addRow(content, dialogHelp, 48);
        ok.addActionListener(event -> {
            double value = parse(field.getText());
            if (Double.isFinite(value) && value >= (volume ? 0 : 20) && value <= (volume ? 100 : 20_000)) {
                // Unchanged text applies nothing, so accepting the dialog does not re-round or
                // move the current value.
                if (!field.getText().equals(original)) {
                    if (volume) setVolume(value);
                    else setFrequency(value);
                }
                dialog.dispose();
            } else {
                message.setText(volume ? "Введите громкость от 0 до 100 %" : "Введите частоту от 20 до 20 000 Гц");
                field.selectAll(); field.requestFocusInWindow();
            }
        });
        field.addActionListener(event -> ok.doClick());
        cancel.addActionListener(event -> dialog.dispose());
        dialog.setContentPane(content);
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setResizable(false); dialog.pack(); dialog.setLocationRelativeTo(this);
        // Focus is requested after the dialog becomes visible, since setVisible blocks this method
        // until the modal dialog closes.
        field.selectAll(); SwingUtilities.invokeLater(field::requestFocusInWindow);
        modalOpen = true;
        // modalOpen stays true for the whole blocking call and is cleared even if it throws, so
        // losing focus to the dialog does not stop playback.
        try { dialog.setVisible(true); } finally { modalOpen = false; }
    }

    private void privacy() {
        JEditorPane text = new JEditorPane();
        text.setEditable(false);
        // The HTML text is loaded as UTF-8 from privacy.html next to this class; a read error
        // shows a fixed message instead.
        try (var input = ToneStudio.class.getResourceAsStream("privacy.html")) {
            text.setContentType("text/html");
            text.setText(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            text.setCaretPosition(0);
        } catch (IOException exception) {
            text.setText("Не удалось открыть текст политики конфиденциальности.");
        }
        JScrollPane scroller = new JScrollPane(text);
        scroller.setPreferredSize(new Dimension(470, 435));
        modalOpen = true;
        try { showNotice("Политика конфиденциальности", scroller); }
        finally { modalOpen = false; }
    }

    /**
     * Shows a modal dialog with the given content and a close button that is also the default
     * button; Esc closes it too.
     */
    private void showNotice(String title, JComponent content) {
        JDialog dialog = new JDialog(this, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel body = new JPanel(new BorderLayout(0, 12)); body.setBorder(new EmptyBorder(14, 18, 12, 18)); body.setBackground(Controls.BG);
        body.add(content, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout(12, 0)); footer.setOpaque(false);
        Controls.Button close = new Controls.Button("Закрыть", 12); close.setPreferredSize(new Dimension(102, 42));
        close.addActionListener(event -> dialog.dispose());
        ControlHelp dialogHelp = new ControlHelp();
        dialogHelp.setFallback("Esc — вернуться к генератору.");
        dialogHelp.bind(close, "Закрыть это окно и вернуться к генератору.");
        // For scrolled content the scroll bar and its arrow buttons get help texts as well.
        if (content instanceof JScrollPane pane) {
            dialogHelp.bind(pane.getVerticalScrollBar(), "Прокрутите, чтобы прочитать документ целиком.");
            for (JScrollBar bar : List.of(pane.getVerticalScrollBar(), pane.getHorizontalScrollBar())) {
                for (Component part : bar.getComponents()) if (part instanceof JButton button) dialogHelp.bind(button, "Прокрутить текст на один шаг в направлении стрелки.");
            }
        }
        footer.add(dialogHelp, BorderLayout.CENTER); footer.add(close, BorderLayout.EAST); body.add(footer, BorderLayout.SOUTH);
        dialog.setContentPane(body); dialog.getRootPane().setDefaultButton(close);
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack(); dialog.setLocationRelativeTo(this); dialog.setVisible(true);
    }

    @Override public void dispose() {
        // The guard makes repeated calls harmless, for example from both the close timer and the
        // audio callback; the last tone frequency is saved before the frame is released.
        if (!isDisplayable()) return;
        refresh.stop(); audio.stop(); preferences.putDouble("frequency", manualFrequency); super.dispose();
    }

    private void updateSummary() {
        rangeSummary.setText(repeat.isSelected()
                ? "Непрерывный цикл вверх и вниз"
                : "Один проход от начальной до конечной частоты");
        rangeSummary.setForeground(Controls.MUTED);
    }

    private static double parse(String text) {
        // Accepts a comma or a dot as decimal mark; non-breaking and narrow non-breaking spaces
        // are turned into plain spaces first.
        try {
            text = text.replace('\u00a0', ' ').replace('\u202f', ' ').trim();
            // Spaces are accepted only as thousands separators.
            if (text.contains(" ")) {
                // "1 234,5" matches the grouping pattern and becomes 1234.5, while "12 34" does
                // not match and gives NaN.
                if (!text.matches("[+-]?\\d{1,3}(?: \\d{3})+(?:[.,]\\d+)?")) return Double.NaN;
                text = text.replace(" ", "");
            }
            return Double.parseDouble(text.replace(',', '.'));
        }
        catch (NumberFormatException exception) { return Double.NaN; }
    }

    /**
     * A muted caption linked to its field, 20 px tall, above a 46 px field.
     */
    private static JPanel fieldGroup(String title, JTextField field) {
        JPanel group = column();
        JLabel label = Controls.label(title, 12, Controls.MUTED);
        label.setLabelFor(field);
        addRow(group, label, 20); addRow(group, field, 46);
        return group;
    }

    /**
     * Transparent panel that stacks its children vertically.
     */
    private static JPanel column() { JPanel panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setOpaque(false); return panel; }

    /**
     * Gives the component a fixed preferred size and centres it in a GridBagLayout panel without
     * stretching it.
     */
    private static JPanel centered(JComponent component, int width, int height) {
        JPanel panel = new JPanel(new GridBagLayout()); panel.setOpaque(false);
        component.setPreferredSize(new Dimension(width, height));
        panel.add(component); return panel;
    }

    /**
     * Pins the height in all three size hints and leaves the width free, so BoxLayout stretches
     * the row across but never changes its height.
     */
    private static void addHeight(JComponent component, int height) {
        component.setMinimumSize(new Dimension(0, height));
        component.setPreferredSize(new Dimension(component.getPreferredSize().width, height));
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        component.revalidate();
    }

    /**
     * Fixes the row height and left-aligns the row, since BoxLayout lines children up by their
     * alignmentX.
     */
    private static void addRow(JPanel parent, JComponent component, int height) {
        addHeight(component, height); component.setAlignmentX(LEFT_ALIGNMENT); parent.add(component);
    }

    /**
     * Sets UIManager defaults from the current Controls colours; it runs at startup and again on
     * every theme change, so dialogs made afterwards match the theme.
     */
    private static void configureDialogs() {
        UIManager.put("OptionPane.background", Controls.BG);
        UIManager.put("Panel.background", Controls.BG);
        UIManager.put("OptionPane.messageForeground", Controls.INK);
        UIManager.put("Label.foreground", Controls.INK);
        UIManager.put("OptionPane.okButtonText", "Закрыть");
        UIManager.put("OptionPane.cancelButtonText", "Отмена");
    }
}

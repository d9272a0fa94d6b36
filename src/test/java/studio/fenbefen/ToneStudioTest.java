/*
 * Exercises each feature of ToneStudio end to end. The tests click real buttons, send synthetic
 * key, mouse, focus and window events, type into fields and set a dial's accessible value. They
 * then check the shown text, the WindowsAudio engine's frequency, volume and played-frame count,
 * and the preferences node. Everything runs through StudioHarness, so each step happens on the
 * event thread and each open starts from an empty preferences node unless the test fills it first.
 * Numbers are shown with a no-break space between thousands and a comma before the decimals.
 */
package studio.fenbefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** One test for each job of the window, through its real controls. */
class ToneStudioTest extends StudioHarness {
    /**
     * Status text when nothing is playing, expected after every stop.
     */
    private static final String READY = "●  ГОТОВ К ВОСПРОИЗВЕДЕНИЮ";

    private String text(String name) {
        // The named field must be a JLabel or an AbstractButton; anything else throws
        // ClassCastException.
        return edt(() -> { Object part = field(name); return part instanceof JLabel label ? label.getText() : ((AbstractButton) part).getText(); });
    }

    private void preset(String title) { act(() -> button(studio, title).doClick()); }

    private void press(String name, int code) {
        act(() -> {
            Component part = field(name);
            // A KEY_PRESSED event with no modifiers and an undefined character is dispatched
            // straight to the component, so it reaches the component's key listeners without the
            // component needing focus.
            part.dispatchEvent(new KeyEvent(part, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
        });
    }

    private void type(String name, String value) { act(() -> this.<JTextField>field(name).setText(value)); }

    private boolean active() { return field("active"); }

    @Test
    void startRestoresSavedFrequencyAndTheme() {
        // Values are stored before open so the window finds them when it starts.
        preferences.putDouble("frequency", 1234.5);
        preferences.put("theme", Theme.TUBE.name());
        open();
        assertEquals(1234.5, audio().frequency);
        // 1234.5 is shown as "1 234,5", with a no-break space as the group separator.
        assertEquals("1\u00a0234,5", text("readout"));
        assertTrue(this.<Boolean>field("valveMounted"));
        act(studio::dispose);

        // getDouble reads the string "NaN" as NaN, and PLAID is not a Theme. The window must
        // reject both and fall back to 440 Hz and STUDIO, without the valve desk.
        preferences.put("frequency", "NaN");
        preferences.put("theme", "PLAID");
        open();
        assertEquals(440, audio().frequency);
        assertSame(Theme.STUDIO, edt(() -> this.<JComboBox<Theme>>field("themePicker").getSelectedItem()));
        assertFalse(this.<Boolean>field("valveMounted"));
    }

    @Test
    void playSendsToneToTheDeviceUntilStopOrEscape() {
        open();
        click("play");
        // Waits until audio frames actually reach the device, rather than checking only that the
        // button changed.
        await("tone frames played", () -> audio().playedFrames > 9_600);
        assertEquals("Остановить", text("play"));
        assertEquals("●  СИГНАЛ АКТИВЕН", text("status"));
        // Escape, through its root-pane binding, stops the tone and restores the button label, the
        // ready status and an enabled play button.
        key(KeyEvent.VK_ESCAPE);
        await("stop after Esc", () -> !active());
        assertEquals("Воспроизвести тон", text("play"));
        assertEquals(READY, text("status"));
        assertTrue(edt(() -> this.<AbstractButton>field("play").isEnabled()));

        // The same button then starts and stops playback a second time, and no error dialog may
        // have appeared.
        click("play");
        await("second tone", () -> active() && audio().playedFrames > 4_800);
        click("play");
        await("stop after the button", () -> !active());
        assertNull(edt(StudioHarness::showingDialog), "an audio error was reported");
    }

    @Test
    void frequencyButtonsPresetsAndDialKeysStayInRange() {
        open();
        click("increase");
        // Each button step is 1 Hz.
        assertEquals(441, audio().frequency);
        click("decrease");
        assertEquals(440, audio().frequency);
        preset("1 кГц");
        assertEquals("1\u00a0000", text("readout"));
        press("dial", KeyEvent.VK_RIGHT);
        // One arrow press on the dial multiplies the frequency by 1000^0.002, about 1.0139, so
        // 1000 Hz becomes 1013.9 Hz.
        assertEquals(1000 * Math.pow(1000, .002), audio().frequency, 1e-9);
        assertEquals("1\u00a0013,9", text("readout"));

        preset("20 Гц");
        click("decrease");
        press("dial", KeyEvent.VK_LEFT);
        // At 20 Hz both decrease and the left arrow stay at the bottom limit. At 20 kHz increase
        // stays at the top.
        assertEquals(20, audio().frequency);
        preset("20 кГц");
        click("increase");
        assertEquals(20_000, audio().frequency);
        assertEquals("20\u00a0000", text("readout"));
    }

    @Test
    void volumeStepsRoundToTenthsWithinBounds() {
        open();
        for (int step = 0; step < 3; step++) click("volumeUp");
        click("volumeDown");
        // Three steps up and one down leave the volume at 15.2 %. The volume is held as a
        // fraction, so it is scaled by 100 for the comparison.
        assertEquals(15.2, audio().volume * 100, 1e-9);
        assertEquals("15,2", text("volumeReadout"));

        var dial = edt(() -> this.<Dial>field("volumeDial").getAccessibleContext().getAccessibleValue());
        // The dial's accessible value is in percent. 12.345 is rounded to a tenth, 12.3 %, and
        // stored as 0.123. The await covers any delay before the readout changes.
        act(() -> dial.setCurrentAccessibleValue(12.345));
        await("volume from the dial", () -> "12,3".equals(text("volumeReadout")));
        assertEquals(.123, audio().volume, 1e-12);
        act(() -> dial.setCurrentAccessibleValue(100));
        await("full volume", () -> audio().volume == 1);
        // Volume stays between 0 and 100 %: steps past either end leave it unchanged, and at the
        // bottom the readout shows "0,0".
        click("volumeUp");
        assertEquals(1, audio().volume);
        act(() -> dial.setCurrentAccessibleValue(0));
        await("silence", () -> audio().volume == 0);
        click("volumeDown");
        assertEquals(0, audio().volume);
        assertEquals("0,0", text("volumeReadout"));
    }

    private JDialog entry(String readout, String value) {
        // The readout is a button whose click opens a modal entry dialog. The first text field in
        // that dialog receives the value, and then Применить is clicked.
        JDialog dialog = modal(() -> this.<AbstractButton>field(readout).doClick());
        act(() -> {
            find(dialog, JTextField.class, field -> true).setText(value);
            button(dialog, "Применить").doClick();
        });
        return dialog;
    }

    private boolean says(JDialog dialog, String message) {
        return edt(() -> find(dialog, JLabel.class, label -> message.equals(label.getText())) != null);
    }

    @Test
    void exactEntryAppliesValidValuesAndRefusesBadOnes() {
        open();
        // An accepted value closes the dialog, so it is no longer displayable.
        assertFalse(edt(entry("readout", "1 234,5")::isDisplayable));
        assertEquals(1234.5, audio().frequency);

        // "12 34" has a digit group of two, which parse refuses. The dialog stays open with the
        // range message, and after Отмена the frequency keeps its earlier value.
        JDialog refused = entry("readout", "12 34");
        assertTrue(edt(refused::isShowing));
        assertTrue(says(refused, "Введите частоту от 20 до 20 000 Гц"));
        act(() -> button(refused, "Отмена").doClick());
        assertEquals(1234.5, audio().frequency);

        assertFalse(edt(entry("volumeReadout", "12,5")::isDisplayable));
        assertEquals(12.5, audio().volume * 100, 1e-9);
        // 101 is above the 100 % limit and is refused the same way.
        JDialog tooLoud = entry("volumeReadout", "101");
        assertTrue(says(tooLoud, "Введите громкость от 0 до 100 %"));
        act(() -> button(tooLoud, "Отмена").doClick());
        assertEquals(12.5, audio().volume * 100, 1e-9);
    }

    private void refusedSweep(String reason) {
        // A refused sweep leaves playback off and names the offending field in the range summary.
        click("play");
        assertFalse(active());
        assertEquals("Проверьте параметры свипа", text("status"));
        assertEquals(reason, text("rangeSummary"));
    }

    @Test
    void sweepChecksItsFieldsSwapsAndRunsOnePass() {
        open();
        click("sweepTab");
        type("from", "abc");
        refusedSweep("Начальная частота — от 20 до 20 000 Гц");
        type("from", "2000");
        type("to", "30000");
        refusedSweep("Конечная частота — от 20 до 20 000 Гц");
        type("to", "200");
        type("duration", "0");
        refusedSweep("Длительность — от 1 до 600 секунд");

        type("duration", "1");
        // Swap exchanges the two fields, so the sweep now runs upward from 200 to 2000 Hz.
        click("swap");
        assertEquals("200", edt(() -> this.<JTextField>field("from").getText()));
        assertEquals("2000", edt(() -> this.<JTextField>field("to").getText()));
        // The repeat control is clicked before playing. After that the sweep is expected to make
        // one pass, stop on its own and return to the ready status.
        click("repeat");
        click("play");
        // Waiting for a frequency above 500 Hz together with the rising status shows the sweep is
        // moving upward. The frequency must stay at or below the 2000 Hz end.
        await("rising sweep", () -> audio().frequency > 500 && "↑  ЧАСТОТА РАСТЁТ".equals(text("status")));
        assertTrue(audio().frequency <= 2000);
        await("one pass ends by itself", () -> !active());
        assertEquals(READY, text("status"));
    }

    /** Pink noise keeps neighbouring samples alike: its lag-one correlation stays above 0.5, white's below 0.37. */
    private boolean pinkTrace() {
        // Copies one engine block of the noise now playing. lagged / power estimates the
        // correlation between each sample and the one before it, and 0.43 lies between the two
        // colours' bounds.
        var trace = new short[WindowsAudio.BLOCK_SIZE];
        audio().copyNoiseTrace(trace);
        double power = 0, lagged = 0;
        for (int n = 1; n < trace.length; n++) {
            power += (double) trace[n] * trace[n];
            lagged += (double) trace[n] * trace[n - 1];
        }
        return lagged / power > .43;
    }

    @Test
    void noisePlaysAndSwitchesColourLive() {
        open();
        click("noiseTab");
        assertEquals("Воспроизвести белый шум", text("play"));
        click("play");
        await("white noise played", () -> audio().playedFrames > 4_800);
        assertFalse(pinkTrace());
        // The colour is switched while playing. The engine's trace turns pink without a restart,
        // frames keep coming, and playback stays active with no error dialog.
        click("pinkNoise");
        await("the engine plays pink", this::pinkTrace);
        long before = audio().playedFrames;
        await("pink noise played", () -> audio().playedFrames > before + 9_600);
        assertTrue(active());
        assertNull(edt(StudioHarness::showingDialog));
    }

    /**
     * Reads the private caption field of the scope component.
     */
    private String caption() { return edt(() -> read(field("scope"), "caption")); }

    @Test
    void scopeCaptionGivesTimePerDivisionAndNoiseZoom() {
        open();
        // One division is 1 ms at 440 Hz, 0.5 ms at 1 kHz and 2 ms at 315 Hz. With noise playing,
        // the scale is 0.531 ms per division and the trace is magnified four times vertically.
        await("1 ms at 440 Hz", () -> "1 мс/дел. · ОСТАНОВЛЕН".equals(caption()));
        preset("1 кГц");
        await("0.5 ms at 1 kHz", () -> "0,5 мс/дел. · ОСТАНОВЛЕН".equals(caption()));
        preset("315 Гц");
        await("2 ms at 315 Hz", () -> "2 мс/дел. · ОСТАНОВЛЕН".equals(caption()));
        click("noiseTab");
        click("play");
        await("zoomed noise", () -> "0,531 мс/дел. · по вертикали ×4 · БЕЛЫЙ ШУМ".equals(caption()));
    }

    @Test
    void tubeThemeMountsTheValveDeskAndStandardPutsCardsBack() {
        open();
        JComboBox<Theme> picker = field("themePicker");
        ValveDesk desk = field("valveDesk");
        // Choosing TUBE puts the valve desk into the body panel and saves the theme name at once.
        // The tube glow then has to rise above zero.
        act(() -> picker.setSelectedItem(Theme.TUBE));
        assertSame(field("bodyPanel"), edt(desk::getParent));
        assertEquals("TUBE", preferences.get("theme", null));
        await("glowing tubes", () -> desk.glow() > 0);

        // Back on STUDIO the desk is removed, and the panels, the left heading and the volume dial
        // return to their standard parents. STUDIO is saved.
        act(() -> picker.setSelectedItem(Theme.STUDIO));
        assertNull(edt(desk::getParent));
        assertSame(field("bodyPanel"), edt(() -> this.<Component>field("instrumentPanel").getParent()));
        assertSame(field("bodyPanel"), edt(() -> this.<Component>field("settingsPanel").getParent()));
        assertSame(field("frequencyCard"), edt(() -> this.<Component>field("leftHead").getParent()));
        assertSame(field("volumeCard"), edt(() -> this.<Component>field("volumeDial").getParent()));
        assertEquals("STUDIO", preferences.get("theme", null));
    }

    @Test
    void f11TogglesFullScreenAndEscapeLeavesIt() {
        open();
        key(KeyEvent.VK_F11);
        // F11 makes the frame undecorated and sizes it to its screen's bounds, and a second F11
        // restores the decoration. Escape also leaves full screen, and the window stays open.
        assertTrue(edt(() -> studio.isUndecorated() && studio.isShowing()));
        assertEquals(edt(() -> studio.getGraphicsConfiguration().getBounds()), edt(studio::getBounds));
        key(KeyEvent.VK_F11);
        assertFalse(edt(studio::isUndecorated));
        key(KeyEvent.VK_F11);
        key(KeyEvent.VK_ESCAPE);
        assertFalse(edt(studio::isUndecorated));
        assertTrue(edt(studio::isShowing));
    }

    @Test
    void privacyButtonShowsThePrivacyText() throws Exception {
        open();
        JDialog dialog = modal(() -> button(studio, "Конфиденциальность").doClick());
        // The pane's text is read from its document, so the phrase is compared against the
        // displayed text rather than any markup.
        JEditorPane text = edt(() -> find(dialog, JEditorPane.class, pane -> true));
        assertNotNull(text);
        String shown = edt(() -> text.getDocument().getText(0, text.getDocument().getLength()));
        assertTrue(shown.contains("не записывает звук"), shown);
        act(() -> button(dialog, "Закрыть").doClick());
        assertFalse(edt(dialog::isDisplayable));
    }

    @Test
    void helpLineFollowsHoverAndFocus() {
        open();
        // The window must hold focus before the synthetic focus events are sent.
        await("window focused", studio::isFocused);
        ControlHelp help = field("help");
        Component increase = field("increase");
        Component readout = field("readout");
        // Hovering shows the control's hint, and focus on the readout shows the readout's hint.
        // Leaving the hovered control falls back to the focused control's hint rather than the
        // general one, and losing focus brings back the general hint.
        act(() -> increase.dispatchEvent(new MouseEvent(increase, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
        assertEquals("Увеличить частоту тона на 1 Гц.", edt(help::getText));
        act(() -> readout.dispatchEvent(new FocusEvent(readout, FocusEvent.FOCUS_GAINED)));
        assertEquals("Нажмите на число, чтобы ввести частоту от 20 до 20 000 Гц.", edt(help::getText));
        act(() -> increase.dispatchEvent(new MouseEvent(increase, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
        act(() -> increase.dispatchEvent(new MouseEvent(increase, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false)));
        assertEquals("Нажмите на число, чтобы ввести частоту от 20 до 20 000 Гц.", edt(help::getText));
        act(() -> readout.dispatchEvent(new FocusEvent(readout, FocusEvent.FOCUS_LOST)));
        assertEquals("Начните с небольшой громкости. Esc — остановить звук. Наведите курсор на элемент для подсказки.", edt(help::getText));
    }

    @Test
    void closingWhilePlayingStopsAndSavesTheToneFrequency() {
        open();
        preset("1 кГц");
        click("play");
        await("tone frames played", () -> audio().playedFrames > 4_800);
        // Closing through a WINDOW_CLOSING event, as the title-bar button does, disposes the
        // window, ends playback and saves the current tone frequency of 1000 Hz.
        act(() -> studio.dispatchEvent(new WindowEvent(studio, WindowEvent.WINDOW_CLOSING)));
        await("window closed", () -> !studio.isDisplayable());
        await("playback ended", () -> !active());
        assertEquals(1000, preferences.getDouble("frequency", 0));
    }
}

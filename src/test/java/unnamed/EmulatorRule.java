package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MyDog2 on MicroEmulator's default device without a window, as org.microemu.app.Headless does.
 * The MIDlet is loaded by the system class loader, so the test sees the game's statics.
 * Use as {@code @ClassRule}; the game keeps statics, so run each test class in its own JVM.
 */
public class EmulatorRule extends ExternalResource {
    /**
     * These are the default device's key codes, matched against J2SEButton.getKeyCode in press.
     * Digits are passed as characters, e.g. '2'.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private final String jad;

    /** Runs the game with mydog2.jad's properties. */
    public EmulatorRule() {
        this("mydog2.jad");
    }

    /** Runs the game with the properties of the given JAD file. */
    public EmulatorRule(String jad) {
        this.jad = jad;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        // Test g ends the MIDlet itself, so a destroy that throws is ignored rather than failing
        // the class.
        if (MIDletBridge.getMIDletAccess() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
            }
        }
    }

    /** Starts the MIDlet (constructor and startApp) and returns its canvas. */
    public PetScreen start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the running MIDlet's class, so this works only while a MIDlet is
            // current.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every platform request is refused, so nothing outside the test is opened.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // "--rms memory" keeps record stores in memory, so each JVM starts with none, and the
        // first start shows the language list. The system class loader makes the game's statics
        // visible here.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "--propertiesjad", jad,
                "com.ixtatec.mydog2.MyDog2")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // A failed construction can reach this point without an exception, so the canvas is
        // checked.
        if (BaseMidlet.getScreen() == null) {
            throw new AssertionError("MyDog2 was not constructed (see the emulator log)");
        }
        return screen();
    }

    public PetScreen screen() {
        return (PetScreen) BaseMidlet.getScreen();
    }

    /**
     * Presses and releases a key through the device's button, as a user would: the key stays down
     * for two frames and the call returns two frames after the release reached the canvas, so the
     * game loop's key snapshot has seen both and the next key() cannot overwrite this one.
     */
    public void key(int code) throws Exception {
        press(code, true);
        frames(2);
        press(code, false);
        // A device with repeat events delivers the release 50 ms later, from a timer.
        Thread.sleep(80);
        frames(2);
    }

    /** Presses (down true) or releases a key through the device's button. */
    public void press(int code, boolean down) {
        J2SEButton button = null;
        // All buttons are scanned; the last one with the code wins.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == code) {
                button = (J2SEButton) b;
            }
        }
        if (button == null) {
            throw new IllegalArgumentException("no device button for key code " + code);
        }
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (down) {
            input.buttonPressed(button, '\0');
        } else {
            input.buttonReleased(button, '\0');
        }
    }

    /** Waits until the display's event queue has delivered all earlier events, then n more frames. */
    public void frames(int n) throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs after all events queued before it, so the latch proves earlier presses
        // were delivered.
        Display.getDisplay(BaseMidlet.getInstance()).callSerially(delivered::countDown);
        if (!delivered.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event queue stalled");
        }
        for (int i = 0; i < n; i++) {
            // frameTimeMs changes once per frame. Each frame gets its own 5 s limit.
            final long last = PetScreen.frameTimeMs;
            waitFor(() -> PetScreen.frameTimeMs != last, 5000);
        }
    }

    /** Polls the condition every 10 ms; fails the test after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // A condition already true returns at once. Otherwise the wait can overrun ms by one 10 ms
        // sleep.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            Thread.sleep(10);
        }
    }
}

package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Attributes;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's MIDP implementation without a window: what Headless sets up, minus a MIDlet. */
public final class MicroEmuTestSupport {
    private static Common common;
    private static EmulatorContext context;

    private MicroEmuTestSupport() {
    }

    /** Idempotent; record stores live in memory. appProperties: key, value, key, value, ... */
    public static synchronized Common init(String[] appProperties) {
        if (common == null) {
            context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MicroEmuTestSupport.class.getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
            common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})), device, J2SEDevice.class);
        }
        for (int i = 0; i + 1 < appProperties.length; i += 2) {
            putAppProperty(appProperties[i], appProperties[i + 1]);
        }
        return common;
    }

    /** Common.jad (the application properties) is protected: reached by reflection. */
    static void putAppProperty(String key, String value) {
        try {
            java.lang.reflect.Field f = Common.class.getDeclaredField("jad");
            f.setAccessible(true);
            ((java.util.jar.Manifest) f.get(common)).getMainAttributes().put(new Attributes.Name(key), value);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}

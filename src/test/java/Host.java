/*
 * Sets up the MicroEmulator runtime with no window, once per JVM, so that the game's LCDUI classes
 * and record store work under JUnit. Given a MIDlet class name, it also loads that class through
 * the system class loader and starts it. call lets the tests run GameScreen's private no-argument
 * steps by reflection.
 */
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The phone's runtime without a window, set up as org.microemu.app.Headless does.
final class Host
{
	static Common common;

	static synchronized void start(String midlet)
	{
		// A later call returns at once, even when it names a MIDlet and the first call did not.
		if (common != null)
			return;
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come from the test classpath, which is also where CollisionTest writes its
			// library.
			public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		List params = new ArrayList();
		// The "--rms memory" option keeps record stores in memory, so save data does not outlive
		// the JVM.
		params.add("--rms");
		params.add("memory");
		if (midlet != null)
		{
			params.add("--usesystemclassloader");
			params.add(midlet);
		}
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (midlet != null)
			common.initMIDlet(true);
	}

	// a private step of the game, as its loop calls it
	static Object call(Object target, String name) throws Exception
	{
		// Only methods declared by GameScreen with no parameters are found; pass null as the
		// target for a static one.
		Method method = GameScreen.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}

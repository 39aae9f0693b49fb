package application.notification.usb;

import application.userMessages.UserMessageDialog;

import com.quarch.qc.utils.OS;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import properties.AppProperties;

/**
 * On Linux, USB instruments can only be opened by a user when a udev rule grants access. If no
 * rule for the instruments is installed, the user is told (unless the showUSBDevicesCheck setting
 * is off), as devices would otherwise be listed but fail to connect.
 */
public class CheckUSBDevices {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckUSBDevices.class);

	private static final List<String> UDEV_RULES_DIRECTORIES = List.of("/etc/udev/rules.d", "/lib/udev/rules.d", "/usr/lib/udev/rules.d");

	public void check() {
		if (!AppProperties.getInstance().getShowUSBDevicesCheck() || !OS.isUnix() || OS.isMac()) {
			return;
		}
		if (hasUdevRule()) {
			return;
		}
		LOGGER.warn("No udev rule for USB instruments found");
		UserMessageDialog.showWarning("USB Device Access",
				"No udev rule for the instruments was found, so USB devices may not be accessible.\n"
						+ "Install the udev rules file in /etc/udev/rules.d to use devices over USB.",
				UserMessageDialog.DuplicateBehaviour.REPLACE, UserMessageDialog.DialogShowBehaviour.DO_NOT_SHOW,
				UserMessageDialog.NotificationBehaviour.ACTIVE);
	}

	private static boolean hasUdevRule() {
		for (String directory : UDEV_RULES_DIRECTORIES) {
			File[] rules = new File(directory).listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).contains("quarch"));
			if (rules != null && rules.length > 0) {
				return true;
			}
		}
		return false;
	}
}

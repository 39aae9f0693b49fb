package breaker.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import breaker.model.support.BreakerSupport;
import jakarta.xml.bind.JAXBException;
import properties.AppProperties;
import utils.CommonFiles;
import utils.DebugUtil;

/**
 * Decides what a breaker module that does not stream supports, from its processor firmware and
 * FPGA versions. The descriptions are the files of DeviceConfig/breaker and the hardware config
 * files (.xml or .qfg, same format) the user imported; an imported description that covers the
 * versions wins over a built-in one, and among several the one for the newest versions is used.
 * A mock description chosen from the Debug menu covers every module.
 */
public class LegacyBreakerSupport {

	private final static Logger LOGGER = LoggerFactory.getLogger(LegacyBreakerSupport.class);
	private static LegacyBreakerSupport instance;

	private final File builtInDirectory;
	private final File importedDirectory;

	LegacyBreakerSupport(File builtInDirectory, File importedDirectory) {
		this.builtInDirectory = builtInDirectory;
		this.importedDirectory = importedDirectory;
	}

	public static synchronized LegacyBreakerSupport getInstance() {
		if (instance == null) {
			instance = new LegacyBreakerSupport(new File(CommonFiles.getApplicationBreakerConfigPath()),
					new File(AppProperties.getInstance().getImportedBreakerConfigsDirectoryPath()));
		}
		return instance;
	}

	/**
	 * The support of a module, null when it is not a supported breaker.
	 *
	 * @param device the module, e.g. "USB::QTL2100-01-001" (for the log)
	 * @param firmware processor firmware version, e.g. 1.3
	 * @param fpga FPGA version, e.g. 1.2
	 */
	public BreakerSupport getBreakerSupport(String device, double firmware, double fpga) {
		File mock = DebugUtil.getMockBreakerSupportFile();
		if (mock != null) {
			BreakerSupport support = read(mock);
			if (support != null) {
				LOGGER.info("Breaker " + device + " uses the mock description " + mock);
				return support;
			}
		}
		BreakerSupport support = newestCovering(readDirectory(importedDirectory), firmware, fpga);
		if (support == null) {
			support = newestCovering(readDirectory(builtInDirectory), firmware, fpga);
		}
		LOGGER.info("Breaker support for " + device + " (firmware " + firmware + ", FPGA " + fpga + "): "
				+ (support == null ? "none" : support.getName()));
		return support;
	}

	private static BreakerSupport newestCovering(List<BreakerSupport> supports, double firmware, double fpga) {
		return supports.stream().filter(support -> support.covers(firmware, fpga))
				.max(Comparator.comparingDouble(BreakerSupport::getMinFirmware).thenComparingDouble(BreakerSupport::getMinFpga))
				.orElse(null);
	}

	/**
	 * Checks the file is a breaker description and keeps a copy with the imported ones.
	 */
	public boolean importBreakerSupportFile(File file) {
		if (read(file) == null) {
			return false;
		}
		try {
			Files.createDirectories(importedDirectory.toPath());
			Files.copy(file.toPath(), new File(importedDirectory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOGGER.error("Breaker description not imported: " + file, e);
			return false;
		}
	}

	private static List<BreakerSupport> readDirectory(File directory) {
		List<BreakerSupport> supports = new ArrayList<>();
		File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml") || name.toLowerCase().endsWith(".qfg"));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				BreakerSupport support = read(file);
				if (support != null) {
					supports.add(support);
				}
			}
		}
		return supports;
	}

	private static BreakerSupport read(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			return BreakerSupport.read(file);
		} catch (JAXBException e) {
			LOGGER.warn("Not a breaker description: " + file + " (" + e.getMessage() + ")");
			return null;
		}
	}
}

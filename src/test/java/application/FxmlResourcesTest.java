package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * Every FXML file the program ships loads through the controller it names (fx:controller; the
 * code sets none of its own), with each @FXML field of that controller bound: the loader fails on
 * a missing handler, but leaves a field whose fx:id is missing null. The main window is loaded
 * first and its menus set up, as at start, because the chart window's controller hooks into them.
 */
class FxmlResourcesTest
{
	/** Declared by the Recording tab's controller but read by no code, so its layout leaves them out. */
	private static final Set<String> UNUSED_FIELDS = Set.of("tpMemory", "preTriggerSpin", "preTriggerLabel",
			"cbSetMaxRecordingTime", "tfRecordingTime", "cbMaxRecordingTimeUnits", "recordTriggerTypeCB",
			"triggerChannelEnableContainer").stream().map(field -> "RecordingTabPaneUI." + field).collect(Collectors.toSet());

	@Test
	void everyFxmlLoadsThroughItsControllerWithEveryFieldBound() throws Exception
	{
		Path classes = Path.of(qpsMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> fxmls;
		try (Stream<Path> files = Files.walk(classes))
		{
			fxmls = files.filter(path -> path.toString().endsWith(".fxml"))
					.map(path -> "/" + classes.relativize(path).toString().replace(File.separatorChar, '/'))
					.sorted(Comparator.comparing((String name) -> !name.equals("/application/qpsMain.fxml"))
							.thenComparing(Comparator.naturalOrder()))
					.toList();
		}
		assertEquals("/application/qpsMain.fxml", fxmls.getFirst());
		assertTrue(fxmls.containsAll(List.of("/application/ChartWindow.fxml", "/CCS/CCS_css.fxml",
				"/breaker/view/standalone/BreakerOnlyMainLayout.fxml", "/statsGrid/StatsGrid.fxml",
				"/timeline/TimelineBetweenTimes.fxml", "/CCS/fw/FWUpdateDownloadDialog.fxml",
				"/application/chartWindow/tabPanes/RecordingTabPaneUI.fxml")), fxmls.toString());

		List<String> failures = new ArrayList<>();
		Fx.run(() -> {
			// the chart window's controller registers itself in these; later tests find them as they were
			ChartWindowInterface chartWindowClass = Globals.chartWindowClass;
			SaveAsInterface saveClass = Globals.saveClass;
			ExportToCSVInterface exportToCSVClass = Globals.exportToCSVClass;
			TimelineMenuInterface timelineMenuClass = Globals.timelineMenuClass;
			StreamingInterface streamingInterfaceClass = Globals.streamingInterfaceClass;
			if (Globals.primaryStage == null)
				Globals.primaryStage = new Stage();
			for (String fxml : fxmls)
			{
				try
				{
					FXMLLoader loader = new FXMLLoader(qpsMain.class.getResource(fxml));
					if (loader.load() == null || loader.getController() == null)
					{
						failures.add(fxml + ": no root or no controller");
						continue;
					}
					Object controller = loader.getController();
					for (Class<?> type = controller.getClass(); type != Object.class; type = type.getSuperclass())
					{
						for (Field field : type.getDeclaredFields())
						{
							String name = type.getSimpleName() + "." + field.getName();
							if (!field.isAnnotationPresent(FXML.class) || UNUSED_FIELDS.contains(name))
								continue;
							field.setAccessible(true);
							if (field.get(controller) == null)
								failures.add(fxml + ": " + name + " not bound");
						}
					}
					if (controller instanceof qpsMainController main)
					{
						Globals.qpsMainController = main;
						Method initMenus = qpsMainController.class.getDeclaredMethod("initMenus");
						initMenus.setAccessible(true);
						initMenus.invoke(main);
					}
					else if (controller instanceof ChartWindowController chartWindow)
						chartWindow.closeThreads();
				}
				catch (Exception | LinkageError e)
				{
					failures.add(fxml + ": " + e);
				}
			}
			Globals.chartWindowClass = chartWindowClass;
			Globals.saveClass = saveClass;
			Globals.exportToCSVClass = exportToCSVClass;
			Globals.timelineMenuClass = timelineMenuClass;
			Globals.streamingInterfaceClass = streamingInterfaceClass;
		});
		assertEquals(List.of(), failures);
	}
}

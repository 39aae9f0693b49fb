package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import appBase.PythonInstallUpdateDialogController;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Menu;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * The shell's FXML files load through their real controllers, and the main window's stylesheets
 * are found where the start looks for them.
 */
class QpsMainFxmlTest {

	@Test
	void mainWindowAndPythonDialogLoad() throws Exception {
		Fx.run(() -> {
			try {
				FXMLLoader mainLoader = new FXMLLoader(qpsMainLaunch.class.getResource("qpsMain.fxml"));
				AnchorPane root = mainLoader.load();
				qpsMainController controller = mainLoader.getController();
				assertNotNull(root);
				assertEquals(List.of("File", "Display", "Device", "Properties", "Tools", "Help", "Debug"),
						controller.getTbMenuBar().getMenus().stream().map(Menu::getText).toList());

				FXMLLoader dialogLoader = new FXMLLoader(appBase.PythonInstallUpdateDialog.class.getResource("PythonInstallUpdateDialog.fxml"));
				Pane dialogRoot = dialogLoader.load();
				PythonInstallUpdateDialogController dialogController = dialogLoader.getController();
				assertNotNull(dialogRoot);
				assertNotNull(dialogController.getOKButton());
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		});
		assertNotNull(qpsMain.class.getResource("application.css"));
		assertNotNull(qpsMainLaunch.class.getResource("/appBase/AppStyleSheet.css"));
	}
}

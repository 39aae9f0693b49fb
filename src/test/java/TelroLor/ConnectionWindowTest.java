package TelroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TableView;
import testsupport.Fx;

/**
 * The connection window's layout loads with its controller and the four columns of the simple
 * view.
 */
class ConnectionWindowTest {

	@Test
	void layoutLoadsThroughItsController() throws Exception {
		TableView<?> table = Fx.call(() -> {
			FXMLLoader loader = new FXMLLoader(TelroLor_2.class.getResource("TelroLor_css.fxml"));
			// The controller's initialize() uses every bound control, so a missing fx:id fails here.
			Parent root = loader.load();
			return (TableView<?>) root.lookup("#tvDeviceView");
		});
		assertEquals(4, table.getColumns().size());
	}
}

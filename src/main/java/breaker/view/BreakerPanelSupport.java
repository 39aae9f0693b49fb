package breaker.view;

import com.quarch.jfxutils.JavaFXUtilities;

import breaker.controller.BreakerController;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.util.converter.IntegerStringConverter;

/**
 * Helpers shared by the breaker panels: a padded grid, background sending of commands so the
 * window does not wait on the module, and refreshing a panel whenever the module's state
 * changes.
 */
public class BreakerPanelSupport {

	private static final String REFUSED_STYLE = "-fx-text-box-border: red; -fx-focus-color: red;";

	public static GridPane grid() {
		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(6);
		grid.setPadding(new Insets(8));
		return grid;
	}

	/**
	 * Runs the command on a background thread.
	 */
	public static void send(Runnable command) {
		Task<Void> task = new Task<>() {
			@Override
			protected Void call() {
				command.run();
				return null;
			}
		};
		task.setOnFailed(event -> {
			Throwable error = task.getException();
			String message = error.getMessage() != null ? error.getMessage() : error.toString();
			new Alert(Alert.AlertType.ERROR, "Command failed: " + message).show();
		});
		Thread thread = new Thread(task, "Breaker Command");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs the update now and on the FX thread after each state change.
	 */
	public static void onStateChange(BreakerController breakerController, Runnable update) {
		update.run();
		breakerController.addStateListener(() -> JavaFXUtilities.runOnFxThread(update));
	}

	/**
	 * A label in the light text of the (dark) tab panes.
	 */
	public static Label label(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("tab-text");
		return label;
	}

	/**
	 * A check box in the light text of the tab panes; its text is shown as written (no mnemonic).
	 */
	public static CheckBox checkBox(String text) {
		CheckBox checkBox = new CheckBox(text);
		checkBox.setMnemonicParsing(false);
		checkBox.getStyleClass().add("tab-text");
		return checkBox;
	}

	/**
	 * An editable number field. Text that is not a whole number turns the field red and keeps its
	 * value, and its Set sends nothing (see refused), as the loop-recording window field keeps its
	 * previous window.
	 */
	public static Spinner<Integer> spinner(int min, int max, int initial, int step) {
		Spinner<Integer> spinner = new Spinner<>(min, max, initial, step);
		spinner.setEditable(true);
		spinner.setPrefWidth(100);
		spinner.getValueFactory().setConverter(new IntegerStringConverter() {
			@Override
			public Integer fromString(String text) {
				boolean number = text != null && text.trim().matches("-?\\d{1,9}");
				spinner.getEditor().setStyle(number ? null : REFUSED_STYLE);
				return number ? super.fromString(text) : spinner.getValue();
			}

			@Override
			public String toString(Integer value) {
				spinner.getEditor().setStyle(null);
				return super.toString(value);
			}
		});
		return spinner;
	}

	/**
	 * True while the field shows refused text (red) rather than its value.
	 */
	public static boolean refused(Spinner<Integer> spinner) {
		return REFUSED_STYLE.equals(spinner.getEditor().getStyle());
	}
}

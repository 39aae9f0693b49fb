/*
 * Downloads a firmware update .zip from a link into a chosen directory while a non-modal window
 * shows the progress. A caller constructs it, calls show() to build the window from FXML and wire
 * the buttons, then calls startDownload(). startDownload() starts two threads: one polls the fetch
 * percentage into the progress bar, and the other fetches the file and then reports the result on
 * the FX thread. Cancel stops both threads and deletes the partly written file. All of these steps
 * share the controller, progressTask and the target file.
 */
package CCS.fw;

import application.Globals;

import com.quarch.jfxutils.JavaFXUtilities;
import com.quarch.jfxutils.SingleHttpFetch;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class FWUpdateDownloadDialog
{
	/**
	 * Link to download from. Its last path segment also names the saved file.
	 */
	private String updateZipLink ;
	private File selectedDirectory ;
	/**
	 * Full target path that the fetch writes to and that cancel deletes.
	 */
	private File selectedDirectoryFile ;

	private Stage stage ;
	private FWUpdateDownloadDialogController controller ;

	/**
	 * Set only by startDownload(). cancelButton() and DownloadFile both call cancel() on it, so
	 * they rely on a download having been started.
	 */
	private Task<Void> progressTask ;


	public FWUpdateDownloadDialog(String updateZipLink, File selectedDirectory)
	{
		this.updateZipLink = updateZipLink ;
		this.selectedDirectory = selectedDirectory ;

		// The saved file takes the last path segment of the link as its name. For example, a link
		// ending in "/pkg.zip" saves to the chosen directory as pkg.zip.
		File f = new File(updateZipLink) ;
		String zipFilename = f.getName() ;

		// For example, a chosen directory /tmp/fw with the name pkg.zip gives /tmp/fw/pkg.zip,
		// using the platform separator.
		selectedDirectoryFile = new File(selectedDirectory.getAbsolutePath() + File.separator + zipFilename) ;

	}
	//**********************************************************************

	private void initialise()
	{
		URL url = getClass().getResource("FWUpdateDownloadDialog.fxml") ;
		FXMLLoader fxmlLoader = new FXMLLoader(url) ;

		 // A default class loader is set only when none exists yet.
		 if (FXMLLoader.getDefaultClassLoader() == null)
			   FXMLLoader.setDefaultClassLoader(getClass().getClassLoader()); 
		 
		fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory()) ;

		AnchorPane root = null ;
		try
		{
			// If loading fails, the stack trace is printed and the method returns early, leaving
			// stage and controller unset.
			root = (AnchorPane) fxmlLoader.load() ;
			Scene scene = new Scene(root);

			stage = new Stage() ;
			stage.getIcons().addAll(Globals.applicationIcons) ;
			stage.setTitle("Download Firmware Update File");
			stage.setScene(scene);
			stage.initOwner(Globals.primaryStage) ;
			stage.setResizable(false);
			stage.initModality(Modality.NONE) ;

			// Closing the window only hides it. The download carries on.
			stage.setOnCloseRequest(new EventHandler<WindowEvent>()
									{
										@Override
										public void handle(WindowEvent event)
										{
											hide() ;
										}
									});
		}
		catch (IOException exception)
		{
			exception.printStackTrace() ;
			return ;
		}
		

		// The controller instance is created by FXMLLoader during load(). Its controls are used
		// directly as fields from here on.
		controller = (FWUpdateDownloadDialogController) fxmlLoader.getController() ;

		controller.textArea.setText(textAreaText()) ;
		controller.textArea.setWrapText(true) ;

		// Close stays disabled until the download thread finishes and enables it.
		controller.closeButton.setDisable(true);
		controller.feedbackLabel.setText("") ;
		controller.feedbackLabel.setVisible(false);

		controller.progressBar.setProgress(0) ;
	}
	//**********************************************************************

	private void addListeners()
	{
		controller.closeButton.setOnAction((event) -> {closeButton();});
		controller.cancelButton.setOnAction((event) -> {cancelButton();});

	}
	//**********************************************************************

	private String textAreaText()
	{
		// Builds three paragraphs, each followed by a blank line.
		StringBuilder sb = new StringBuilder() ;

		sb.append("The firmware update is being downloaded for the selected device into your chosen directory.") ;
		sb.append("\n") ;
		sb.append("\n") ;
		sb.append("Once the download is complete you will need to unzip the .zip file and manually update your firmware.") ;
		sb.append("\n") ;
		sb.append("\n") ;
		sb.append("Instructions on how to update your device's firmware can be found in the downloaded .zip file.") ;
		sb.append("\n") ;
		sb.append("\n") ;

		String s = sb.toString() ;

		return s ;
	}
	//**********************************************************************

	private void closeButton()
	{
		hide() ;
	}
	//**********************************************************************

	private void cancelButton()
	{
		// Stops the fetch and the progress poller, then removes the partly written file.
		SingleHttpFetch.cancelDownload() ;
		progressTask.cancel() ;
		
		hide() ;

		if (selectedDirectoryFile.exists())
		{
			try
			{
				// A failed delete is only printed, so cancelling still finishes after the window
				// is hidden.
				Files.delete(selectedDirectoryFile.toPath()) ;
			}
			catch (IOException e)
			{
				e.printStackTrace() ;
			}
		}
	}
	//**********************************************************************

	public boolean startDownload()
	{
		progressTask = new ProgressTask() ;

		// Ties the bar to the task's progress. The task's updateProgress calls reach the bar on
		// the FX thread.
		controller.progressBar.progressProperty().bind(progressTask.progressProperty());

		// The controller is used here, so show() must have run first.
		Thread thread1 = new Thread(progressTask) ;
		thread1.start() ;

		DownloadFile downloadFile = new DownloadFile() ;
		Thread thread2 = new Thread(downloadFile) ;
		thread2.start() ;
	
		
		// Always returns true once the threads are started. Whether the download succeeded is
		// shown only in the feedback label.
		return true ;
	}
	//**********************************************************************

	public void show()
	{
		// Must run before addListeners, which uses the controller set here.
		initialise() ;
		addListeners() ;


		stage.show() ;
	}

	//**********************************************************************

	public void hide()
	{
		stage.hide() ;
	}
	//**********************************************************************

	
	class DownloadFile implements Runnable
	{
		public DownloadFile()
		{}

		@Override
		public void run()
		{
			
			// Blocks this thread until the fetch ends, then returns whether it succeeded.
			boolean downloadOK = SingleHttpFetch.fetchFile(updateZipLink, selectedDirectoryFile) ;

			JavaFXUtilities.runOnFxThread(() ->
			{
				// The poller is stopped here as well, since it only ends on its own once progress
				// reaches 99 percent.
				progressTask.cancel();

				controller.progressBar.progressProperty().unbind();
				// Any progress of 1 or more shows the bar full.
				controller.progressBar.setProgress(100); //Just in case

				if (downloadOK)
				{
					controller.feedbackLabel.setText("Firmware update .zip file successfully downloaded") ;
					controller.feedbackLabel.setTextFill(Color.GREEN) ;
				}
				else
				{
					controller.feedbackLabel.setText("Firmware update .zip file unsuccessfully downloaded") ;
					controller.feedbackLabel.setTextFill(Color.RED) ;
				}

				controller.feedbackLabel.setVisible(true) ;
				controller.closeButton.setDisable(false);

			});
		}
	}
	//**********************************************************************
	
	
	class ProgressTask extends Task<Void>
	{
		public ProgressTask()
		{
		}
		//**********************************************************************

		@Override
		protected Void call() throws Exception
		{
			boolean iterate = true ;
			while (iterate)
			{
				// The bar is refreshed about eight times a second (1000 / 123 ≈ 8.1).
				Thread.sleep(123);
				////////////////////////// DOWNLOADING ///////////////////////////////////////////

				double loadPercentageComplete = SingleHttpFetch.getPercentageDownloaded().get() ;
				// The percentage is scaled against 100. For example, 50.0 becomes progress 0.5, a
				// half-full bar.
				updateProgress(loadPercentageComplete, 100.0);

				// If the fetch stops below 99 percent, the loop keeps going until cancel()
				// interrupts the sleep, which ends call().
				if (loadPercentageComplete >= 99.0)
					iterate = false ;

			}


			return null ;
		}
	}
	//**********************************************************************


}

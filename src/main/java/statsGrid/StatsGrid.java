/*
 * Builds a non-modal statistics window from an FXML layout and a table stylesheet, owned by the
 * given window, and fronts it with calls that delegate to the inner Stage or the FXML controller.
 * The constructor loads the layout, sizes the stage, passes it to the controller's initBasicGUI,
 * then sets a close handler so closing the window calls the controller's shutDown. The class
 * extends Window, but its show, hide and visibility calls act on the wrapped Stage.
 */
package statsGrid;

import application.Globals;

import com.quarch.jfxutils.JavaFXUtilities;

import java.io.IOException;
import java.net.URL;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class StatsGrid extends Window
{
    protected  Stage stage;
    private StatsGridController controller = null;                                              
    
    public StatsGrid(Window owner)
    {
        //  try to load the fxml file
        
        URL url;
        
        url = this.getClass().getResource("StatsGrid.fxml");
        
        try 
        {
            FXMLLoader fxmlLoader = new FXMLLoader(url);
            
            // A default class loader is set only when none exists, so a loader already chosen
            // elsewhere is kept.
            if (FXMLLoader.getDefaultClassLoader() == null)
            {
                FXMLLoader.setDefaultClassLoader(this.getClass().getClassLoader());
            } 
            
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            
            Parent parent = (Parent)fxmlLoader.load();
            
            stage = new Stage();
            
            stage.getIcons().addAll(Globals.applicationIcons);

            stage.setTitle("Statistics");
            
            Scene scene = new Scene(parent);

            
            // add the table css...
            url = this.getClass().getResource("table-text-field.css");
            scene.getStylesheets().add(url.toExternalForm());
            
            stage.setScene(scene);
            
            // Width and height start at the minimums, so the window opens at its smallest allowed
            // size of 658 by 440.
            stage.setHeight(440);
            stage.setWidth(658);
            stage.setMinHeight(440);
            stage.setMinWidth(658);
            
            stage.initOwner(owner);
            
            stage.setOnCloseRequest(new EventHandler<WindowEvent>()
            {
                @Override
                public void handle(final WindowEvent event)
                {
                }
            });
            
            stage.initModality(Modality.NONE);
            
            // The controller exists only after load() has run, so this must follow the load call.
            controller = (StatsGridController) fxmlLoader.getController();
            
            controller.initBasicGUI(stage);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        
        
        // Set after the try block, this handler replaces the empty one set above, so closing the
        // window shuts down the controller.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>()
        {
            @Override
            public void handle(WindowEvent we)
            {
                shutDown();
            }
        });     
    }
    
    public StatsGridController getController()
    {
        return controller;
    }

    public void show()
    {
        stage.show();

        // Centring runs after show, using the stage's size, and needs an owner that has a scene.
        JavaFXUtilities.centreStage(stage, stage.getWidth(), stage.getHeight(), stage.getOwner().getScene());
    }


    @Override
    public void hide()
    {
        stage.hide();
    }


    public void close()
    {
        stage.close();
    }
    
    public void shutDown()
    {
        controller.shutDown();
    }

    public void clear()
    {
        controller.clear();
    }

    
    public boolean getNeedInitialise()
    {
        return controller.getNeedInitialise();     
    }


    public boolean isVisible()
    {
        // Reports whether the wrapped stage is showing, not the state of this Window itself.
        return stage.isShowing();
    }




}

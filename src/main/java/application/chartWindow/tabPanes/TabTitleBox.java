/*
 * Builds the header strip for a chart window tab: a black title label on the left and, on the
 * right, a help circle carrying the tooltip text, followed by an optional search button and an
 * optional configuration button, each wired to a caller-supplied callback. The constructors only
 * store the texts and callbacks, and titleBorderPane creates the nodes. So both button getters
 * return null until it has been called, and each later call replaces the stored buttons with new
 * ones.
 */
package application.chartWindow.tabPanes;

import java.net.URL;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import utils.javafx.LabelInCircle;
import utils.javafx.QTooltip;

public class TabTitleBox {
	private final String titleText;
	private final String tooltipText;
	private final Callback<ActionEvent, Void> configureButtonCallback;
	private final Callback<ActionEvent, Void> searchButtonCallback;
	/**
	 * Set by the chosen constructor; it decides whether titleBorderPane puts the configuration
	 * button into the right-hand box, although the button itself is built either way.
	 */
	private final boolean addConfigButton;
	private Button configButton;
	private final String configButtonTooltipText;
	private Button searchButton;
	
	/**
	 * Title box with no config button
	 */
	public TabTitleBox( String titleText, String tooltipText ) {
		this.titleText = titleText;
		this.tooltipText = tooltipText;
		this.configureButtonCallback = null;
		this.configButtonTooltipText = "";
		this.searchButtonCallback = null;
		addConfigButton = false;
	}
	
	public TabTitleBox( String titleText, String tooltipText, String configButtonTooltipText, Callback<ActionEvent, Void> configureButtonCallback ) {
		// Delegates with a null search callback, so the resulting title box has a configuration
		// button but no search button.
		this( titleText, tooltipText, configButtonTooltipText, configureButtonCallback, null );
	}
	
	public TabTitleBox( String titleText, String tooltipText, String configButtonTooltipText, Callback<ActionEvent, Void> configureButtonCallback, Callback<ActionEvent, Void> searchButtonCallback ) {
		this.titleText = titleText;
		this.tooltipText = tooltipText;
		this.configButtonTooltipText = configButtonTooltipText;
		this.configureButtonCallback = configureButtonCallback;
		this.searchButtonCallback = searchButtonCallback;
		addConfigButton = true;
	}
	
	public Button getConfigButton() {
		return configButton;
	}
	
	public Button getSearchButton() {
		return searchButton;
	}
	
	public BorderPane titleBorderPane() {		
		//Title of the tab (Recording controls etc)
		HBox titleHBox = new HBox();							
		titleHBox.setPadding( new Insets( 3, 5, 3, 5 ) ); 
		titleHBox.setSpacing( 5 );							
		titleHBox.setStyle( "-fx-background-color: -fx-body-color" );
		titleHBox.setAlignment( Pos.CENTER_LEFT );
		Label titleLabel = new Label( titleText );
		titleLabel.setTextFill( Color.BLACK );
		titleHBox.getChildren().add( titleLabel );			
		
		//Add question mark to the RHS of the pane.
		LabelInCircle labelInCircle = new LabelInCircle( tooltipText );
		Node labelInCircleNode = labelInCircle.createNode();			
		
		//add customize button
		URL resource = Objects.requireNonNull( getClass().getResource( "/application/icons/burger-menu.png" ) );
		String imageURL = resource.toExternalForm();				
		double width = 12;
		double height = 12;
		// Loads the icon scaled to fit a 12 by 12 box, keeping its aspect ratio and using smooth
		// filtering.
		Image image = new Image( imageURL, width, height, true, true );
		ImageView view = new ImageView( image );
		
		configButton = new Button();
		configButton.setTooltip( new QTooltip( configButtonTooltipText ) );
		configButton.setGraphic( view ) ;
		// Clicks are passed straight to configureButtonCallback with the event, and the callback's
		// Void result is discarded.
		configButton.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle( ActionEvent event ) {
				configureButtonCallback.call( event );
			}} );
		
		//setup RHS 
		HBox rhsHBox = new HBox();							
		rhsHBox.setPadding( new Insets( 3, 5, 3, 5 ) );		
		rhsHBox.setSpacing( 5 );							
		rhsHBox.setStyle( "-fx-background-color: -fx-body-color" );	
		rhsHBox.setAlignment( Pos.CENTER_RIGHT );			
		// Children are added left to right, so the right box reads help circle, then search, then
		// configuration.
		rhsHBox.getChildren().add( labelInCircleNode );

		// Add the search button only if a "searchButtonCallback is provided"
		if ( searchButtonCallback != null ) {
			// Reuses the resource, image and size variables from the configuration icon, and the
			// search icon gets the same 12 by 12 bounds.
			resource = Objects.requireNonNull( getClass().getResource( "/application/icons/search_18dp_000000.png" ) );
			imageURL = resource.toExternalForm();
			width = 12;
			height = 12;
			image = new Image( imageURL, width, height, true, true );
			ImageView searchImageView = new ImageView( image );
			
			searchButton = new Button();
			searchButton.setGraphic( searchImageView );
			searchButton.setOnAction( event -> searchButtonCallback.call( event ) );
			
			rhsHBox.getChildren().add( searchButton );
		}
		
		if ( addConfigButton ) { 
			rhsHBox.getChildren().add( configButton );
		}

		BorderPane borderPane = new BorderPane();
		borderPane.getStyleClass().add( "tab-title-box" );
		BorderPane.setAlignment( titleHBox, Pos.CENTER_RIGHT );
		BorderPane.setAlignment( rhsHBox, Pos.CENTER_RIGHT );
		borderPane.setStyle( "-fx-background-color: -fx-body-color" );
		borderPane.setLeft( titleHBox );
		borderPane.setRight( rhsHBox );

		return borderPane;
	}

}

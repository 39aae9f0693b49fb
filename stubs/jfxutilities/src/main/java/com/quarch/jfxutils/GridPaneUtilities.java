// Stand-in for the maker's in-house library jfxutilities (class GridPaneUtilities), written from its callers.
package com.quarch.jfxutils;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * GridPane lookups.
 */
public class GridPaneUtilities
{
	/** The first child placed at row, column (unset indexes count as 0); null if the cell is empty. */
	public static Node nodeAtRowColumn(GridPane gridPane, int row, int column)
	{
		for (Node node : gridPane.getChildren())
		{
			Integer r = GridPane.getRowIndex(node);
			Integer c = GridPane.getColumnIndex(node);
			if ((r == null ? 0 : r) == row && (c == null ? 0 : c) == column)
				return node;
		}
		return null;
	}
}

/*
 * Maps the plus, minus and equals keys to their characters and, through a key filter on a node,
 * turns typed characters into zoom requests for the chart window. The reverse map is built once
 * from the forward map in the constructor. After that, addKeyCode updates both maps together. The
 * filter checks a typed character against the forward map's values and then looks up its key code
 * in the reverse map.
 */
package application;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class KeyEventUtils {

    private final HashMap<KeyCode, Character> keyCodes;
    private final HashMap<Character, KeyCode> reverseKeyCodes;

    public KeyEventUtils() {
        keyCodes = new HashMap<>();
        reverseKeyCodes = new HashMap<>();
        initializeKeyCodes();
    }

    private void initializeKeyCodes() {
        keyCodes.put(KeyCode.PLUS, '+');
        keyCodes.put(KeyCode.ADD, '+');
        keyCodes.put(KeyCode.SUBTRACT, '-');
        keyCodes.put(KeyCode.MINUS, '-');
        keyCodes.put(KeyCode.EQUALS, '=');
        createReverseMapping();
    }

    public HashMap<KeyCode, Character> getKeyCodes() {
        return keyCodes;
    }

    /**
     * Unlike createReverseMapping, this replaces any key code already stored for the character.
     */
    public void addKeyCode(KeyCode keyCode, Character character) {
        keyCodes.put(keyCode, character);
        reverseKeyCodes.put(character, keyCode);
    }

    public KeyCode getKeyCodeByCharacter(Character character) {
        return reverseKeyCodes.get(character);
    }

    public void consumeKeyEvents(Node node) {
        node.addEventFilter(KeyEvent.KEY_TYPED, event -> {
                char character = event.getCharacter().charAt(0);
                if (keyCodes.containsValue(character)) {
                	ChartWindowController chartWindowController = (ChartWindowController)Globals.chartWindowClass;
                	// Globals.chartWindowClass must hold a ChartWindowController by the time a
                	// matching key is typed.
                	chartWindowController.handleZoomEvent(event,reverseKeyCodes.get(character));
                }
        });
    }
    
    private void createReverseMapping() {
        for (Map.Entry<KeyCode, Character> entry : keyCodes.entrySet()) {
            KeyCode keyCode = entry.getKey();
            Character character = entry.getValue();
            // Both PLUS and ADD map to '+', so putIfAbsent keeps whichever comes first in HashMap
            // iteration order.
            reverseKeyCodes.putIfAbsent(character, keyCode);
        }
    }
}

package ElraVio;

public enum PanDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}

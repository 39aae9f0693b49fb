package ElraVio;

public enum ZoomDirection {
    IN,
    OUT
}

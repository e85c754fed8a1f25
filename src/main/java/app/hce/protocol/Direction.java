package app.hce.protocol;

public enum Direction {
    LEFT, RIGHT
}

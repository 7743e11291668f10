package app.levels;

// one character a coordinate, in base 36
final class MoveCodec {
    static char encode(int coordinate) {
        return Character.forDigit(coordinate, 36);
    }

    static int decode(String moves, int index) {
        return Character.digit(moves.charAt(index), 36);
    }
}

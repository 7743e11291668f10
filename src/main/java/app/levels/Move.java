/*
 * One tap's board coordinates: column x and row y.
 */
package app.levels;

final class Move {
    final int x;
    final int y;

    Move(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

/*
 * Callbacks through which the board reports its move count and the end of a game.
 */
package app.levels;

final class BoardListeners {
    interface ScoreUpdateListener {
        void onScoreUpdate(int moves);
    }

    interface GameOverListener {
        void onGameOver(int score, boolean wins);
    }
}

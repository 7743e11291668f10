/*
 * Runs and draws a bubble-popping board of 14 columns by 15 rows. Engine owns the cells, score,
 * undo history and a queue of replayed moves. A touch-up on the view and each replayed move both
 * go to Engine.pop, which clears a touching same-colour group of two or more, scores it, packs the
 * rest down and left, informs the listeners and ends the game once no pair remains. Each 50 ms
 * tick of Engine.run applies a pending undo and paces the replay. The listeners are called without
 * null checks, so they must be set before loadBoard, the first tap or a state restore.
 */
package app.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class BubbleBoardView extends View {
    static final int COLUMNS = 14;
    static final int ROWS = 15;
    /**
     * A cell's value v is drawn with COLORS[v - 1], and loadBoard keeps only the digits 1 to
     * COLORS.length, so the two stay in step.
     */
    private static final int[] COLORS = { 0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffdd835, 0xff8e24aa };
    // the colour-blind marks, one a colour
    private static final String MARKS = "RBGYP";
    private static final long TICK_MS = 50;
    private static final int REPLAY_TICKS = 8;

    public static class BubblePoppedListener {
        private final LevelActivity activity;

        public BubblePoppedListener(LevelActivity activity) {
            this.activity = activity;
        }

        void onBubblePopped(int x, int y) {
            LevelActivity.getGamePlayMoves(activity).add(new Move(x, y));
        }
    }

    // the board's state and rules; its loop runs on the main thread between resume() and pause()
    public final class Engine implements Runnable {
        /**
         * Read on the next tick: run() clears it and undoes at most one move, so an undo lands up
         * to 50 ms after the request.
         */
        public boolean undoRequested;
        // a cell is x * ROWS + y, row 0 on top; 0 is empty, 1.. a colour
        int[] cells = new int[COLUMNS * ROWS];
        private int score;
        // the cells and the score before each move
        private ArrayList<int[]> history = new ArrayList<>();
        private final ArrayList<Move> replay = new ArrayList<>();
        private int replayDelay;
        private boolean running;
        private boolean destroyed;

        /**
         * board needs at least 210 characters (15 rows of 14), read row by row; charAt throws
         * StringIndexOutOfBoundsException on a shorter string. With startPositionFromBottom the
         * string's first row becomes the bottom row, y = 14.
         */
        public void loadBoard(boolean startPositionFromBottom, String board) {
            for (int row = 0; row < ROWS; ++row) {
                int y = startPositionFromBottom ? ROWS - 1 - row : row;
                for (int x = 0; x < COLUMNS; ++x) {
                    int bubble = board.charAt(row * COLUMNS + x) - '0';
                    cells[x * ROWS + y] = bubble > 0 && bubble <= COLORS.length ? bubble : 0;
                }
            }
            // Settling first packs a board with gaps down and left, so play starts from the same
            // shape pop() leaves behind.
            settle();
            score = 0;
            history.clear();
            replay.clear();
            undoRequested = false;
            invalidate();
            scoreListener.onScoreUpdate(0);
        }

        public void destroy() {
            destroyed = true;
            pause();
        }

        @Override
        public void run() {
            if (!running || destroyed) {
                return;
            }
            if (undoRequested) {
                undoRequested = false;
                if (!history.isEmpty()) {
                    // Each snapshot holds the cells followed by the score in one extra slot;
                    // copyOf to cells.length drops that slot.
                    int[] before = history.remove(history.size() - 1);
                    cells = Arrays.copyOf(before, cells.length);
                    score = before[cells.length];
                    invalidate();
                }
                // The move count is the history size, so it falls by one per undo and is reported
                // even when there was nothing to undo.
                scoreListener.onScoreUpdate(history.size());
            }
            // The && keeps the countdown still while no replay is queued; setGameReplay starts it
            // at REPLAY_TICKS, so the first replayed tap waits 8 ticks, 400 ms.
            if (!replay.isEmpty() && --replayDelay <= 0) {
                replayDelay = REPLAY_TICKS;
                Move move = replay.remove(0);
                pop(move.x, move.y);
            }
            postDelayed(this, TICK_MS);
        }

        private void pop(int x, int y) {
            // A disabled view ignores taps and replayed moves alike, and a tap past the grid, say
            // below row 14 on a tall view, is dropped.
            if (!isEnabled() || x < 0 || x >= COLUMNS || y < 0 || y >= ROWS) {
                return;
            }
            ArrayList<Integer> group = group(x * ROWS + y);
            // A lone bubble or an empty cell is not a move: no history, score or listener call.
            if (group.size() < 2) {
                return;
            }
            int[] before = Arrays.copyOf(cells, cells.length + 1);
            before[cells.length] = score;
            history.add(before);
            for (int cell : group) {
                cells[cell] = 0;
            }
            // A group of n scores n * (n - 1): 2 gives 2, 3 gives 6, a full row of 14 gives 182.
            score += group.size() * (group.size() - 1);
            settle();
            invalidate();

            if (GameSettings.instance.soundEnabled) {
                soundPool.play(popSoundId, 1f, 1f, 0, 0, 1f);
            }
            poppedListener.onBubblePopped(x, y);
            scoreListener.onScoreUpdate(history.size());
            // settle() packs bubbles to the bottom and to the left, so the bottom cell of column 0
            // (index ROWS - 1) is empty only on a cleared board; that is the win test. The replay
            // is dropped so no queued move runs after the end.
            if (findGroup() < 0) {
                replay.clear();
                gameOverListener.onGameOver(score, cells[ROWS - 1] == 0);
            }
        }

        // the touching bubbles of the start cell's colour, the start cell first
        private ArrayList<Integer> group(int start) {
            ArrayList<Integer> group = new ArrayList<>();
            if (cells[start] == 0) {
                return group;
            }
            group.add(start);
            for (int i = 0; i < group.size(); ++i) {
                int cell = group.get(i);
                // Up and down are guarded by the row: without that, cell 15 (x 1, y 0) would take
                // cell 14, the bottom of column 0, as its neighbour above. Left and right can
                // leave the array and are checked below.
                int[] neighbours = { cell % ROWS > 0 ? cell - 1 : -1, cell % ROWS < ROWS - 1 ? cell + 1 : -1, cell - ROWS, cell + ROWS };
                for (int neighbour : neighbours) {
                    if (neighbour >= 0 && neighbour < cells.length && cells[neighbour] == cells[start] && !group.contains(neighbour)) {
                        group.add(neighbour);
                    }
                }
            }
            return group;
        }

        // a cell of a group of two or more, or -1 when there is none
        private int findGroup() {
            for (int cell = 0; cell < cells.length; ++cell) {
                // Only the neighbours below and to the right are checked; each touching pair is
                // still found, from its upper or left cell.
                if (cells[cell] != 0 && ((cell % ROWS < ROWS - 1 && cells[cell + 1] == cells[cell])
                        || (cell + ROWS < cells.length && cells[cell + ROWS] == cells[cell]))) {
                    return cell;
                }
            }
            return -1;
        }

        // bubbles fall down their columns, and the columns close up to the left
        private void settle() {
            int[] settled = new int[cells.length];
            int column = 0;
            for (int x = 0; x < COLUMNS; ++x) {
                int y = ROWS - 1;
                for (int row = ROWS - 1; row >= 0; --row) {
                    if (cells[x * ROWS + row] != 0) {
                        // Filling from y = 14 upward keeps the column's order: a bubble at row 10
                        // lands at 14 and one at row 3 at 13.
                        settled[column * ROWS + y--] = cells[x * ROWS + row];
                    }
                }
                // A column that held nothing doesn't advance column, so the next one moves left
                // into its place.
                if (y < ROWS - 1) {
                    column++;
                }
            }
            cells = settled;
        }
    }

    public final Engine engine = new Engine();
    public SoundPool soundPool;
    private final int popSoundId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean colorBlindMode;
    boolean hintsEnabled;
    private BubblePoppedListener poppedListener;
    private BoardListeners.ScoreUpdateListener scoreListener;
    private BoardListeners.GameOverListener gameOverListener;

    public BubbleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        popSoundId = soundPool.load(context, R.raw.pop, 0);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    void setColorBlindMode(boolean colorBlindMode) {
        this.colorBlindMode = colorBlindMode;
        invalidate();
    }

    void setHintsEnabled(boolean hintsEnabled) {
        this.hintsEnabled = hintsEnabled;
        invalidate();
    }

    void setOnBubblePoppedListener(BubblePoppedListener listener) {
        poppedListener = listener;
    }

    void setOnScoreUpdateListener(BoardListeners.ScoreUpdateListener listener) {
        scoreListener = listener;
    }

    void setOnGameOverListener(BoardListeners.GameOverListener listener) {
        gameOverListener = listener;
    }

    // plays the moves one after another, as taps, paced by the engine's loop
    void setGameReplay(ArrayList<Move> moves) {
        engine.replay.clear();
        engine.replay.addAll(moves);
        engine.replayDelay = REPLAY_TICKS;
    }

    void resume() {
        engine.running = true;
        // Removing first means repeated resume() calls leave one pending tick rather than several
        // loops ticking side by side.
        removeCallbacks(engine);
        postDelayed(engine, TICK_MS);
    }

    void pause() {
        engine.running = false;
        removeCallbacks(engine);
    }

    private int cellSize() {
        // Cells are square, sized by the tighter axis: a 700 x 900 px view gives min(50, 60) = 50
        // px, with the grid at the top-left.
        return Math.min(getWidth() / COLUMNS, getHeight() / ROWS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int cell = cellSize();
        // Returning true for every event, ACTION_DOWN included, is what makes the view receive the
        // later ACTION_UP. cell > 0 skips taps before layout, when a zero size would divide by
        // zero.
        if (event.getAction() == MotionEvent.ACTION_UP && cell > 0) {
            engine.pop((int) event.getX() / cell, (int) event.getY() / cell);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff102030);
        int cell = cellSize();
        int hint = hintsEnabled ? engine.findGroup() : -1;
        ArrayList<Integer> hinted = hint < 0 ? new ArrayList<Integer>() : engine.group(hint);
        paint.setTextSize(cell * 0.6f);
        paint.setStrokeWidth(ScreenHelper.dp(2));
        for (int i = 0; i < engine.cells.length; ++i) {
            int bubble = engine.cells[i];
            if (bubble == 0) {
                continue;
            }
            // Index i sits in column i / ROWS and row i % ROWS: i = 16 is drawn at column 1, row
            // 1.
            float x = (i / ROWS + 0.5f) * cell;
            float y = (i % ROWS + 0.5f) * cell;
            paint.setColor(COLORS[bubble - 1]);
            canvas.drawCircle(x, y, cell * 0.45f, paint);
            if (hinted.contains(i)) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, y, cell * 0.45f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (colorBlindMode) {
                paint.setColor(Color.BLACK);
                // The mark is the one character of MARKS at index bubble - 1, drawn in black a
                // little below the centre.
                canvas.drawText(MARKS, bubble - 1, bubble, x, y + cell * 0.2f, paint);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putIntArray("cells", engine.cells);
        state.putInt("score", engine.score);
        state.putSerializable("history", engine.history);
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        engine.cells = bundle.getIntArray("cells");
        engine.score = bundle.getInt("score");
        engine.history = (ArrayList<int[]>) bundle.getSerializable("history");
        invalidate();
        scoreListener.onScoreUpdate(engine.history.size());
    }
}

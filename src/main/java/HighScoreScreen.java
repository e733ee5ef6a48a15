/*
 * Keeps one best-score entry per score table, stores it in the "HoF" record, and runs the dialogs
 * that show a table, pick a table or take initials. initialize must run first: it sizes the arrays
 * from the midlet's score tables and either loads the record or writes a default one. submitScore
 * and checkResume only set a target state. The next handleKey call builds the matching dialog
 * through applyState and resets state to 0, so each state change is applied once. Key and command
 * callbacks set confirmRequested or state for the following handleKey, and flushPending hands
 * control back to the navigator once a negative state has recorded a pending action.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements Screen {
    /**
     * Indexed by table row, then entry slot; slot 0 holds the best entry and slot 1 the entry it
     * displaced or a lower score.
     */
    private String[][] names = null;
    /**
     * Indexed by row, slot, then score component; only component 0 decides ranking in submitScore
     * and insertScore.
     */
    private int[][][] scores = null;

    /**
     * Initials last entered, written to the record ahead of all rows.
     */
    private String playerInitials;
    /**
     * Working copy of the submitted score, sized like each score row in initialize.
     */
    private int[] currentScore;

    /**
     * Row of levelData whose table is shown or updated; set by submitScore, by the menu selection,
     * or forced to 0 when there is a single table.
     */
    private int selectedRow;
    /**
     * Starts at 2 for each submission and drops to 1 when insertScore moves the new score into
     * slot 0; buildScoreText picks its heading line from it.
     */
    private int placement;

    private GameMIDlet midlet;
    private Navigator navigator;
    /**
     * Screen id passed to the navigator by flushPending when leaving.
     */
    public int returnScreen = 4;

    /**
     * State to build on the next handleKey; 0 means nothing is pending.
     */
    private int state;
    /**
     * State of the dialog now shown; handleSelection, handleKeyDown and onCommand branch on it.
     */
    private int previousState;
    /**
     * State that a BACK or CANCEL command moves to.
     */
    private int nextState;
    /**
     * Set by OK or fire and consumed by the next handleKey, which then runs handleSelection
     * instead of passing the key on.
     */
    private boolean confirmRequested;

    private Command[] commands;
    /**
     * 0 when idle, 2 after the cleanup state and 1 after the flush state; flushPending passes it
     * to the navigator's exitTo.
     */
    private int pendingAction = 0;

    private static CommandHandler softKeys;
    private static boolean firstRun;
    /**
     * The midlet's score tables: each row starts with the string id of its title, followed by the
     * string ids of its column headings.
     */
    private static int[][] levelData;

    /**
     * Negative states build no dialog; applyState only turns them into a pendingAction for
     * flushPending.
     */
    private static final int STATE_CLEANUP = -2;
    private static final int STATE_FLUSH_PENDING = -1;

    private static final int STATE_SCORE_LIST = 2;
    private static final int STATE_SCORE_RESULT = 4;
    private static final int STATE_ROW_SELECTOR = 5;
    private static final int STATE_NAME_ENTRY = 6;

    private static Command actionCommand;
    private static Command exitCommand;

    public final void initialize(GameMIDlet midlet, Navigator nav, CommandHandler listener) {
        HighScoreScreen.softKeys = listener;
        this.midlet = midlet;
        this.navigator = nav;

        levelData = this.midlet.getScoreTables();
        this.names = new String[levelData.length][2];
        int length;
        // A row holding only a title id would give zero score components, so at least one is kept;
        // a row of 3 ids gives 2 components.
        if ((length = levelData[0].length - 1) == 0) {
            length = 1;
        }
        this.currentScore = new int[length];
        this.scores = new int[levelData.length][2][length];

        try {
            DataInputStream is = null;

            // A missing record means first use: every name becomes "J", every score 0, and the
            // defaults are written at once.
            if ((is = Navigator.openRead("HoF")) == null) {
                Navigator.closeRecord();

                this.playerInitials = "J";

                int row = 0;
                while (row < this.scores.length) {
                    int section = 0;
                    while (section < this.scores[row].length) {
                        this.names[row][section] = "J";

                        int score = 0;
                        while (score < this.scores[row][section].length) {
                            this.scores[row][section][score] = 0;
                            score++;
                        }

                        section++;
                    }

                    row++;
                }

                saveScores();
                return;
            }

            // The probe stream is closed and the record released before loadScores opens it again.
            is.close();

            Navigator.closeRecord();
            loadScores();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the initials, then for each row the slot 0 name and its score components; slot 1 is
     * never written, so it lives only in memory. The layout must match loadScores exactly.
     */
    private void saveScores() {
        try {
            DataOutputStream os = Navigator.openWrite("HoF");

            os.writeUTF(this.playerInitials);

            int row = 0;
            while (row < this.levelData.length) {
                int section = 0;
                while (section < 1) {
                    os.writeUTF(this.names[row][section]);

                    int score = 0;
                    while (score < this.scores[row][section].length) {
                        os.writeInt(this.scores[row][section][score]);
                        score++;
                    }

                    section++;
                }

                row++;
            }

            os.close();
            Navigator.closeRecord();
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the score, records the row, and inserts it only when component 0 beats the slot 0
     * entry; the result screen is queued either way. Returns 1 when the score reached the top and
     * 2 otherwise. score must have no more entries than currentScore.
     */
    public final int submitScore(int levelIndex, int[] score, String name) {
        HighScoreScreen.firstRun = true;
        this.placement = 2;
        int idx = 0;
        while (idx < score.length) {
            // The left index is taken before idx++ runs, so each element lands at its own
            // position.
            this.currentScore[idx] = score[idx++];
        }

        this.selectedRow = levelIndex;
        if (this.currentScore[0] > this.scores[this.selectedRow][0][0]) {
            // The default initials are used here; in the name entry state handleSelection calls
            // insertScore with the entered initials instead.
            insertScore(this.currentScore, "J");
            this.state = STATE_SCORE_RESULT;
        } else {
            this.state = STATE_SCORE_RESULT;
        }

        return this.placement;
    }

    /**
     * Builds the dialog for state after removing the previous dialog's commands from the shared
     * soft-key handler, so none stay attached.
     */
    private void applyState() {
        if (this.commands != null) {
            int idx = 0;
            while (idx < this.commands.length) {
                softKeys.remove(this.commands[idx]);
                idx++;
            }

            this.commands = null;
        }

        if (this.state == STATE_ROW_SELECTOR) {
            // With one table there is nothing to choose, so row 0 is selected and the list state
            // is built by a recursive call.
            if (HighScoreScreen.levelData.length != 1) {
                int choices = HighScoreScreen.levelData.length;
                Dialog.openMenu(choices, null, ResourceLoader.getString(132), 0, 0, 0, -1, -1, null);

                int idx = 0;
                while (idx < choices) {
                    Dialog.setItem(idx, null, ResourceLoader.getString(HighScoreScreen.levelData[idx][0]), 0);
                    idx++;
                }

                // BACK from the menu leaves the screen.
                this.nextState = STATE_CLEANUP;
                HighScoreScreen.actionCommand = new Command(ResourceLoader.getString(8), Command.OK, 1);
                HighScoreScreen.exitCommand = new Command(ResourceLoader.getString(11), Command.BACK, 1);

                this.commands = new Command[]{HighScoreScreen.actionCommand, HighScoreScreen.exitCommand};
                this.navigator.open(0, choices, this.commands);
            } else {
                this.selectedRow = 0;
                this.state = STATE_SCORE_LIST;
                applyState();
            }
        } else if (this.state == STATE_NAME_ENTRY) {
            Dialog.open(null, ResourceLoader.getString(134), 0, 0, 0, -1, -1, null);
            Navigator.setName(0, this.playerInitials);
            HighScoreScreen.actionCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
            this.commands = new Command[]{HighScoreScreen.actionCommand};
            this.navigator.open(3, 0, this.commands);
        } else if (this.state == STATE_SCORE_LIST) {
            // Opens a dialog titled by the row's title string with only a BACK command; its
            // nextState is replaced below.
            this.nextState = STATE_CLEANUP;
            Dialog.open(null, ResourceLoader.getString(HighScoreScreen.levelData[this.selectedRow][0]), 0, 0, 0, -1, -1, "");
            Dialog.setText(buildScoreText());

            HighScoreScreen.exitCommand = new Command(ResourceLoader.getString(11), Command.BACK, 1);

            this.commands = new Command[]{HighScoreScreen.exitCommand};
            this.navigator.open(1, 1, this.commands);
        } else if (this.state == STATE_SCORE_RESULT) {
            // Same dialog as the list, but BACK here always leaves the screen because nextState is
            // not changed below.
            this.nextState = STATE_CLEANUP;
            Dialog.open(null, ResourceLoader.getString(HighScoreScreen.levelData[this.selectedRow][0]), 0, 0, 0, -1, -1, "");
            Dialog.setText(buildScoreText());

            HighScoreScreen.actionCommand = new Command(ResourceLoader.getString(11), Command.BACK, 1);

            this.commands = new Command[]{HighScoreScreen.actionCommand};
            this.navigator.open(1, 1, this.commands);
        }

        // Overrides the cleanup target set above: with several tables, BACK from a list returns to
        // the table menu.
        if (this.state == STATE_SCORE_LIST) {
            if (HighScoreScreen.levelData.length != 1) {
                this.nextState = STATE_ROW_SELECTOR;
            } else {
                this.nextState = STATE_CLEANUP;
            }
        }

        if (this.state == STATE_CLEANUP) {
            this.pendingAction = 2;
        }

        if (this.state == STATE_FLUSH_PENDING) {
            this.pendingAction = 1;
        }

        // Also runs after the recursive call, so the one-table case ends with the list as
        // previousState.
        this.previousState = this.state;
    }

    /**
     * Turns a confirmed choice into the next state, which the following handleKey builds.
     */
    private void handleSelection() {
        int selection = Navigator.selection;

        switch (this.previousState) {
        case STATE_NAME_ENTRY:
            // Stores the entered initials and inserts the pending score under them before showing
            // the result.
            this.state = STATE_SCORE_RESULT;
            this.playerInitials = Navigator.getName(0);

            insertScore(this.currentScore, this.playerInitials);
            break;

        case STATE_ROW_SELECTOR:
            // The menu index equals the row index because the items were added in row order.
            this.selectedRow = selection;
            this.state = STATE_SCORE_LIST;
            break;
        }
    }

    /**
     * Reads the layout saveScores writes; on any failure the arrays keep whatever was read so far.
     */
    private void loadScores() {
        try {
            DataInputStream is = Navigator.openRead("HoF");

            this.playerInitials = is.readUTF();

            int row = 0;
            while (row < this.levelData.length) {
                int section = 0;
                while (section < 1) {
                    this.names[row][section] = is.readUTF();

                    int score = 0;
                    while (score < this.scores[row][section].length) {
                        this.scores[row][section][score] = is.readInt();
                        score++;
                    }

                    section++;
                }

                row++;
            }

            is.close();
            Navigator.closeRecord();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the table text: an optional placement line, a heading line when the row has several
     * column ids, then each score component formatted by the midlet. After a new best, placement 1
     * gives string 127 filled with "1"; otherwise string 128 with "1". firstRun is cleared at the
     * end, so the line shows once per submission.
     */
    private String buildScoreText() {
        StringBuffer sb = new StringBuffer();

        if (this.placement <= 1 && HighScoreScreen.firstRun) {
            String[] params = new String[1];
            params[0] = "" + this.placement;

            // Appended as a backslash followed by n, not as a newline character.
            sb.append(ResourceLoader.getFormattedString(127, params) + "\\n");
        } else if (HighScoreScreen.firstRun) {
            sb.append(ResourceLoader.getFormattedString(128, new String[]{"1"}) + "\\n");
        }

        // A row of a title plus one column id gets no heading line.
        if (HighScoreScreen.levelData[this.selectedRow].length > 2) {
            sb.append("  ");

            int idx = 1;
            while (idx < HighScoreScreen.levelData[this.selectedRow].length) {
                sb.append(ResourceLoader.getString(HighScoreScreen.levelData[this.selectedRow][idx]) + "  ");
                idx++;
            }

            sb.append("\\n");
        }

        int section = 0;
        while (section < 1) {
            int score = 0;
            while (score < this.scores[this.selectedRow][section].length) {
                sb.append("  " + this.midlet.formatNumber(this.selectedRow, score, this.scores[this.selectedRow][section][score]));
                score++;
            }

            if (section < 0) {
                sb.append("\\n");
            }

            section++;
        }

        HighScoreScreen.firstRun = false;
        return sb.toString();
    }

    /**
     * Copies the score so the stored row does not share currentScore, then places it: above slot 0
     * it pushes the old best into slot 1 and lowers placement, otherwise it goes into slot 1. The
     * loop body runs once, for entry 0. With a stored best of 500 and a new 700, slot 1 gets the
     * 500 row, slot 0 the 700 row, and placement goes from 2 to 1.
     */
    private void insertScore(int[] score, String name) {
        int[] tempScore = new int[score.length];
        int idx = 0;
        while (idx < score.length) {
            tempScore[idx] = score[idx++];
        }

        boolean inserted = false;
        int entry = 0;
        while (entry >= 0) {
            if (score[0] > this.scores[this.selectedRow][entry][0] && !inserted) {
                // The row array itself moves, not a copy, so slot 1 and slot 0 reference the same
                // array until slot 0 is replaced below.
                this.scores[this.selectedRow][entry + 1] = this.scores[this.selectedRow][entry];
                this.names[this.selectedRow][entry + 1] = this.names[this.selectedRow][entry];
                this.placement--;

                if (entry == 0) {
                    this.scores[this.selectedRow][entry] = tempScore;
                    this.names[this.selectedRow][entry] = name;
                    inserted = true;
                }
            }

            // After a top insertion inserted is true, so this branch cannot overwrite slot 1
            // again.
            if (score[0] <= this.scores[this.selectedRow][entry][0] && !inserted) {
                this.scores[this.selectedRow][entry + 1] = tempScore;
                this.names[this.selectedRow][entry + 1] = name;
                inserted = true;
            }

            entry--;
        }

        saveScores();
    }

    /**
     * Calls showScreen with 2 and returnScreen and exits with the recorded action, then clears it
     * so it fires once.
     */
    public final void flushPending() {
        if (this.pendingAction != 0) {
            this.navigator.showScreen(2, this.returnScreen);
            this.navigator.exitTo(this.pendingAction);
            this.pendingAction = 0;
        }
    }

    /**
     * When option 8 is set, queues the table menu without a placement line and clears the option
     * so it fires once.
     */
    public final void checkResume() {
        if (Navigator.getOption(8) == 1) {
            HighScoreScreen.firstRun = false;
            this.state = STATE_ROW_SELECTOR;
            Navigator.setOption(8, 0);
        }
    }

    /**
     * Applies a queued state first, so a confirmation handled here builds its new state on the
     * next call. While a confirmation is pending, this key does not reach the navigator.
     */
    public final void handleKey(int key, int gameAction) {
        if (this.state != 0) {
            applyState();
            this.state = 0;
        }

        if (this.confirmRequested) {
            handleSelection();
            this.confirmRequested = false;
            return;
        }

        this.navigator.update(key, gameAction);
    }

    public final void paintScreen(Graphics g, boolean paused) {
        Dialog.paint(g);
    }

    public final void handleKeyDown(int key, int gameAction) {
        // Fire or 5 outside name entry is kept from the navigator; in the menu it confirms the
        // highlighted row, and elsewhere it is ignored. During name entry every key goes to the
        // navigator.
        if (key != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || this.previousState == STATE_NAME_ENTRY) {
            this.navigator.keyPressed(key, gameAction);
        } else if (this.previousState == STATE_ROW_SELECTOR) {
            this.confirmRequested = true;
            return;
        }
    }

    public final void handleKeyRelease(int key, int gameAction) {
    }

    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
        case Command.BACK:
        case Command.CANCEL:
            // Name entry passes BACK and CANCEL to the navigator's own handling.
            if (this.previousState == STATE_NAME_ENTRY) {
                this.navigator.onCommand(command);
                return;
            }

            this.state = this.nextState;
            break;

        case Command.OK:
            this.confirmRequested = true;
            break;
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter the table in memory.
     */
    public final int[] getScoreRow(int game, int level) {
        return this.scores[game][level];
    }

    public final String getTitle() {
        return null;
    }
}

/*
 * Runs one rhythm-game round for a canvas. The update method advances a clock by frame deltas in
 * beats of beatInterval milliseconds. When a beat ends, an unjudged row of arrows counts as a
 * miss, a new row may be spawned, and the round ends once beatIndex passes beatLimit. Key codes go
 * to hitArrow, which must match the arrows in lane order; judge grades a press against time
 * windows centred at 80% of the beat. Each spawn and each press is recorded in a ReplayRecorder.
 * While replaying, update takes those events back in order instead of rolling new rows. Life
 * drains 150 per whole second.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay engine responsible for rendering, timing, judging,
 * arrow management, replay recording/playback, and scoring.
 */
public final class GameEngine implements GameConfig {
    
    /**
     * Opened and closed inside loadSkin only.
     */
    private ResourceReader skinReader = new ResourceReader();
    /**
     * Filled by loadSkin in file order; paint indexes it directly and by each arrow's imageIndex.
     */
    private Image[] images = new Image[18];
    /**
     * bgX, bgY and bgWidth place images[0] and centre the arrow row in spawnArrows.
     */
    private int bgX = 0;
    private int bgY = 0;
    private int bgWidth = 0;
    private int barX = 0;
    private int barY = 0;
    private int barLength = 0;
    /**
     * paint draws the bar, marker and judgement icon only when both barLength and barVisible are
     * nonzero.
     */
    private int barVisible = 0;
    private int markerOffsetX = 87;
    private int markerOffsetY = 10;
    /**
     * Added to the marker's x after it is scaled along the bar.
     */
    private int progressPadX = 20;
    /**
     * Vertical distance from bgY to the arrow row; compact mode sets it to -10 and setBackground
     * overwrites it.
     */
    private int arrowOffsetY = 15;
    /**
     * Horizontal step between lanes: 28 normal, 19 compact.
     */
    private int arrowSpacing = 28;
    /**
     * update returns at once unless this is true; reset sets it and finishRecording clears it.
     */
    boolean running = false;
    /**
     * Milliseconds into the current beat, returned to 0 at each beat change.
     */
    long elapsedTime = 0L;
    /**
     * Accumulates deltas for the life drain; only the part under one second is kept between
     * drains.
     */
    private long frameTime = 0L;
    private long beatInterval = 2500L;
    private long timingWindow = 300L;
    /**
     * Computed once from the initial values, so with 2500 and 300 the bounds are perfect
     * 1850..2150, good 1700..2300 and ok 1550..2450 around 2000, all exclusive.
     */
    private long perfectTime = beatInterval * 80L / 100L;
    private long perfectStart = perfectTime - (timingWindow >> 1);
    private long perfectEnd = perfectTime + (timingWindow >> 1);
    private long goodStart = perfectTime - timingWindow;
    private long goodEnd = perfectTime + timingWindow;
    private long okStart = perfectTime - timingWindow - (timingWindow >> 1);
    private long okEnd = perfectTime + timingWindow + (timingWindow >> 1);
    /**
     * 0 none yet, 1 perfect, 2 good, 3 ok, 4 miss; the same codes index judgementCounts and pick
     * paint's icon.
     */
    private byte lastJudgement = 0;
    private boolean showJudgement = false;
    public byte[] judgementCounts = new byte[5];
    public int score = 0;
    public int streak = 0;
    public int maxStreak = 0;
    public int playedTime = 0;
    /**
     * Starts at 10000, capped at 11000 by addLife; above 10000 every judge award is doubled.
     */
    public int life = 10000;
    /**
     * Set by setSong and always odd; the round ends when beatIndex exceeds it.
     */
    private int beatLimit;
    /**
     * Starts at -1, so the first full beat is a lead-in with no arrows before beat 0 begins.
     */
    public byte beatIndex = -1;
    /**
     * Size of the next row, kept between 1 and 7 by increaseArrows and decreaseArrows, and capped
     * at 4 when spawnArrows gets mode 0.
     */
    private byte laneCount = 1;
    /**
     * Current row, null between rows. arrowBackup holds its spawn state for restoreArrows, and
     * both are always set and cleared together.
     */
    private KeyState[] arrows;
    private KeyState[] arrowBackup;
    /**
     * Passed as spawnArrows' mode on manual rows, so longer perfect streaks bring more reversed
     * arrows.
     */
    private int comboBonus = 0;
    private boolean autoPlay = false;
    private boolean manualArrows = true;
    private Random random = new Random();
    ReplayRecorder replay = new ReplayRecorder();
    private DanceCanvas canvas;

    /**
     * Skin loading comes first because the compact flag also picks the skin file; the compact
     * spacing and offset then replace the defaults.
     */
    GameEngine(DanceCanvas canvas, int level, boolean compact) {
        this.canvas = canvas;
        loadSkin(level, compact);
        laneCount = 3;
        replay.setRecordEnabled(true);
        if (compact) {
            arrowSpacing = 19;
            arrowOffsetY = -10;
        }
        playedTime = 0;
        maxStreak = 0;
        streak = 0;
    }

    public final void setSong(int song) {
        // Integer division of the song length by the beat length, less two, then forced odd. For
        // example, 60000 gives 24, then 22, then 23.
        beatLimit = (int) (GameConfig.SONG_LENGTHS[song] / beatInterval) - 2;
        if (beatLimit % 2 == 0) {
            beatLimit++;
        }
    }

    /**
     * The two flags are always opposites: update spawns manual rows only on even beats using
     * comboBonus, and auto rows on every beat using mode 0.
     */
    public final void setAutoPlay(boolean enabled) {
        if (enabled) {
            autoPlay = true;
            manualArrows = false;
        } else {
            autoPlay = false;
            manualArrows = true;
        }
    }

    /**
     * Each threshold is beatLimit times the column-1 value of SCORE_TABLE rows 1 to 3, and the
     * score must be strictly above it. With beatLimit 23, grade 0 needs more than 23 ×
     * SCORE_TABLE[1][1]. Lower return values are better grades.
     */
    public final int getGrade() {
        int first = beatLimit * GameConfig.SCORE_TABLE[1][1];
        int second = beatLimit * GameConfig.SCORE_TABLE[2][1];
        int third = beatLimit * GameConfig.SCORE_TABLE[3][1];
        if (score > first) {
            return 0;
        } else if (score > second) {
            return 1;
        } else if (score > third) {
            return 2;
        } else {
            return 3;
        }
    }

    public final void setMarkerOffset(int x, int y) {
        this.markerOffsetX = x;
        this.markerOffsetY = y;
    }

    /**
     * The fourth argument is ignored, and offsetY replaces arrowOffsetY, including the compact
     * value set in the constructor.
     */
    public final void setBackground(int x, int y, int width, int unused, int offsetY) {
        this.bgX = x;
        this.bgY = y;
        this.bgWidth = width;
        this.arrowOffsetY = offsetY;
    }

    /**
     * The first argument is ignored; the bar is always drawn from x 0.
     */
    public final void setProgressBar(int unused, int y, int length, int visible, int padX) {
        this.progressPadX = padX;
        this.barX = 0;
        this.barY = y;
        this.barLength = length;
        this.barVisible = visible;
    }

    /**
     * The compact skin reads "arr<level>l.dat", the normal one "arr<level>.dat". Exactly 18
     * images are read in file order, and paint relies on those indices (0 background, 1 bar, 2
     * marker and miss icon, 3 marker overlay, 16 good/ok, 17 perfect).
     */
    private void loadSkin(int level, boolean compact) {
        if (compact) {
            this.skinReader.open(new StringBuffer().append("arr").append(level).append("l.dat").toString());
        } else {
            this.skinReader.open(new StringBuffer().append("arr").append(level).append(".dat").toString());
        }
        for (int idx = 0; idx < this.images.length; idx++) {
            this.images[idx] = this.skinReader.readImage();
        }
        this.skinReader.close();
    }

    /**
     * Starts a fresh beat clock only; beatIndex, the arrows and the scores are left as they are.
     */
    public final void reset() {
        this.elapsedTime = 0L;
        this.showJudgement = false;
        this.running = true;
    }

    /**
     * The outcome is recorded before elapsedTime and beatIndex are cleared, since it stores their
     * final values. Clearing running stops later update calls until reset.
     */
    private void finishRecording() {
        this.replay.recordOutcome(this.beatIndex, (int) this.elapsedTime);
        this.elapsedTime = 0L;
        this.arrows = null;
        this.arrowBackup = null;
        this.beatIndex = -1;
        this.running = false;
    }

    public final void clearReplay() {
        this.replay.clear();
    }

    public final long getElapsedTime() {
        return this.elapsedTime;
    }

    public final void update(long delta) {
        if (!this.running) {
            return;
        }
        // Replay keeps the same beat clock, but rows come only from spawn events and misses are
        // shown on the opponent side.
        if (this.replay.isReplaying()) {
            if (this.elapsedTime < this.beatInterval) {
                this.elapsedTime += delta;
            } else {
                // Unlike the live branch, no decreaseArrows call is made, since each replayed
                // spawn event sets laneCount itself.
                if (this.arrows != null) {
                    this.streak = 0;
                    this.lastJudgement = 4;
                    this.judgementCounts[4]++;
                    this.canvas.addFightEffect(104, true);
                    this.canvas.setRoleState(1, 0);
                }
                clearArrows();
                reset();
                this.beatIndex += 1;
            }
            try {
                // Only the event at the replay cursor is looked at, so at most one event is
                // applied per update call. It waits until its beat byte, event[0], equals
                // beatIndex.
                byte[] event = this.replay.getEvent(this.replay.getEventIndex());
                byte eventType = event[1];
                byte eventIndex = event[0];
                if (eventIndex == this.beatIndex) {
                    switch (eventType) {
                        // Spawn event: event[2] is the lane count and the directions follow from
                        // event[3]. It applies only on the rollover frame of an even beat, where
                        // elapsedTime is still 0 and no row exists. spawnArrows still rolls its
                        // own reversal marks, and only the directions are overwritten from the
                        // event.
                        case 33:
                            if (this.beatIndex % 2 == 0 && this.arrows == null && this.elapsedTime == 0L) {
                                byte count = event[2];
                                byte[] arrowsData = new byte[count];
                                System.arraycopy(event, 3, arrowsData, 0, count);
                                this.laneCount = count;
                                spawnArrows(this.comboBonus);
                                for (int idx = 0; idx < this.laneCount; idx++) {
                                    this.arrows[idx].setDirection(arrowsData[idx]);
                                    this.arrowBackup[idx].setDirection(arrowsData[idx]);
                                }
                                this.replay.advanceEvent();
                            }
                            break;
                        // Press event: event[2..5] hold the recorded time and event[6] the key
                        // code. It fires once the clock reaches that time; code 4 is the judge
                        // press, and any other code is an arrow key.
                        case 44:
                            byte[] timeData = new byte[4];
                            System.arraycopy(event, 2, timeData, 0, 4);
                            int eventTime = ReplayRecorder.bytesToInt(timeData);
                            byte keyCode = event[6];
                            if (this.elapsedTime >= eventTime) {
                                System.out.println(new StringBuffer().append(this.replay.getEventIndex()).append("replay按键 = ").append(keyCode).toString());
                                if (keyCode != 4) {
                                    hitArrow(keyCode);
                                } else if (isArrowsRaised()) {
                                    // Judging uses the recorded time rather than the current
                                    // clock, so a frame that arrives late still gives the original
                                    // grade.
                                    byte result = judge(eventTime, true);
                                    if (result == 4) {
                                        this.canvas.setRoleState(1, 0);
                                    } else if (this.canvas.roleStates[1][0] == 7 || this.canvas.roleStates[1][0] == 0) {
                                        this.canvas.setRoleState(1, 1);
                                        this.canvas.roleStates[1][1] = 0;
                                    }
                                    // A judged row grows the next row by one lane unless it was a
                                    // miss, which shrinks it.
                                    if (result != 4) {
                                        increaseArrows();
                                    } else {
                                        decreaseArrows();
                                    }
                                    clearArrows();
                                } else {
                                    restoreArrows();
                                }
                                this.replay.advanceEvent();
                            }
                            break;
                        // Finish event: event[2..5] hold the time. Once the clock passes it, the
                        // round ends and replay mode is switched off.
                        case 55:
                            byte[] finishData = new byte[4];
                            System.arraycopy(event, 2, finishData, 0, 4);
                            int finishTime = ReplayRecorder.bytesToInt(finishData);
                            if (this.elapsedTime > finishTime) {
                                System.out.println(new StringBuffer().append("replay 游戏OVER !! = ").append(this.elapsedTime).append("/").append(finishTime).toString());
                                finishRecording();
                                this.replay.setReplaying(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("playReplay =").append(ex).toString());
            }
        } else if (this.elapsedTime < this.beatInterval) {
            this.elapsedTime += delta;
        } else {
            // A row still on screen when the beat ends is a miss, shown for the player, and the
            // next row loses a lane.
            if (this.arrows != null) {
                this.canvas.addFightEffect(104, false);
                this.canvas.addEffect(2, 5, 120, 110, 0, 4);
                this.canvas.setRoleState(0, 0);
                this.canvas.crowdEffect.setAnimation(0);
                this.streak = 0;
                this.lastJudgement = 4;
                this.judgementCounts[4]++;
                decreaseArrows();
            }
            clearArrows();
            reset();
            this.beatIndex += 1;
            // Manual rows appear only on even beats, so each row has one beat to be finished and
            // judged, and odd beats stay empty.
            if (this.beatIndex % 2 == 0 && this.manualArrows) {
                spawnArrows(this.comboBonus);
            }
            if (this.autoPlay) {
                spawnArrows(0);
            }
            // On the beat after beatLimit the round ends. Any row spawned just above is cleared by
            // finishRecording, and the canvas moves to state 6.
            if (this.beatIndex > this.beatLimit) {
                finishRecording();
                this.canvas.setState(6, false);
            }
        }
        // Drain example: frameTime 1040 removes 150 life, adds 1000 to playedTime and keeps 40. A
        // game over instead adds the whole 1040, and during replay life reaching zero ends
        // nothing.
        this.frameTime += delta;
        if (this.frameTime > 1000L) {
            this.life = (int) (this.life - this.frameTime / 1000L * 150L);
            if (this.life <= 0 && !this.replay.isReplaying()) {
                this.playedTime = (int) (this.playedTime + this.frameTime);
                System.out.println("gameover = (LIFE <=0) ");
                finishRecording();
                this.canvas.addEffect(105, 0, 120, 110, 0, 2);
            } else {
                this.playedTime = (int) (this.playedTime + this.frameTime / 1000L * 1000L);
            }
            this.frameTime %= 1000L;
        }
    }

    /**
     * Records a judge press (code 4) at the current clock, whatever offset is passed, then tests
     * the windows from narrowest to widest with exclusive bounds.
     */
    public final byte judge(long offset, boolean opponent) {
        this.replay.recordEvent(this.beatIndex, this.elapsedTime, (byte) 4);
        this.showJudgement = true;
        if (offset < this.perfectEnd && offset > this.perfectStart) {
            // Only a perfect that follows a perfect builds the streak, so the streak counts
            // consecutive perfects minus one. Each such perfect adds 2200 life and a bonus of 200,
            // 300 or 400 by streak tier, with none from 30 on. From streak 3, comboBonus becomes 1
            // + streak / 3; for example, streak 7 gives 3.
            if (this.lastJudgement == 1) {
                addLife(2200);
                this.streak += 1;
                if (this.streak > this.maxStreak) {
                    this.maxStreak = this.streak;
                }
                if (this.streak < 10) {
                    this.score += 200;
                } else if (this.streak < 20) {
                    this.score += 300;
                } else if (this.streak < 30) {
                    this.score += 400;
                }
                if (this.streak >= 3) {
                    this.comboBonus = 1 + this.streak / 3;
                }
                this.canvas.addFightEffect(101, opponent);
            } else {
                // A first perfect after any other result restarts the streak at 0 and comboBonus
                // at 1.
                this.lastJudgement = 1;
                this.streak = 0;
                this.comboBonus = 1;
                this.canvas.addFightEffect(100, opponent);
            }
            int effect = Math.abs(this.canvas.random.nextInt()) % 5;
            this.canvas.addFeedbackEffect(effect, this.replay.isReplaying());
            this.judgementCounts[1]++;
            // Base points come from SCORE_TABLE indexed by the judgement and the current lane
            // count, so the table needs a column for every lane count up to 7.
            this.score += GameConfig.SCORE_TABLE[1][this.laneCount];
            if (this.life > 10000) {
                this.score += GameConfig.SCORE_TABLE[1][this.laneCount];
            }
            return 1;
        }
        // Good adds 1100 life and ends the streak; ok adds no life; a miss scores nothing.
        if (offset < this.goodEnd && offset > this.goodStart) {
            addLife(1100);
            this.lastJudgement = 2;
            this.score += GameConfig.SCORE_TABLE[2][this.laneCount];
            if (this.life > 10000) {
                this.score += GameConfig.SCORE_TABLE[2][this.laneCount];
            }
            this.judgementCounts[2]++;
            this.streak = 0;
            this.canvas.addFightEffect(102, opponent);
            return 2;
        }
        if (offset < this.okEnd && offset > this.okStart) {
            this.lastJudgement = 3;
            this.score += GameConfig.SCORE_TABLE[3][this.laneCount];
            if (this.life > 10000) {
                this.score += GameConfig.SCORE_TABLE[3][this.laneCount];
            }
            this.judgementCounts[3]++;
            this.streak = 0;
            this.canvas.addFightEffect(103, opponent);
            return 3;
        }
        this.judgementCounts[4]++;
        this.lastJudgement = 4;
        this.streak = 0;
        this.canvas.addFightEffect(104, opponent);
        this.canvas.addEffect(2, 5, 120, 140, 0, 4);
        return 4;
    }

    /**
     * Life can never exceed 11000, so the doubling threshold of 10000 stays reachable.
     */
    private void addLife(int amount) {
        this.life += amount;
        if (this.life > 11000) {
            this.life = 11000;
        }
    }

    public final void clearArrows() {
        this.arrows = null;
        this.arrowBackup = null;
    }

    public final void increaseArrows() {
        if (this.laneCount < 7) {
            this.laneCount += 1;
        }
    }

    public final void decreaseArrows() {
        if (this.laneCount > 1) {
            this.laneCount -= 1;
        }
    }

    /**
     * The mode sets how many arrows are reversed (pressState 2). Mode 0 caps the row at 4 lanes
     * and reverses none. Mode 1 reverses one only with 4 or more lanes, subject to a roll. Mode 2
     * always reverses one, and higher modes reverse mode minus one.
     */
    private void spawnArrows(int mode) {
        int arrowBacks = 0;
        int threshold = 0;
        switch (mode) {
            case 0:
                if (this.laneCount > 4) {
                    this.laneCount = 4;
                }
                break;
            case 1:
                if (this.laneCount >= 4) {
                    arrowBacks = 1;
                    threshold = 40;
                }
                break;
            case 2:
                arrowBacks = 1;
                threshold = 100;
                break;
            default:
                arrowBacks = mode - 1;
                threshold = 100;
                break;
        }
        this.arrows = new KeyState[this.laneCount];
        this.arrowBackup = new KeyState[this.laneCount];
        int totalWidth = this.laneCount * this.arrowSpacing;
        // Centres the row on the background. For example, bgWidth 176 with 3 lanes of 28 starts at
        // bgX + 88 - 42 = bgX + 46.
        int startX = this.bgX + (this.bgWidth >> 1) - (totalWidth >> 1);
        for (int idx = 0; idx < this.laneCount; idx++) {
            this.arrows[idx] = new KeyState();
            this.arrows[idx].setPressState((byte) 0);
            this.arrows[idx].setDirection((byte) Math.abs(this.random.nextInt() % 4));
            this.arrows[idx].x = startX + (idx * this.arrowSpacing);
            this.arrows[idx].y = this.bgY + this.arrowOffsetY;
        }
        // Each roll from 0 to 99 above the threshold removes one reversal. With threshold 40, 41
        // of the 100 values keep it. Because the loop bound shrinks as reversals are removed,
        // fewer rolls may run.
        if (threshold != 100) {
            for (int idx = 0; idx < arrowBacks; idx++) {
                int roll = Math.abs(this.random.nextInt() % 100);
                if (roll > threshold) {
                    arrowBacks--;
                }
            }
        }
        // no more arrows can be reversed than there are lanes
        if (arrowBacks > this.laneCount) {
            arrowBacks = this.laneCount;
        }
        // Picks random lanes until enough distinct lanes carry pressState 2.
        while (arrowBacks > 0) {
            int lane = Math.abs(this.random.nextInt() % this.laneCount);
            if (this.arrows[lane].pressState != 2) {
                this.arrows[lane].setPressState((byte) 2);
                System.out.println(new StringBuffer().append("------------>set arrowback").append(lane).toString());
                arrowBacks--;
            }
        }
        // Only the directions are recorded, not the reversal marks.
        byte[] states = new byte[this.laneCount];
        for (int idx = 0; idx < this.laneCount; idx++) {
            states[idx] = this.arrows[idx].direction;
        }
        this.replay.recordSpawn(this.beatIndex, this.laneCount, states);
        // The backup is taken after the reversal marks are set, so restoreArrows brings the marks
        // back too.
        for (int idx = 0; idx < this.arrows.length; idx++) {
            this.arrowBackup[idx] = new KeyState();
            this.arrowBackup[idx].setDirection(this.arrows[idx].direction);
            this.arrowBackup[idx].setPressState(this.arrows[idx].pressState);
            this.arrowBackup[idx].x = this.arrows[idx].x;
            this.arrowBackup[idx].y = this.arrows[idx].y;
        }
    }

    /**
     * Draws the bar and judgement icon first, then the background, then the arrows on top.
     */
    public final void paint(Graphics graphics) {
        // progress bar
        if (this.barLength != 0 && this.barVisible != 0) {
            graphics.drawImage(this.images[1], this.barX, this.barY, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[3], this.barX + this.markerOffsetX, this.barY + this.markerOffsetY, Graphics.LEFT | Graphics.TOP);
            int width = this.images[2].getWidth();
            // The marker moves across barLength in proportion to the beat, rounded half up. With
            // barLength 100, 1260 ms gives 50 with remainder 1000, so it stays 50; 1270 ms leaves
            // 2000, above 1250, so it becomes 51.
            int barStart = this.barX + (int) (this.elapsedTime * this.barLength / this.beatInterval);
            if (this.elapsedTime * this.barLength % this.beatInterval > this.beatInterval >> 1) {
                barStart++;
            }
            // The vertical centring uses the marker image's width, not its height.
            int offsetY = (this.images[1].getHeight() - width) / 2;
            // The icon sits at a fixed x of 108: image 17 for perfect, 16 for good or ok, and 2
            // for a miss.
            if (this.showJudgement) {
                if (this.lastJudgement == 1) {
                    graphics.drawImage(this.images[17], 108, this.barY + offsetY + 1, Graphics.HCENTER | Graphics.TOP);
                } else if (this.lastJudgement != 4) {
                    graphics.drawImage(this.images[16], 108, this.barY + offsetY + 1, Graphics.HCENTER | Graphics.TOP);
                } else if (this.lastJudgement == 4) {
                    graphics.drawImage(this.images[2], 108, this.barY + offsetY + 1, Graphics.HCENTER | Graphics.TOP);
                }
            }
            graphics.drawImage(this.images[2], this.progressPadX + barStart, this.barY + offsetY, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.drawImage(this.images[0], this.bgX, this.bgY, Graphics.LEFT | Graphics.TOP);
        if (this.arrows != null) {
            for (int idx = 0; idx < this.laneCount; idx++) {
                // Each arrow's imageIndex selects the image, so it must be below 18.
                graphics.drawImage(this.images[this.arrows[idx].imageIndex], this.arrows[idx].x, this.arrows[idx].y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Every press is recorded, even a wrong one. Arrows must be hit in lane order: the first
     * unpressed arrow (pressState 0 or 2) is checked, and a wrong key resets all arrows to their
     * spawn state.
     */
    public final void hitArrow(byte keyCode) {
        if (this.arrows == null) {
            return;
        }
        this.replay.recordEvent(this.beatIndex, this.elapsedTime, keyCode);
        // Arrows already pressed (state 1) are skipped. The first one not yet pressed decides the
        // outcome, and the method returns either way; once every arrow is pressed the key does
        // nothing.
        for (int i = 0; i < this.laneCount; i++) {
            byte state;
            if ((state = this.arrows[i].pressState) != 0 && state != 2) {
                continue;
            }
            if (keyCode == this.arrows[i].direction) {
                if (!this.replay.isReplaying()) {
                    this.canvas.addEffect(100, 0, this.arrows[i].x + 14, this.arrows[i].y + 21, 0, 3);
                }
                // Pressing a reversed arrow also replaces its pressState 2 with 1.
                this.arrows[i].setPressState((byte) 1);
                return;
            }
            restoreArrows();
            return;
        }
    }

    /**
     * Copies direction, press state and position back from the spawn snapshot, undoing every press
     * in the row.
     */
    public final void restoreArrows() {
        if (this.arrows == null) {
            return;
        }
        for (int i = 0; i < this.arrowBackup.length; i++) {
            this.arrows[i].setDirection(this.arrowBackup[i].direction);
            this.arrows[i].setPressState(this.arrowBackup[i].pressState);
            this.arrows[i].x = this.arrowBackup[i].x;
            this.arrows[i].y = this.arrowBackup[i].y;
        }
    }

    /**
     * True only when every lane is in state 1; a reversed arrow in state 2 counts as unpressed
     * until it is hit.
     */
    public final boolean isArrowsRaised() {
        if (this.arrows == null) {
            return false;
        }
        for (int i = 0; i < this.laneCount; i++) {
            if (this.arrows[i].pressState != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a replay only when the recorder holds data. It makes the same resets as resetGame and
     * then sets replay mode; score and counts are left to clearJudgements.
     */
    public final void startGame() {
        if (this.replay.toByteArray().length > 0) {
            clearArrows();
            this.laneCount = 3;
            this.replay.resetEventIndex();
            this.beatIndex = -1;
            this.streak = 0;
            this.lastJudgement = 0;
            reset();
            this.replay.setReplaying(true);
        }
    }

    /**
     * Restarts the beat sequence for live play without clearing the recorder, and leaves score,
     * life and maxStreak as they are.
     */
    public final void resetGame() {
        clearArrows();
        this.laneCount = 3;
        this.streak = 0;
        this.lastJudgement = 0;
        this.replay.resetEventIndex();
        this.beatIndex = -1;
        reset();
    }

    /**
     * Only the counts and the score are zeroed; streak, maxStreak and life are untouched.
     */
    public final void clearJudgements() {
        for (int i = 0; i < this.judgementCounts.length; i++) {
            this.judgementCounts[i] = 0;
        }
        this.score = 0;
    }
}

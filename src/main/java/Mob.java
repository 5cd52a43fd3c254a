/**
 * Enemy run by a table state machine: setMode looks up stateTransitions[state][condition] to
 * change state, and update is called with the elapsed time dt. update picks a step for the current
 * state, may change state itself and then moves the sprite. configure must run first, as it fills
 * the turning points, speeds and transition table, randomly by default and from extraData when
 * present. update returns whether the enemy moved, switching sequence 0 to 1 and back as it starts
 * and stops.
 */
public final class Mob extends Sprite {

    public int sortKey;
    public int posX;
    public int posY;
    public int dirX;
    public int dirY;
    public int lastDirX;
    public int moveMode;
    public int fullEnergy;
    public int turnLeftX;
    public int turnRightX;
    public int minX;
    public int midX;
    public int ceilingY;
    public int triggerY;
    public int slowSpeed;
    public int fastSpeed;
    public int chaseSpeed;
    public int retreatSpeed;
    public int waitTimer;
    public int state = 1;
    /**
     * Rows are states 0 to 8 and columns conditions 0 to 4; an entry equal to its row leaves the
     * state unchanged. For example, row 8 column 2 sends state 8 to state 3.
     */
    public static final byte[][] TRANSITIONS = {
            {0, 1, 8, 2, 7},
            {0, 1, 1, 1, 6},
            {2, 1, 0, 2, 7},
            {3, 1, 0, 2, 7},
            {4, 4, 1, 4, 4},
            {5, 5, 1, 5, 6},
            {0, 6, 1, 6, 6},
            {7, 1, 3, 7, 7},
            {8, 1, 3, 7, 7}
    };
    /**
     * Table with the extra states 9 and 10, chosen when extraData[0] is non-zero.
     */
    public static final byte[][] TRANSITIONS_ALT = {
            {0, 0, 8, 2, 10},
            {0, 1, 1, 1, 6},
            {2, 2, 0, 2, 10},
            {9, 3, 0, 2, 10},
            {4, 4, 1, 4, 4},
            {5, 5, 9, 5, 6},
            {0, 6, 1, 6, 6},
            {10, 1, 9, 10, 10},
            {8, 1, 9, 10, 10},
            {9, 9, 9, 9, 10},
            {10, 10, 1, 10, 10}
    };
    public byte[][] stateTransitions;
    public boolean attackUsed;

    public final void configure() {
        // randomOffset(0, n, true) gives 0 to n-1, so midX is 5 to 8, ceilingY is always 1,
        // turnLeftX 20 to 49, turnRightX 50 to 79, triggerY 10 to 24 and minX 0 down to -4.
        midX = 5 + Engine.randomOffset(0, 4, true);
        ceilingY = 1 + Engine.randomOffset(0, 1, true);
        turnLeftX = 20 + Engine.randomOffset(0, 30, true);
        turnRightX = 50 + Engine.randomOffset(0, 30, true);
        triggerY = 10 + Engine.randomOffset(0, 15, true);
        minX = -Engine.randomOffset(0, 5, true);
        stateTransitions = TRANSITIONS;
        fullEnergy = 4;
        retreatSpeed = 2;
        slowSpeed = 1;
        fastSpeed = 1;
        chaseSpeed = 3;
        // extraData needs at least 12 entries here; entries 7 to 10 are read later for the wait
        // timers.
        if (extraData != null) {
            if (extraData[0] != 0) {
                stateTransitions = TRANSITIONS_ALT;
                minX = extraData[6] - Engine.randomOffset(0, 20, true);
            } else {
                minX = extraData[6];
            }
            midX = extraData[5];
            health = extraData[1];
            fullEnergy = extraData[2];
            fastSpeed = extraData[3];
            chaseSpeed = extraData[4];
            retreatSpeed = extraData[11];
        }
    }

    public final void setMode(int condition) {
        // Only a real change runs the entry actions: states 2, 3 and 9 save dirX as lastDirX, and
        // 3 and 9 also reload midX from extraData[5].
        if (stateTransitions[state][condition] != state) {
            state = stateTransitions[state][condition];
            switch (state) {
                case 2:
                    lastDirX = dirX;
                    break;
                case 3:
                case 9:
                    midX = extraData[5];
                    lastDirX = dirX;
                    break;
            }
        }
    }

    public final boolean update(int dt) {
        int deltaX = 0;
        int deltaY = 0;
        switch (state) {
            case 0:
                if (posX < minX) {
                    deltaX = -retreatSpeed;
                } else if (posX > turnRightX) {
                    // Assigned directly rather than through setMode, so no entry action runs.
                    state = 5;
                } else if (posX < midX && posY < ceilingY) {
                    setMode(2);
                } else {
                    if (posX >= midX) {
                        deltaX = fastSpeed;
                    }
                    if (posY >= ceilingY) {
                        deltaY = slowSpeed;
                    }
                }
                break;
            case 1:
                if (posX < turnLeftX) {
                    deltaX = -slowSpeed;
                }
                if (posX > turnRightX) {
                    deltaX += fastSpeed;
                }
                // With turnRightX 60, posX 130 switches to state 5, and that frame still moves by
                // fastSpeed.
                if (posX > turnRightX * 2) {
                    state = 5;
                }
                break;
            case 2:
                if (posY < triggerY) {
                    deltaY = -fastSpeed;
                }
                // While dirX matches the value saved on entry it steps by fastSpeed; after a turn
                // it steps by -fastSpeed until posX reaches midX, then reports condition 2.
                if (dirX == lastDirX) {
                    deltaX = fastSpeed;
                } else if (posX >= midX) {
                    setMode(2);
                } else {
                    deltaX = -fastSpeed;
                }
                break;
            case 3:
            case 9:
                if (posX > midX) {
                    deltaX = slowSpeed;
                } else if (posX < minX) {
                    midX = extraData[5];
                    deltaX = -retreatSpeed;
                    if (state == 9) {
                        // In state 9 past minX the timer runs down by dt; once it is below 0 the
                        // enemy returns to state 1 with sequence 2.
                        if (waitTimer >= 0) {
                            waitTimer -= dt;
                        } else {
                            setSequence(2);
                            state = 1;
                        }
                        attackUsed = false;
                    }
                }
                if (posY > ceilingY) {
                    deltaY = slowSpeed;
                    midX = extraData[5];
                } else if (posY < 0) {
                    deltaY = -slowSpeed;
                }
                if (deltaX == 0 && deltaY == 0) {
                    // At rest, each time waitTimer runs out, state 3 alternates moveMode between 2
                    // and 3, plays it and steps midX 2 toward minX unless attackUsed. State 9
                    // plays sequence 3 and returns to state 1. The next wait is extraData[8] plus
                    // 0 to extraData[9]-1, so 500 and 200 give 500 to 699.
                    if (waitTimer <= 0) {
                        if (state == 3) {
                            if (moveMode == 2) {
                                moveMode = 3;
                            } else {
                                moveMode = 2;
                            }
                            if (!attackUsed && midX - 2 > minX) {
                                midX -= 2;
                            }
                            setSequence(moveMode);
                        } else {
                            setSequence(3);
                            state = 1;
                        }
                        attackUsed = false;
                        waitTimer = Engine.randomOffset(extraData[8], extraData[9], true);
                    } else {
                        waitTimer -= dt;
                    }
                } else {
                    moveMode = 3;
                }
                break;
            case 5:
                // extraData[0] of 0, or no extraData, stops at midX and 1 stops at x 15; any other
                // value never stops here.
                if (((extraData == null || extraData[0] == 0) && posX < midX)
                        || (extraData != null && extraData[0] == 1 && posX < 15)) {
                    setMode(2);
                } else {
                    deltaX = chaseSpeed;
                }
                break;
            case 6:
                if (posX > turnRightX) {
                    setMode(2);
                }
                break;
            case 7:
            case 10:
                if (posX > midX) {
                    setMode(2);
                } else {
                    if (posY > ceilingY) {
                        deltaY = slowSpeed;
                    } else if (posY < 0) {
                        deltaY = -slowSpeed;
                    }
                    if (deltaY == 0) {
                        // Like state 3 but on every frame at rest, with no timer; state 10 plays
                        // sequence 3 and returns to state 1.
                        if (state == 7) {
                            if (moveMode == 2) {
                                moveMode = 3;
                            } else {
                                moveMode = 2;
                            }
                            setSequence(moveMode);
                        } else {
                            setSequence(3);
                            state = 1;
                        }
                        attackUsed = false;
                    } else {
                        moveMode = 3;
                    }
                }
                break;
            case 8:
                // Draws the wait from extraData[7] and [10], then moves on at once through
                // condition 2.
                waitTimer = Engine.randomOffset(extraData[7], extraData[10], true);
                setMode(2);
                break;
        }
        // Only sequences 0 and 1 are swapped here, so a sequence a state set above is kept.
        if (deltaX == 0 && deltaY == 0) {
            if (sequence == 1) {
                setSequence(0);
            }
            return false;
        }
        if (sequence == 0) {
            setSequence(1);
        }
        // Deltas are used as they are when the direction is -1 and negated otherwise: dirX 1 and
        // deltaX 2 give moveBy(-2, ...).
        moveBy(dirX == -1 ? deltaX : -deltaX, dirY == -1 ? deltaY : -deltaY);
        return true;
    }

    /**
     * Same adjacent-swap sort as Engine.sortSprites, ascending by sortKey.
     */
    public static final void sortEnemies(Mob[] arr, int count) {
        for (int i = 0; i < count - 1; i++) {
            if (arr[i].sortKey > arr[i + 1].sortKey) {
                Mob tmp = arr[i];
                arr[i] = arr[i + 1];
                arr[i + 1] = tmp;
                i -= 2;
                if (i < -1) i = -1;
            }
        }
    }
}

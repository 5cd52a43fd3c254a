/*
 * Runs the whole game on the screen provided by GameBase: run() loads resources and the saved
 * record, shows the title screen and main menu, and plays stages 0 to 4 through showDialog,
 * runLevel and playIntro, finishing with endGame. Each screen is a numbered state set by setState,
 * which drops the previous screen's images and loads what the next one needs. paint() draws the
 * current state from fields the loops update, such as levelText with textPos and charPos, the
 * clock bytes and the player, and it also moves text cursors like scrollEnd, lineX and lineY that
 * the loops read back. The loops drive drawing with repaint() and serviceRepaints() and then sleep
 * to a fixed frame time. saveGame and run() share one RecordStore layout that must be written and
 * read in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game flow runs inside run(); the other methods are called from it or from paint() and share
 * the fields below without any locking.
 */
public final class Game extends GameBase
{
    /**
     * destroyApp(false) on this object is the last step of run().
     */
    public BarraBrava midlet;
    public Sprite player;
    /**
     * spriteList and sprites receive the same Mob references from addSprite; only sprites is
     * reordered by Mob.sortEnemies and read by runLevel's loops, so its order can change every
     * frame.
     */
    public Mob[] spriteList;
    public Mob[] sprites;
    /**
     * Number of used slots in both arrays; both hold 15 slots, so at most 15 mobs may be added
     * between clearSprites calls.
     */
    public int spriteCount;
    public SpriteView viewport;
    /**
     * Cleared by the quit choices to end run()'s menu loop.
     */
    public boolean running;
    /**
     * True while a game in progress can be resumed; it decides whether saveGame writes the six
     * progress ints and which main menu row starts selected.
     */
    public boolean hasSave = false;
    /**
     * While set, paint() draws the selectOption chooser on top of the current state.
     */
    public boolean textShown = false;
    public String text;
    /**
     * Texts drawn for options written as "#n" in a chooser text; labels[0] is refreshed with the
     * current sound label before each menu that shows it.
     */
    public String[] labels;
    public int textX;
    public int textY;
    /**
     * Current chooser row; runLevel also sets it to 500 so the state 1 paint shows the time-up
     * message, and selectOption overwrites it on the next menu.
     */
    public int selectedIndex;
    /**
     * One more than the number of character code 78 separators in the chooser text.
     */
    public int optionCount;
    public String soundOnLabel;
    public String soundOffLabel;
    public String menuTitle;
    public String helpText;
    public String creditsText;
    public String titleText;
    public String subtitleText;
    /**
     * Vertical playfield limits for pushOutOfWalls: a sprite's bottom is kept between topLimit and
     * bottomLimit.
     */
    public int topLimit;
    public int bottomLimit;
    /**
     * Left wall, checked only when a sprite's left is below leftLimit: for bottoms up to
     * leftSlopeEndY it slopes from leftEdge toward leftLimit, or is vertical at leftLimit when the
     * two are equal; for bottoms past leftSlopeEndY a vertical wall at leftEdge applies only when
     * leftEdge equals noLeftWall.
     */
    public int leftLimit;
    public int leftEdge;
    public int noLeftWall;
    public int leftSlopeEndY;
    /**
     * Right wall, checked when a sprite's right edge passes rightEdge: up to rightSlopeEndY it
     * slopes from rightEdge at topLimit toward rightWallX, or is vertical at rightEdge when they
     * are equal; past rightSlopeEndY a vertical wall at rightWallX applies only when rightWallX
     * equals noRightWall.
     */
    public int rightEdge;
    public int rightWallX;
    public int noRightWall;
    public int rightSlopeEndY;
    /**
     * Enemies of the two templates still to be spawned in the current level; takeAmmo draws one
     * from these pools for each spawn and each respawn.
     */
    public int primaryAmmo;
    public int secondaryAmmo;
    public int maxHealth;
    public int maxEnergy;
    /**
     * Countdown shown in the HUD as a five-byte string; tickClock steps indices 3, 2 and 0 down
     * with borrows, while indices 1 and 4 keep the values runLevel sets.
     */
    public byte[] clockDigits = new byte[5];
    /**
     * Milliseconds not yet turned into clock steps.
     */
    public int clockTicks = 0;
    /**
     * Bits set by tickClock: 1 when index 3 changed, 2 when index 2 changed, 4 when index 0
     * changed; paint only tests it for a nonzero value.
     */
    public int clockChanged;
    /**
     * Reduced each time the player reaches sequence 15; runLevel returns 0 once it drops below
     * zero, and endGame sets it to -1 to end run()'s stage loop.
     */
    public int lives;
    public int stage;
    public int score;
    public int timeBonus;
    /**
     * bonusPoints starts at 2000 in each level and shrinks with damage taken; after a cleared
     * level a positive remainder is added to bonusTotal.
     */
    public int bonusPoints;
    public int bonusTotal;
    /**
     * 0, 1 or 2 as picked in the difficulty chooser; it indexes savedScores and scales enemy
     * templates, player health and damage.
     */
    public int difficulty;
    /**
     * Base of the string entries showDialog substitutes per stage; set once per new game and saved
     * with the progress.
     */
    public int textBase;
    /**
     * Best score per difficulty, indexed by difficulty.
     */
    public int[] savedScores;
    /**
     * Y at which each dialog page starts typing.
     */
    public int lineStartY;
    /**
     * Anchor of the portrait image in state 4 paint.
     */
    public int dialogX = 0;
    public int dialogY = 0;
    /**
     * Screen height beyond 208 px, used to shift the dialog backdrop, portrait and overlay down.
     */
    public int scrollOffset;
    /**
     * Bit 0x1 makes centerTextX centre each line.
     */
    public int textAlign;
    /**
     * Current screen number; -1 before the first setState so that call always runs its setup.
     */
    public int state = -1;
    public Image currentImage;
    public Image backgroundImage;
    /**
     * Blink counter for the title text in state 0, stepped by 500 ms in run().
     */
    public int timer;
    /**
     * Makes the next paint fill the whole screen black; set on every state change.
     */
    public boolean needsClear = true;
    /**
     * Text shown by the current screen; upper-case letters in it act as line and page breaks.
     */
    public String levelText;
    /**
     * Index where the current page or block starts.
     */
    public int textPos;
    /**
     * Index of the last character typed out so far; scrollCredits reuses it as the line spacing in
     * pixels.
     */
    public int charPos;
    /**
     * End index of the block drawn by drawWrappedText, or in state 7 the top y of the scroll area.
     */
    public int scrollEnd;
    /**
     * Typing x position in dialogs; in state 7 the bottom y of the scroll area.
     */
    public int lineX;
    /**
     * Typing y position in dialogs; in state 7 the y of the first text line, moved up 2 px per
     * frame.
     */
    public int lineY;
    /**
     * Whether the dialog paint draws the portrait; in state 1 it instead asks for one full black
     * clear.
     */
    public boolean portraitShown;
    /**
     * Toggled between 1 and 2 on each state 4 paint.
     */
    public int blinkPhase = 0;
    /**
     * Requests a full HUD redraw in state 1.
     */
    public boolean needsRedraw;

    /**
     * Shows text as a chooser of options split at character code 78, starting on selectedIndex and
     * drawn centred at rowX, rowY by paint, and blocks until a fresh fire press; it returns the
     * chosen index. Up and down need a release between steps: heldKeys stores the exact value 2 or
     * 64 of the last step, so a held key moves only once. Example: with two separators optionCount
     * is 3, so bit 0x40 stops at index 2 and bit 0x2 stops at 0.
     */
    public final int selectOption(String text, int selectedIndex, int rowX, int rowY) {
        this.textShown = true;
        this.text = text;
        this.optionCount = 1;
        this.selectedIndex = selectedIndex;
        this.textX = rowX;
        this.textY = rowY;

        // Each separator adds one option; a text without any gives a single option.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == 78)
                this.optionCount++;
        }
        // Starting from the keys already down means a fire press still held from the previous
        // screen must be released before it can confirm.
        int heldKeys = takeKeyState();
        int keys = 0;
        needsRedraw = true;
        // Runs until fire is pressed after having been released
        while (((heldKeys & 0x100) != 0) || ((keys & 0x100) == 0)) {

            repaint();
            serviceRepaints();
            // The two scrolls cancel out and leave the viewport where it was.
            if (viewport != null) {
                viewport.scrollBy(1, 0);
                viewport.scrollBy(-1, 0);
            }

            if ((keys & 0x2) != 0) {
                if (heldKeys != 2) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) this.selectedIndex = 0;
                    heldKeys = 2;
                }
            } else if (heldKeys == 2) heldKeys = 0;

            if ((keys & 0x40) != 0) {
                if (heldKeys != 64) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.optionCount) this.selectedIndex = (this.optionCount - 1);
                    heldKeys = 64;
                }
            } else if (heldKeys == 64) heldKeys = 0;

            keys = takeKeyState();
            // Once fire is released, heldKeys is cleared so the next fire press ends the loop.
            if (((heldKeys & 0x100) != 0) && ((keys & 0x100) == 0))
                heldKeys = 0;
        }

        // Clearing textShown and text stops paint drawing the chooser.
        this.textShown = false;
        this.text = null;
        return this.selectedIndex;
    }

    /**
     * Starts empty enemy arrays of 15 slots and resets the engine's key buffer; run() calls it
     * before the stage loop and after every level, so mobs from one level never reach the next.
     */
    public final void clearSprites() {
        Engine.resetKeys();
        this.spriteCount = 0;
        this.spriteList = new Mob[15];
        this.sprites = new Mob[15];
    }

    /**
     * Appends the same mob to both arrays at spriteCount; callers must stay within 15 adds between
     * clearSprites calls, and runLevel adds six.
     */
    public final void addSprite(Mob sprite)
    {
        this.spriteList[this.spriteCount] = sprite;
        this.sprites[this.spriteCount] = sprite;
        this.spriteCount += 1;
    }

    /**
     * Moves the sprite by the smallest offset that puts it back inside the playfield and returns
     * true if it moved. Horizontally only one side is checked per call: the left wall when left is
     * below leftLimit, otherwise the right wall when the right edge passes rightEdge. Vertically
     * the bottom is clamped into topLimit..bottomLimit.
     */
    public final boolean pushOutOfWalls(Sprite sprite)
    {
        int moveX = 0; int moveY = 0; int wallDepth = 0;

        if (sprite.left < this.leftLimit)
        {
            if (sprite.bottom > this.leftSlopeEndY)
            {
                if ((this.leftEdge == this.noLeftWall) && ((wallDepth = this.leftEdge - sprite.left) < 0))
                {
                    moveX = -wallDepth;
                }
            }
            else
            {
                if (this.leftLimit != this.leftEdge)
                {
                    if (this.leftSlopeEndY < this.bottomLimit) {
                        // Sloped wall: its x grows linearly with bottom from leftEdge at topLimit
                        // to leftLimit at leftSlopeEndY, or at bottomLimit when the slope end lies
                        // beyond it. Example: leftEdge 0, leftLimit 40, topLimit 100, slope end
                        // 200 and bottom 150 give wallDepth 40*50/100 = 20.
                        wallDepth = (this.leftLimit - this.leftEdge) * (sprite.bottom - this.topLimit) / (this.leftSlopeEndY - this.topLimit);
                    }
                    else {
                        wallDepth = (this.leftLimit - this.leftEdge) * (sprite.bottom - this.topLimit) / (this.bottomLimit - this.topLimit);
                    }

                    if (sprite.left < this.leftEdge + wallDepth)
                    {
                        moveX = this.leftEdge + wallDepth - sprite.left;
                    }
                }
                else
                {
                    // Vertical wall at leftLimit: wallDepth is negative by how far the sprite
                    // pokes past it, and moveX pushes it back by that much.
                    if ((wallDepth = sprite.left - this.leftLimit) < 0) {
                        moveX = -wallDepth;
                    }

                }

            }

        }
        else if (sprite.left + sprite.frameWidth > this.rightEdge)
        {
            // Past rightSlopeEndY the wall is vertical at rightWallX, but only when rightWallX
            // equals noRightWall; each level case in runLevel sets them equal, while the default
            // -1 disables it.
            if (sprite.bottom > this.rightSlopeEndY)
            {
                if ((this.rightWallX == this.noRightWall) && ((wallDepth = this.rightWallX - sprite.left - sprite.frameWidth) < 0))
                {
                    moveX = wallDepth;
                }
            }
            else
            {
                if (this.rightEdge != this.rightWallX)
                {
                    if (this.rightSlopeEndY < this.bottomLimit) {
                        // Level 0 as an example: rightEdge 315, rightWallX 350, topLimit 110,
                        // rightSlopeEndY 141. A bottom of 110 gives wallDepth 0, so the wall is at
                        // 315; a bottom of 141 gives 35*31/31 = 35, putting it at 350, where the
                        // vertical part past 141 continues.
                        wallDepth = (this.rightWallX - this.rightEdge) * (sprite.bottom - this.topLimit) / (this.rightSlopeEndY - this.topLimit);
                    }
                    else {
                        wallDepth = (this.rightWallX - this.rightEdge) * (sprite.bottom - this.topLimit) / (this.bottomLimit - this.topLimit);
                    }

                    if (sprite.left + sprite.frameWidth > this.rightEdge + wallDepth)
                    {
                        // moveX is negative, shifting the sprite left until its right edge touches
                        // the wall.
                        moveX = this.rightEdge + wallDepth - sprite.left - sprite.frameWidth;
                    }
                }
                else
                {
                    if ((wallDepth = this.rightEdge - sprite.left - sprite.frameWidth) < 0) {
                        moveX = wallDepth;
                    }

                }

            }

        }

        // Example with limits 110..199: a bottom of 205 moves up 6, a bottom of 100 moves down 10.
        if (sprite.bottom < this.topLimit)
        {
            moveY = this.topLimit - sprite.bottom;
        }
        else if (sprite.bottom > this.bottomLimit)
        {
            moveY = this.bottomLimit - sprite.bottom;
        }

        if ((moveX != 0) || (moveY != 0))
        {
            sprite.moveBy(moveX, moveY);

            return true;
        }

        return false;
    }

    /**
     * Draws one enemy from the two pools and returns which template to use: 1 takes from
     * primaryAmmo, 2 from secondaryAmmo, and 0 when both are empty. With only one pool in stock it
     * always takes from that one.
     */
    public final int takeAmmo()
    {
        int kind = 0;

        if (this.primaryAmmo > 0)
        {
            if (this.secondaryAmmo > 0)
            {
                // When both pools have stock, the choice is a coin flip weighted 50/50 by
                // randomOffset.
                if (Engine.randomOffset(0, 100, true) < 50)
                {
                    this.primaryAmmo -= 1; kind = 1;
                }
                else {
                    this.secondaryAmmo -= 1; kind = 2;
                }

            }
            else
            {
                this.primaryAmmo -= 1; kind = 1;
            }

        }
        else if (this.secondaryAmmo > 0)
        {
            this.secondaryAmmo -= 1; kind = 2;
        }

        return kind;
    }

    /**
     * Plays a scripted scene in state 6: the player stands on map 129 while string 29 types out at
     * the bottom, and each '|' in the text fires the next move from cueActions. Pages end at 'R';
     * key 5 or another pressed key finishes or turns a page, key 0 quits. Frames are paced to 80
     * ms, and any exception is logged before the viewport is reset.
     */
    public final void playTutorial()
    {
        setState(6);
        try {
            Image farBg = Engine.resources.createImage(128);
            Backdrop mapView = Backdrop.loadMap(129);
            if (farBg != null) {
                mapView.overlayImage = Engine.resources.createImage(128);
            }

            this.player.setSequence(0);
            this.player.setFlags(0);
            this.viewport.addItem(this.player);
            this.viewport.addItem(mapView);
            this.player.setPosition(100, 80);
            // The view starts 88 px left of and 104 px above the player, never above y 0; runLevel
            // uses the same framing.
            this.viewport.setScroll(this.player.x - 88, this.player.y - 104 < 0 ? 0 : this.player.y - 104);
            Engine.resetTimer();

            this.levelText = Engine.resources.getString(29);
            this.textPos = 0; this.charPos = 0;
            // Text lines start 28 px above the screen bottom.
            this.lineStartY = (Engine.screenHeight - 28);
            this.lineY = this.lineStartY;
            this.lineX = centerTextX(this.levelText, 0, this.textPos, 4);

            Engine.resetKeys();
            Engine.clearKey(256);

            // Each row gives the three triggerTransition arguments, and its third value is also
            // set as the player's flags first. Rows are used in order, one per cue, so the text
            // may hold at most seven cues; an eighth would index past the array and end the scene
            // through the catch below.
            int[][] cueActions = { 
                new int[] { 3, -1, 0 }, 
                new int[] { 2, 6, 0 }, 
                new int[] { 2, 6, 0 }, 
                new int[] { 3, -1, 2 }, 
                new int[] { 2, 6, 2 }, 
                new int[] { 2, 6, 2 }, 
                new int[] { 4, -1, 2 } };

            int cueIndex = 0;
            // textAlign 3 has bit 0x1 set, so lines are centred.
            this.textAlign = 3;
            int key;
            while (this.textPos < this.levelText.length()) {
                key = Engine.popKey();
                // Key 0 skips the whole scene.
                if (key == KEY_NUM0)
                    break;
                if ((key == KEY_NUM5) || (Engine.anyKeyPressed())) {
                    // At a page end, with charPos on 'R' or past the text, a press turns the page:
                    // textPos jumps past the 'R' and the typing position is reset.
                    if ((this.charPos >= this.levelText.length()) || (this.levelText.charAt(this.charPos) == 'R')) {
                        this.charPos += 1;
                        this.textPos = this.charPos;
                        this.lineY = this.lineStartY;
                        this.lineX = centerTextX(this.levelText, 0, this.textPos, 4);
                        this.viewport.needsRedraw = true;
                        Engine.clearKey(256);
                    } else {
                        // Mid-page, a press shows the rest at once: charPos moves to just before
                        // the next 'R', and the forced redraw draws the whole page from textPos.
                        while ((this.charPos < this.levelText.length()) && (this.levelText.charAt(this.charPos) != 'R'))
                            this.charPos += 1;
                        this.charPos -= 1;
                        this.viewport.needsRedraw = true;
                        Engine.clearKey(256);
                    }
                } else if ((this.charPos < this.levelText.length()) && (this.levelText.charAt(this.charPos) != 'R')) {
                    // '|' marks a cue that makes the player perform the next scripted move
                    if (this.levelText.charAt(this.charPos) == '|') {
                        if (cueActions[cueIndex] != null) {
                            this.player.setFlags(cueActions[cueIndex][2]);
                            this.player.triggerTransition(cueActions[cueIndex][0], cueActions[cueIndex][1], cueActions[cueIndex][2]);
                        }
                        cueIndex++;
                    }
                    // Without a press, one character is revealed per frame; charPos stops on an
                    // 'R' until a key turns the page.
                    this.charPos += 1;
                }

                repaint();
                serviceRepaints();
                // Frames take at least 80 ms: after 30 ms of work it sleeps 50, and a slow frame
                // still sleeps 10 ms.
                int elapsed = (int)Engine.elapsedMillis();
                this.player.advance(elapsed);
                if (elapsed < 80)
                    Engine.sleep(80 - elapsed);
                else {
                    Engine.sleep(10);
                }
            }
        } catch (Exception ex) {
            Engine.logError(ex);
        }

        // Runs after the catch, so the viewport is reset whether or not the scene completed.
        this.viewport.reset();
    }

    /**
     * Turns one second of clockTicks into one step down of the clock and returns false once the
     * clock is at its floor, which runLevel treats as time up. Only one step is taken per call
     * even if clockTicks holds several seconds; the rest carries over to later frames. Index 3
     * borrows from index 2 by adding 10 when it drops below 48, and index 2 borrows from index 0
     * by adding 6.
     */
    public final boolean tickClock()
    {
        this.clockChanged = 0;

        if (this.clockTicks >= 1000)
        {
            this.clockTicks -= 1000;

            // The floor is all three counting bytes at 48; the 1000 ms is already consumed when
            // this returns false.
            if ((this.clockDigits[0] == 48) && (this.clockDigits[2] == 48) && (this.clockDigits[3] == 48))
            {
                return false;
            }

            this.clockChanged = 1;

            this.clockDigits[3] = ((byte)(this.clockDigits[3] - 1));
            if (this.clockDigits[3] < 48)
            {
                this.clockChanged |= 2;

                // Example: index 3 at 48 steps to 47, is raised to 57, and index 2 loses one; if
                // index 2 was 48 it becomes 53 after adding 6, and index 0 loses one.
                this.clockDigits[3] = ((byte)(this.clockDigits[3] + 10));
                this.clockDigits[2] = ((byte)(this.clockDigits[2] - 1));
                if (this.clockDigits[2] < 48)
                {
                    this.clockChanged |= 4;

                    this.clockDigits[2] = ((byte)(this.clockDigits[2] + 6));
                    this.clockDigits[0] = ((byte)(this.clockDigits[0] - 1));
                }
            }
        }

        return true;
    }

    /**
     * Puts a sprite at its first sequence and at the given position and adds it to the viewport;
     * runLevel uses it for the wall sprites.
     */
    public final void placeActor(Sprite sprite, int xPos, int yPos)
    {
        sprite.setSequence(0);
        sprite.setPosition(xPos, yPos);
        this.viewport.addItem(sprite);
    }

    /**
     * Plays one stage: sets the playfield and enemy templates for levelIdx, spawns six mobs, then
     * runs an 80 ms frame loop that handles keys, the clock, movement, the camera, enemy AI, hits
     * and knock-downs. It returns 0 when the last life is lost, 1 when every mob is down or the
     * pause menu's last option is chosen, 2 or 3 from the pause menu, and 4 when the clock runs
     * out. The walls and limits set here are read by pushOutOfWalls for every sprite.
     */
    public final int runLevel(int levelIdx)
    {
        setState(1);

        Backdrop bg = new Backdrop();
        Sprite enemyA = null; Sprite enemyB = null;
        Sprite wallLeft = null; Sprite wallRight = null;

        // With these defaults, pushOutOfWalls always takes its non-sloped inner branches: a
        // vertical wall at x 0 on the left and at 352 on the right, since no bottom passes a slope
        // end of 10000.
        this.leftLimit = 0;
        this.leftEdge = 0;
        this.noLeftWall = -1;
        this.leftSlopeEndY = 10000;
        this.rightEdge = 352;
        this.rightWallX = 352;
        this.noRightWall = -1;
        this.rightSlopeEndY = 10000;
        int damageFactor = 1;
        this.bonusPoints = 2000;

        // Vertical offsets from the player's bottom for the six first spawns, applied after
        // Engine.shuffle(enemyDrops, 6).
        int[] enemyDrops = { -25, 0, 30, -10, 20, 17, -15, 25 };
        // Respawn x on the opposite side from the player relative to playerSpawnX (500 when the
        // player is left of it, -200 otherwise), with a y argument of 105.
        int[] respawnPos = { -200, 500, 105 };

        int playerSpawnX = 0;
        try
        {
            switch (levelIdx)
            {
            case 0:
                // Each level case sets the limits and walls, loads its backdrop map with image 128
                // as overlay, creates two enemy templates and fills the two spawn pools;
                // setOverlay is called in every case except level 4.
                wallLeft = Sprite.createSprite(126, 127, false);
                this.topLimit = 110;
                this.bottomLimit = 199;
                this.rightSlopeEndY = 141;
                this.rightEdge = 315;
                this.rightWallX = 350;
                this.noRightWall = this.rightWallX;
                playerSpawnX = 170;
                this.player.setPosition(170, 105);
                placeActor(wallLeft, 178, 83);
                this.primaryAmmo = 8;
                this.secondaryAmmo = 4;
                bg = Backdrop.loadMap(129);
                bg.overlayImage = Engine.resources.createImage(128);
                bg.renderToBackBuffer(0, 0);
                this.viewport.setOverlay(Backdrop.loadMap(131));
                enemyA = Sprite.createSprite(133, 134, true);
                enemyB = Sprite.createSprite(135, 136, true);
                break;
            case 1:
                this.topLimit = 86;
                this.bottomLimit = 175;
                this.rightSlopeEndY = 159;
                this.rightEdge = 310;
                this.rightWallX = 347;
                this.noRightWall = this.rightWallX;
                playerSpawnX = 170;
                this.player.setPosition(170, 75);
                this.primaryAmmo = 5;
                this.secondaryAmmo = 4;
                bg = Backdrop.loadMap(137);
                bg.overlayImage = Engine.resources.createImage(128);
                this.viewport.setOverlay(Backdrop.loadMap(139));
                bg.renderToBackBuffer(0, 0);
                enemyB = Sprite.createSprite(141, 142, true);
                enemyA = Sprite.createSprite(143, 144, true);
                break;
            case 2:
                wallLeft = Sprite.createSprite(124, 125, false);
                wallRight = new Sprite();
                wallRight.copyFrom(wallLeft);
                this.topLimit = 130;
                this.bottomLimit = 200;
                this.rightEdge = 347;
                this.rightWallX = this.rightEdge;
                this.noRightWall = this.rightWallX;
                playerSpawnX = 170;
                this.player.setPosition(170, 105);
                placeActor(wallLeft, 102, 98);
                placeActor(wallRight, 309, 95);
                this.primaryAmmo = 4;
                this.secondaryAmmo = 4;
                bg = Backdrop.loadMap(145);
                bg.overlayImage = Engine.resources.createImage(128);
                this.viewport.setOverlay(Backdrop.loadMap(147));
                bg.renderToBackBuffer(0, 0);
                enemyA = Sprite.createSprite(149, 150, true);
                enemyB = Sprite.createSprite(151, 152, true);
                break;
            case 3:
                this.topLimit = 110;
                this.bottomLimit = 185;
                this.rightSlopeEndY = 145;
                this.rightEdge = 310;
                this.rightWallX = 352;
                this.noRightWall = this.rightWallX;
                playerSpawnX = 170;
                this.player.setPosition(170, 105);
                this.primaryAmmo = 3;
                this.secondaryAmmo = 3;
                bg = Backdrop.loadMap(153);
                bg.overlayImage = Engine.resources.createImage(128);
                this.viewport.setOverlay(Backdrop.loadMap(155));
                bg.renderToBackBuffer(0, 0);
                enemyA = Sprite.createSprite(157, 158, true);
                // At difficulty 2 the first template of level 3 gets extraData[3] = 2, before the
                // general difficulty scaling below.
                if (this.difficulty == 2)
                    enemyA.extraData[3] = 2;
                enemyB = Sprite.createSprite(159, 160, true);
                break;
            case 4:
                wallLeft = Sprite.createSprite(124, 125, false);
                wallRight = new Sprite();
                wallRight.copyFrom(wallLeft);
                this.topLimit = 100;
                this.bottomLimit = 206;
                this.rightEdge = 350;
                this.rightWallX = this.rightEdge;
                this.noRightWall = this.rightWallX;
                playerSpawnX = 170;
                this.player.setPosition(170, 105);
                placeActor(wallLeft, 88, 68);
                placeActor(wallRight, 245, 66);
                this.primaryAmmo = 5;
                this.secondaryAmmo = 3;
                bg = Backdrop.loadMap(161);
                bg.overlayImage = Engine.resources.createImage(128);
                bg.renderToBackBuffer(0, 0);
                enemyA = Sprite.createSprite(163, 164, true);
                enemyB = Sprite.createSprite(165, 166, true);
                break;
            default:
                break;
            }

            // Difficulty changes both templates before any mob copies them. Difficulty 0 gives 30
            // health and 10 energy, removes one enemy from each pool and doubles four extraData
            // values; difficulty 2 gives 20 and 5 and divides those values by 3 with integer
            // division, so 10 becomes 3. Level 0 at difficulty 0 thus spawns 7 plus 3 enemies.
            if (this.difficulty == 0) {
                this.maxHealth = 30;
                this.maxEnergy = 10;
                this.primaryAmmo -= 1;
                this.secondaryAmmo -= 1;
                enemyA.extraData[7] *= 2;
                enemyA.extraData[8] *= 2;
                enemyA.extraData[10] *= 2;
                enemyA.extraData[9] *= 2;
                enemyB.extraData[7] *= 2;
                enemyB.extraData[8] *= 2;
                enemyB.extraData[10] *= 2;
                enemyB.extraData[9] *= 2;
            }
            if (this.difficulty == 1) {
                this.maxHealth = 24;
                this.maxEnergy = 7;
            }
            if (this.difficulty == 2) {
                this.maxHealth = 20;
                this.maxEnergy = 5;
                enemyA.extraData[7] /= 3;
                enemyA.extraData[8] /= 3;
                enemyA.extraData[10] /= 3;
                enemyA.extraData[9] /= 3;
                enemyB.extraData[7] /= 3;
                enemyB.extraData[8] /= 3;
                enemyB.extraData[10] /= 3;
                enemyB.extraData[9] /= 3;
            }

            // Scales health loss into bonus loss so that losing maxHealth worth of health costs
            // about a third of the 2000: difficulty 1 gives 2000/72 = 27, so 24 damage costs 648
            // points.
            damageFactor = this.bonusPoints / (3 * this.maxHealth);
            enemyA.setSequence(0);
            Engine.shuffle(enemyDrops, 6);

            // The first three mobs are offset from the player with a factor of -1, the last three
            // with +1; each is clamped into the limits and out of the walls before it is added.
            for (int i = 0; i < 6; i++)
            {
                Mob mob = new Mob();
                // takeAmmo picks the template and uses up one enemy from its pool; with both pools
                // empty it returns 0, and the second template is copied without using stock.
                mob.copyFrom(takeAmmo() == 1 ? enemyA : enemyB);
                mob.configure();
                mob.setSequence(0);
                addSprite(mob);
                mob.alignTo(33);
                mob.setFlags(0);
                mob.placeAt(this.player.left + (i < 3 ? -1 : 1) * Engine.randomOffset(40, 30, true), this.player.bottom + enemyDrops[i]);

                // Keeps the bottom inside topLimit..bottomLimit; pushOutOfWalls below does the
                // same and adds the side walls.
                if (mob.bottom > this.bottomLimit)
                    mob.moveBy(0, this.bottomLimit - mob.bottom);
                else if (mob.bottom < this.topLimit) {
                    mob.moveBy(0, this.topLimit - mob.bottom);
                }
                pushOutOfWalls(mob);

                this.viewport.addItem(mob);
            }

            // The cursor sprite is drawn in the level as a hit effect; it is moved and restarted
            // on each knock-out blow.
            this.viewport.addItem(Engine.cursor);
        }
        catch (Exception e) {
            Engine.logError(e);
        }

        // Sequence 14 at the start holds the enemies still, since their update loop only runs
        // while the player is out of sequence 14.
        this.player.setFlags(0);
        this.player.setSequence(14);

        this.player.health = this.maxHealth;
        this.player.energy = this.maxEnergy;
        this.viewport.addItem(this.player);
        this.viewport.addItem(bg);
        this.viewport.setScroll(this.player.x - 88, this.player.y - 104 < 0 ? 0 : this.player.y - 104);
        Engine.resetTimer();

        // Sets the clock to its starting bytes and drops leftover ticks from the previous level or
        // menu.
        this.clockDigits[0] = 51; this.clockDigits[1] = 58; this.clockDigits[2] = 48; this.clockDigits[3] = 48; this.clockDigits[4] = 34;
        this.clockTicks = 0;
        boolean firstTick = true;
        while (true) {
            // popKey returns 32639 when the queue is empty, so this drains every buffered key
            // press each frame.
            for (int key = Engine.popKey(); key != 32639; key = Engine.popKey()) {
                switch (key)
                {
                // Keys 1 and 3, like 4 and 6 and 7 and 9, come in pairs that differ only in flags:
                // 2 for the key on the same side as key 4 and bit 0x4, which move left, and 0 for
                // the other. Flags change only when triggerTransition accepts the move.
                case KEY_NUM1:
                case KEY_NUM3:
                    int newFlags = key == KEY_NUM1 ? 2 : 0;

                    if (this.player.triggerTransition(2, 6, newFlags))
                    {
                        this.player.setFlags(newFlags);
                    }
                    break;
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    // Keys 2 and 8 pass -1, which still tries the transition but leaves the flags
                    // unchanged.
                    int flagsOnKey = key == KEY_NUM4 ? 2 : key == KEY_NUM6 ? 0 : -1;

                    if ((this.player.triggerTransition(1, 5, flagsOnKey)) && (flagsOnKey != -1))
                    {
                        this.player.setFlags(flagsOnKey);
                    }
                    break;
                case KEY_NUM5:
                    this.player.triggerTransition(4, 8, -1);
                    break;
                case KEY_NUM7:
                case KEY_NUM9:
                    int flagsOnKeyB = key == KEY_NUM7 ? 2 : 0;

                    if (this.player.triggerTransition(3, -1, flagsOnKeyB))
                    {
                        this.player.setFlags(flagsOnKeyB);
                    }
                    // The key buffer is reset after keys 7 and 9, unlike after the other moves.
                    Engine.resetKeys();
                    break;
                default:
                    break;
                }

                // Soft keys open the pause menu
                if ((key == -6) || (key == -7) || (key == 6) || (key == 7))
                {
                    int selection = 0;
                    // labels[0] is refreshed so the "#0" option in the pause menu shows the
                    // current sound setting.
                    this.labels[0] = (Engine.soundOn ? this.soundOnLabel : this.soundOffLabel);
                    this.viewport.needsRedraw = true;

                    while (true)
                    {
                        // Pause options: 0 resumes, 1 toggles sound, saves and reopens the menu on
                        // that row, 2 and 3 return those codes, and 4 returns 1, which run()
                        // handles as a cleared level. Any other index reopens the menu.
                        switch (selectOption(this.helpText, selection, Engine.screenWidth / 2, Engine.screenHeight / 2))
                        {
                        case 0:
                            this.viewport.needsRedraw = true;
                            this.needsRedraw = true;
                            // The time spent in the menu is read off elapsedMillis and discarded,
                            // so it is not added to the next frame's clock ticks.
                            Engine.elapsedMillis();
                            Engine.clearKeyState();
                            break;
                        case 1:
                            Engine.soundOn = (!Engine.soundOn);
                            this.labels[0] = (Engine.soundOn ? this.soundOnLabel : this.soundOffLabel);
                            saveGame();
                            selection = 1;
                            continue;
                        case 2:
                            return 2;
                        case 3:
                            return 3;
                        case 4:
                            return 1;
                        default:
                            continue;
                        }
                        break;
                    }
                }
            }

            // Held keys drive continuous walking and fire when the player is idle in sequence 0,
            // apart from the buffered presses handled above.
            int keys = takeKeyState();

            if (this.player.sequence == 0)
            {
                // 0x66 covers bits 0x2, 0x4, 0x20 and 0x40, the four bits that move the player in
                // sequence 1 below.
                if ((keys & 0x66) != 0)
                {
                    int walkFlags = (keys & 0x4) != 0 ? 2 : (keys & 0x20) != 0 ? 0 : -1;

                    if ((this.player.triggerTransition(1, 5, walkFlags)) && (walkFlags != -1))
                    {
                        this.player.setFlags(walkFlags);
                    }

                }

                if ((keys & 0x100) != 0)
                    this.player.triggerTransition(2, 6, this.player.flags);
            }
            // elapsed is the frame time used by the clock, by every advance call and by the frame
            // pacing at the end.
            int elapsed = (int)Engine.elapsedMillis();
            this.clockTicks += elapsed;
            if (!tickClock()) {
                // 500 marks the time-up message for paint()
                this.selectedIndex = 500;
                repaint();
                serviceRepaints();
                Engine.playEffect(2);
                Engine.sleep(3000);
                return 4;
            }

            // In sequence 1 each held bit moves the player 2 px; vertical moves past the limits
            // are undone and count as not moved, and when nothing moved the player returns to
            // sequence 0.
            if (this.player.sequence == 1)
            {
                boolean moved = false;
                if ((keys & 0x2) != 0)
                {
                    this.player.moveBy(0, -2);
                    moved = true;

                    if (this.player.bottom < this.topLimit)
                    {
                        this.player.moveBy(0, 2);
                        moved = false;
                    }
                }

                if ((keys & 0x40) != 0)
                {
                    this.player.moveBy(0, 2);
                    moved = true;

                    if (this.player.bottom > this.bottomLimit)
                    {
                        this.player.moveBy(0, -2);
                        moved = false;
                    }
                }

                if ((keys & 0x4) != 0)
                {
                    this.player.moveBy(-2, 0);
                    moved = true;
                }

                if ((keys & 0x20) != 0)
                {
                    this.player.moveBy(2, 0);
                    moved = true;
                }

                // Side walls are applied after the key moves, so a step into a wall is undone
                // within the same frame.
                pushOutOfWalls(this.player);

                if (!moved) this.player.setSequence(0);

            }

            // The camera scrolls 2 px per frame while the player is within 60 px of a side or
            // within 20 px of the top or bottom of the screen.
            if (this.player.left - this.viewport.scrollX < 60)
            {
                this.viewport.scrollBy(-2, 0);
            }
            else if (this.player.left - this.viewport.scrollX >= Engine.screenWidth - this.player.frameWidth - 60)
            {
                this.viewport.scrollBy(2, 0);
            }

            if (this.player.y - this.viewport.scrollY < 20)
            {
                this.viewport.scrollBy(0, -2);
            }
            else if (this.player.bottom - this.viewport.scrollY > Engine.screenHeight - 20)
            {
                this.viewport.scrollBy(0, 2);
            }

            // Enemies only think and animate while the player is out of sequence 14; an enemy in
            // sequence 0 or 1 whose update returns true and which then had to be pushed out of a
            // wall is set to mode 4.
            if (this.player.sequence != 14)
            {
                for (int idx = 0; idx < this.spriteCount; idx++)
                {
                    Mob enemy = this.sprites[idx];

                    if (((enemy.sequence == 0) || (enemy.sequence == 1)) && 
                      (enemy.update(elapsed)) && 
                      (pushOutOfWalls(enemy))) {
                        enemy.setMode(4);
                    }

                    enemy.advance(elapsed);
                }
            }

            // Calls pauseGame when the screen is no longer shown.
            if (!isShown())
                pauseGame();
            // The first pass skips painting here, so the level's first repaint in this loop comes
            // on the second pass.
            if (!firstTick)
            {
                repaint();
                serviceRepaints();
            }
            else firstTick = false;

            this.player.advance(elapsed);

            if (Engine.cursor.sequence != 0) Engine.cursor.advance(elapsed);
            if (wallLeft != null) {
                wallLeft.advance(elapsed);
                if (wallRight != null)
                    wallRight.advance(elapsed);
            }
            // Runs before this frame's posX, posY and sortKey are recomputed below, so it sees the
            // values left from the previous frame.
            Mob.sortEnemies(this.sprites, this.spriteCount);
            boolean hasPair = false;
            int nearMob = -1;
            for (int idx = 0; idx < this.spriteCount; idx++)
            {
                // At most two enemies engage at once. The first active one is kept in nearMob, the
                // second sets hasPair, and every later one, or any enemy while the player is at
                // 11 or above, goes to mode 1.
                if ((hasPair) || (this.sprites[idx].sequence >= 12) || (this.player.sequence >= 11))
                {
                    this.sprites[idx].setMode(1);
                }
                else
                {
                    this.sprites[idx].setMode(0);

                    if (nearMob != -1)
                    {
                        hasPair = true;

                        // If the pair faces different ways they flank the player, so state 2
                        // enemies in the pair take mode 2. Two state 7 enemies never count as
                        // flanking.
                        if ((this.sprites[idx].dirX != this.sprites[nearMob].dirX) && ((this.sprites[idx].state != 7) || (this.sprites[nearMob].state != 7)))
                        {
                            if (this.sprites[idx].state == 2)
                                this.sprites[idx].setMode(2);

                            if (this.sprites[nearMob].state == 2)
                                this.sprites[nearMob].setMode(2);
                        }
                        else if (this.sprites[idx].posY > this.sprites[nearMob].posY)
                        {
                            if (this.sprites[idx].state != 2)
                            {
                                this.sprites[idx].setMode(3);
                                if (this.sprites[nearMob].state == 2)
                                    this.sprites[nearMob].setMode(2);
                            }
                        }
                        else
                        {
                            if (this.sprites[nearMob].state != 2) {
                                this.sprites[nearMob].setMode(3);

                                if (this.sprites[idx].state == 2)
                                    this.sprites[idx].setMode(2);
                            }
                        }

                    }
                    else
                    {
                        nearMob = idx;
                    }
                }
            }

            // Stays true only if every mob was in sequence 13 when checked; a mob respawned in
            // this pass still counts as down for this frame.
            boolean levelCleared = true;

            for (int idx = 0; idx < this.spriteCount; idx++)
            {
                Mob spawned = this.sprites[idx];

                // A mob in sequence 13 is reused for a new enemy while a pool has stock: it copies
                // a template, goes to the respawn point and restarts at sequence 0. With both
                // pools empty it stays in 13.
                if (spawned.sequence == 13)
                {
                    int spawnType = takeAmmo();
                    if (spawnType > 0)
                    {
                        spawned.state = 5;
                        spawned.copyFrom(spawnType == 1 ? enemyA : enemyB);
                        spawned.configure();
                        spawned.alignTo(33);

                        spawned.placeAt(this.player.left < playerSpawnX ? respawnPos[1] : respawnPos[0], respawnPos[2]);
                        spawned.setSequence(0);
                        pushOutOfWalls(spawned);
                    }

                }
                else {
                    levelCleared = false;
                }
                // Sequence 9 is an enemy's knock-down arc: fallStep starts at -2 and each frame
                // moves it by fallStep and then adds one, so it rises 2 and 1 px, then falls 0, 1,
                // 2 and 3, ending 3 px lower. When fallStep passes 3 it returns to sequence 0,
                // clamped to bottomLimit, and is advanced 3000 ms when health is 8 or more, or
                // 1500 ms when it is 3 to 7.
                if (spawned.sequence == 9)
                {
                    spawned.moveBy(0, spawned.fallStep);
                    spawned.fallStep += 1;

                    if (spawned.fallStep > 3)
                    {
                        spawned.triggerTransition(0, -1, -1);

                        if (spawned.bottom > this.bottomLimit)
                            spawned.moveBy(0, this.bottomLimit - spawned.bottom);
                        if (spawned.health >= 8)
                            spawned.advance(1500);
                        if (spawned.health >= 3)
                            spawned.advance(1500);
                    }
                }
                // posX is the horizontal gap between the enemy's and the player's frames, zero or
                // negative once they overlap, and dirX is 1 when the enemy is to the right. An
                // idle or walking enemy more than 5 px to the right turns to flags 2, one more
                // than 5 px to the left turns to flags 0, and a walking enemy has its energy
                // refilled to fullEnergy.
                if (spawned.left > this.player.left)
                {
                    spawned.dirX = 1;
                    spawned.posX = (spawned.left - this.player.left - this.player.frameWidth);

                    if ((spawned.sequence == 1) || (spawned.sequence == 0))
                    {
                        if (spawned.sequence == 1) spawned.energy = spawned.fullEnergy;
                        if ((spawned.flags == 0) && (spawned.left - this.player.left > 5))
                            spawned.setFlags(2);
                    }

                }
                else
                {
                    spawned.posX = (this.player.left - spawned.left - spawned.frameWidth);
                    spawned.dirX = -1;
                    if ((spawned.sequence == 1) || (spawned.sequence == 0))
                    {
                        if (spawned.sequence == 1) spawned.energy = spawned.fullEnergy;
                        if ((spawned.flags == 2) && (this.player.left - spawned.left > 5) && (spawned.flags != 0))
                            spawned.setFlags(0);
                    }
                }

                // posY is the vertical distance between the bottoms; dirY is -1 when the enemy's
                // bottom is above the player's, 1 otherwise.
                if (spawned.bottom < this.player.bottom)
                {
                    spawned.posY = (this.player.bottom - spawned.bottom);
                    spawned.dirY = -1;
                }
                else
                {
                    spawned.posY = (spawned.bottom - this.player.bottom);
                    spawned.dirY = 1;
                }

                // sortKey is the Manhattan distance used by the AI.
                spawned.sortKey = (spawned.posX + spawned.posY);

                // Hits are checked only when the hitboxes touch horizontally (posX <= 0), or
                // always for enemies marked with extraData[0] == 1.
                if ((spawned.posX <= 0) || (spawned.extraData[0] == 1))
                {
                    // The player strikes when element 0 of its currentBounds is 2; element 5 picks
                    // the hit kind and element 6 the damage.
                    if ((this.player.currentBounds[0] == 2) && (spawned.hasHitbox))
                    {
                        short hitKind = this.player.currentBounds[5];

                        switch (hitKind)
                        {
                        case 1:
                        case 2:
                            // Kinds 1 and 2 need bottoms within 2 px, overlapping frames and an
                            // enemy that accepts the hit transition. Damage is doubled at
                            // difficulty 0, so 3 becomes 6, and it is taken from both health and
                            // energy.
                            if ((spawned.posY <= 2) && (this.player.collidesWith(spawned)) && (spawned.triggerTransition(hitKind, -1, -1)))
                            {
                                int damage = this.player.currentBounds[6] * (this.difficulty == 0 ? 2 : 1);
                                spawned.health -= damage;
                                spawned.energy -= damage;

                                if ((spawned.health > 0) || (spawned.energy > 0)) Engine.playEffect(4);

                                // Energy at zero knocks the enemy down into sequence 9; setting
                                // energy to 1000 keeps further hits during the fall from reaching
                                // zero again, and fallStep -2 starts the arc handled above. If
                                // health is gone too, the cursor effect plays at the enemy's top
                                // corner on the side given by its flags.
                                if (spawned.energy <= 0)
                                {
                                    spawned.setSequence(9);
                                    spawned.energy = 1000;
                                    spawned.fallStep = -2;

                                    if (spawned.health <= 0)
                                    {
                                        Engine.playEffect(3);

                                        if (spawned.flags == 0)
                                        {
                                            Engine.cursor.setFlags(2);
                                            Engine.cursor.setPosition(spawned.left + 2, spawned.top - 2);
                                        }
                                        else
                                        {
                                            Engine.cursor.setFlags(0);
                                            Engine.cursor.setPosition(spawned.left + spawned.frameWidth - 2, spawned.top - 2);
                                        }

                                        Engine.cursor.setSequence(1);
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Hit kind 3 only reaches enemies below the player (dirY 1), within
                            // 8 px.
                            if ((spawned.posY <= 8) && (spawned.dirY == 1) && (this.player.collidesWith(spawned)) && (spawned.triggerTransition(hitKind, -1, -1)))
                            {
                                Engine.playEffect(4);
                                spawned.health -= this.player.currentBounds[6];
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    // An enemy strikes when its own currentBounds[0] is 2 and it has not yet hit
                    // during this attack; the player must have a hitbox.
                    if ((spawned.currentBounds[0] == 2) && (!spawned.attackUsed) && (this.player.hasHitbox))
                    {
                        // For enemies with extraData[0] == 1 the sound plays and the attack is
                        // spent at once, whether or not it connects; it can still hit in this pass
                        // because the check below does not test attackUsed.
                        if (spawned.extraData[0] == 1) {
                            Engine.playEffect(spawned.extraData[12]);
                            // attackUsed makes each attack frame deal damage at most once.
                            spawned.attackUsed = true;
                        }

                        // A hit needs bottoms within 2 px, overlapping frames and a player that
                        // accepts transition 9; the damage from the enemy's currentBounds[6] is
                        // also charged against bonusPoints at damageFactor per point.
                        if ((spawned.posY <= 2) && (spawned.collidesWith(this.player)) && (this.player.triggerTransition(9, -1, -1)))
                        {
                            spawned.attackUsed = true;
                            short playerDamage = spawned.currentBounds[6];
                            this.player.health -= playerDamage;
                            this.player.energy -= playerDamage;
                            this.bonusPoints -= playerDamage * damageFactor;
                            if (spawned.extraData[0] == 0) Engine.playEffect(spawned.extraData[12]);

                            // When the player's energy runs out it is knocked back, into sequence
                            // 16 if the enemy's hit kind is 2 and 10 otherwise, with flags set
                            // opposite to the enemy's.
                            if (this.player.energy <= 0)
                            {
                                this.player.setFlags(spawned.flags == 0 ? 2 : 0);

                                if (spawned.currentBounds[5] == 2) this.player.setSequence(16); else {
                                    this.player.setSequence(10);
                                }
                                this.player.fallStep = -2;
                            }
                            needsRedraw = true;
                        }
                    }
                }
                if ((spawned.sequence == 10) && (spawned.health <= 0))
                    spawned.setSequence(12);
            }

            // Knock-back moves the player sideways 1 px per frame in sequence 10 or 5 px in 16,
            // opposite to the way its flags face, along the same fallStep arc as enemies;
            // afterwards energy is refilled to maxEnergy.
            if ((this.player.sequence == 10) || (this.player.sequence == 16))
            {
                int knockSpeed = 1;
                if (this.player.sequence == 16) knockSpeed = 5;
                this.player.moveBy(this.player.flags == 0 ? -knockSpeed : knockSpeed, this.player.fallStep);
                pushOutOfWalls(this.player);
                this.player.fallStep += 1;

                if (this.player.fallStep > 3) {
                    this.player.energy = this.maxEnergy;
                    this.player.triggerTransition(0, -1, -1);
                    if (this.player.bottom > this.bottomLimit) this.player.moveBy(0, this.bottomLimit - this.player.bottom);
                }
            }

            // Sequence 11 with no health left moves to 13; the life is only taken once the player
            // reaches 15.
            if ((this.player.sequence == 11) && (this.player.health <= 0))
            {
                this.player.setSequence(13);
            }
            // Reaching sequence 15 costs a life; with lives left the player restarts in sequence
            // 12 with full health and a full HUD redraw.
            if (this.player.sequence == 15) {
                this.lives -= 1;
                if (this.lives < 0) return 0;

                this.player.setSequence(12);
                this.player.health = this.maxHealth;
                needsRedraw = true;
            }

            // A cleared level returns before the frame sleep and after the lives check of the same
            // frame.
            if (levelCleared) return 1;

            // Paces frames to 80 ms; a frame over budget still sleeps 2 ms.
            if (elapsed < 80)
                Engine.sleep(80 - elapsed);
            else
                Engine.sleep(2);
        }
    }

    /**
     * Returns an x that centres the line starting at index start when bit 1 of textAlign is set, and
     * fallbackX otherwise. The line ends where countLeadingNonUpper breaks it at width 100.
     */
    public final int centerTextX(String text, int font, int start, int fallbackX)
    {
        // Example: a 176 px wide screen and a 60 px line give x 58.
        if ((this.textAlign & 0x1) != 0)
        {
            int count = Engine.countLeadingNonUpper(text, start, 100);
            int lineWidth = Engine.textWidth(text, font, start, count);

            return (Engine.screenWidth - lineWidth) / 2;
        }

        return fallbackX;
    }

    /**
     * Types out text string textEntry page by page in the dialog screen. A '(' in the text shows
     * image portraitEntry as a portrait. Key 0 aborts. It always returns 53.
     */
    public final int showDialog(int textEntry, int portraitEntry, int textAlign)
    {
        // State 4 sets the dialog layout and loads the backdrop; when already in state 4 setState
        // returns at once and keeps a layout the caller set, as run() does for the ending.
        setState(4);
        this.textAlign = textAlign;
        try {
            this.levelText = Engine.resources.getString(textEntry);
            this.textPos = 0; this.charPos = 0;
            this.portraitShown = false;
            this.lineY = this.lineStartY;
            this.lineX = centerTextX(this.levelText, 0, this.textPos, 4);

            // The portrait image is loaded only when the text has a portrait marker and an entry
            // is given; stage 0 passes -1.
            if ((this.levelText.indexOf(40) != -1) && (portraitEntry != -1))
            {
                this.currentImage = Engine.resources.getImage(portraitEntry);
            }

            // '|' is replaced by a text chosen from the current stage
            int markerPos = this.levelText.indexOf(124);
            if (markerPos != -1)
            {
                // The replacement is entry textBase + stage - 1, so textBase 59 at stage 2 reads
                // entry 60.
                String stringFromCurrentStage = Engine.resources.getString(this.textBase + this.stage - 1);
                this.levelText = (this.levelText.substring(0, markerPos) + stringFromCurrentStage + this.levelText.substring(markerPos + 1));
            }

            this.viewport.scrollX = 0;
            // A negative scrollY shifts the backdrop down by the extra screen height, matching the
            // portrait and overlay that paint draws scrollOffset lower.
            this.viewport.scrollY = (-this.scrollOffset);
            this.viewport.needsRedraw = true;
            Engine.resetKeys();
            Engine.clearKey(256);

            int key;
            // Each pass reveals one character, or on a key the rest of the page; key 0 ends the
            // dialog at once.
            while ((this.textPos < this.levelText.length()) && ((key = Engine.waitKey(70)) != KEY_NUM0))
            {
                // Soft key, 5 or fire finish the page at once, as in playTutorial.
                if ((key != -7) && (key != 7) && (key != KEY_NUM5) && (!Engine.anyKeyPressed())) {
                    this.charPos += 1;
                }
                else {
                    while ((this.charPos < this.levelText.length()) && (this.levelText.charAt(this.charPos) != 'R'))
                        this.charPos += 1;
                    this.charPos -= 1;
                    this.viewport.needsRedraw = true;
                    Engine.clearKey(256);
                }
                repaint();
                serviceRepaints();

                // Until the page end is reached the loop keeps typing; at the end it blocks for a
                // key before turning the page.
                if ((this.charPos < this.levelText.length()) && (this.levelText.charAt(this.charPos) != 'R')) {
                    continue;
                }
                if (Engine.waitKey(32767) == KEY_NUM0) {
                    return 53;
                }
                // Steps past the 'R' to the next page and resets the first line's x and y.
                this.charPos += 1;
                this.textPos = this.charPos;
                this.lineY = this.lineStartY;
                this.lineX = centerTextX(this.levelText, 0, this.textPos, 4);
                this.viewport.needsRedraw = true;
                Engine.clearKey(256);
            }

            return 53;
        }
        catch (Exception e) {
            Engine.logError(e);
        }
        // Reached only when an exception was caught above.
        return 53;
    }

    /**
     * Writes the sound setting, the three best scores and hasSave, followed by six progress ints
     * when hasSave is true, into a single record of store "st"; run() reads them back in the same
     * order, so both must change together.
     */
    public final void saveGame()
    {
        RecordStore db = null;
        DataOutputStream dbo = null;
        try
        {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            dbo = new DataOutputStream(bao);
            dbo.writeBoolean(Engine.soundOn);
            dbo.writeInt(this.savedScores[0]);
            dbo.writeInt(this.savedScores[1]);
            dbo.writeInt(this.savedScores[2]);
            dbo.writeBoolean(this.hasSave);

            if (this.hasSave) {
                dbo.writeInt(this.lives);
                dbo.writeInt(this.stage);
                dbo.writeInt(this.timeBonus);
                dbo.writeInt(this.bonusTotal);
                dbo.writeInt(this.textBase);
                dbo.writeInt(this.difficulty);
            }
            byte[] data = bao.toByteArray();
            dbo.close();

            try
            {
                // Deleting the store first makes the new record the first one, id 1, which run()
                // reads with getRecord(1); a missing store throws here and is ignored.
                RecordStore.deleteRecordStore("st");
            }
            catch (Exception e)
            {
            }
            db = RecordStore.openRecordStore("st", true);
            db.addRecord(data, 0, data.length);
            db.closeRecordStore();
        } catch (Exception e) {
            Engine.logError(e);
            try
            {
                // An open store could not be deleted by the next save.
                if (db != null) db.closeRecordStore();
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Computes the final score, shows the score summary in state 9 when it is positive, then the
     * game-over screen in state 8, stores a new best for the difficulty and saves with no game to
     * resume.
     */
    public final void endGame()
    {
        // Example: timeBonus 1500, bonusTotal 3000, stage 3 and difficulty 1 give 1500 + 3000 +
        // 1000*3*2 = 10500.
        this.score = (this.timeBonus + this.bonusTotal + 1000 * this.stage * (this.difficulty + 1));

        if (this.score > 0)
        {
            setState(9);
            repaint();
            serviceRepaints();
            pause(0);
        }

        setState(8);
        this.hasSave = false;
        // lives -1 ends run()'s stage loop, and hasSave false makes saveGame leave out the
        // progress ints.
        this.lives = -1;
        repaint();
        serviceRepaints();
        // The score is stored under the current difficulty when it beats the saved one. paint()
        // compares the two first to show the record line.
        if (this.score > this.savedScores[this.difficulty])
            this.savedScores[this.difficulty] = this.score;
        saveGame();

        pause(30000);
    }

    /**
     * mode 0 plays the between-stage text with music in state 3. Any other value uses the
     * plain text screen, state 11. The text advances one block per key press.
     */
    public final void playIntro(int textEntry, int mode) {
        if (mode == 0)
            setState(3);
        else {
            setState(11);
        }
        this.levelText = Engine.resources.getString(textEntry);
        this.textPos = 0;
        if (mode == 0)
            Engine.playEffect(1);
        while (this.textPos < this.levelText.length())
        {
            repaint();
            serviceRepaints();
            // Each key shows the next block; key 0 skips the rest.
            if (Engine.waitKey(32767) == KEY_NUM0)
                break;
            // paint's drawWrappedText set scrollEnd to the start of the next block, so the text
            // only advances after a paint.
            this.textPos = this.scrollEnd;
        }

        if (mode == 0)
            Engine.sound.stopCurrent();
    }

    /**
     * Entry point of the game thread: initializes the engine, loads resources and the saved
     * record, then loops over the title screen and main menu until a quit choice clears running,
     * and finally releases sounds and destroys the MIDlet.
     */
    public final void run()
    {
        try
        {
            Engine.initialize(this);
            loadResources();

            this.titleText = Engine.resources.getString(17);
            this.subtitleText = Engine.resources.getString(18);
            this.creditsText = Engine.resources.getString(19);
            this.soundOffLabel = Engine.resources.getString(20);

            this.soundOnLabel = Engine.resources.getString(21);

            this.menuTitle = Engine.resources.getString(22);
            this.helpText = Engine.resources.getString(23);

            String difficultyName = Engine.resources.getString(24);
            clearSprites();

            Engine.sleep(1500);
            playIntro(25, 1);

            // Defaults for a missing save: scores of 0 and isFirstRun true, which plays the
            // tutorial before the first game.
            this.savedScores = new int[] { 0, 0, 0 };
            boolean isFirstRun = true;
            // The menu row sits 21 px above the bottom but no lower than y 208: a 320 px tall
            // screen gives 208, a 200 px one gives 179.
            int highScoresY = Engine.screenHeight - 21 < 208 ? Engine.screenHeight - 21 : 208;
            // A missing or short record throws here; the exception is logged and whatever was read
            // before it is kept.
            try {
                RecordStore db = RecordStore.openRecordStore("st", false);
                byte[] data = db.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                Engine.soundOn = dis.readBoolean();
                this.savedScores[0] = dis.readInt();
                this.savedScores[1] = dis.readInt();
                this.savedScores[2] = dis.readInt();
                this.hasSave = dis.readBoolean();
                isFirstRun = false;

                if (this.hasSave) {
                    this.lives = dis.readInt();
                    this.stage = dis.readInt();
                    this.timeBonus = dis.readInt();
                    this.bonusTotal = dis.readInt();
                    this.textBase = dis.readInt();
                    this.difficulty = dis.readInt();
                }
                dis.close();
                db.closeRecordStore();
            }
            catch (Exception e) {
                Engine.logError(e);
            }

            Engine.resources.load("bb", 110180);

            this.viewport = new SpriteView();

            this.running = true;

            this.labels = new String[2];
            // A resumable save preselects menu row 1.
            int menuSelection = this.hasSave ? 1 : 0;
            while (this.running)
            {
                Engine.backBuffer = null;

                Engine.playEffect(0);

                // After the sound toggle (row 2) the title screen is skipped and the menu reopens
                // on the same row.
                if (menuSelection != 2)
                {
                    this.levelText = Engine.resources.getString(30);
                    setState(0);
                    Engine.clearKey(256);
                    // Title screen, repainted every 500 ms until any key is pressed. timer runs 0,
                    // 500, 1000, 1500, 2000 and then cycles 500 to 2000, and paint shows levelText
                    // only while it is at most 1000, so the text blinks.
                    do
                    {
                        repaint();
                        serviceRepaints();
                        Engine.sleep(500);
                        if (this.timer >= 2000)
                            this.timer = 0;
                        this.timer += 500;
                    } while (!Engine.anyKeyPressed());
                }

                // timer 2000 hides the blinking text while the menu is up.
                this.timer = 2000;
                setState(0);

                if (menuSelection != 2)
                    menuSelection = this.hasSave ? 1 : 0;
                this.labels[0] = (Engine.soundOn ? this.soundOnLabel : this.soundOffLabel);
                // Rows handled below: 0 starts a new game, 1 continues, 2 toggles sound, 3 plays
                // the tutorial, 4 shows the best scores, 5 runs scrollCredits and 6 quits.
                menuSelection = selectOption(this.menuTitle, menuSelection, 50, highScoresY);

                Engine.sound.stopCurrent();

                switch (menuSelection)
                {
                case 0:
                case 1:
                    // Row 1 without a save also starts a new game. A new game gets 2 lives, which
                    // allows three tries since it ends only below 0, a random textBase and a
                    // difficulty chosen with row 1 preselected, and it is saved without progress.
                    if ((!this.hasSave) || (menuSelection == 0))
                    {
                        this.lives = 2;
                        this.stage = 0;
                        this.score = 0;
                        this.timeBonus = 0;
                        this.bonusTotal = 0;
                        this.textBase = (55 + Engine.randomOffset(0, 15, true) * 4);
                        this.difficulty = selectOption(difficultyName, 1, 50, highScoresY);
                        this.hasSave = false;
                        saveGame();
                    }

                    if (isFirstRun)
                    {
                        playTutorial();
                        this.viewport.clearItems();
                        isFirstRun = false;
                    }

                    clearSprites();

                    // Stages 0 to 4 are played in order; each opens with dialog 48 + stage, with
                    // portrait 119 + stage - 1 from stage 1 on.
                    while ((this.lives >= 0) && (this.stage < 5))
                    {
                        showDialog(48 + this.stage, this.stage > 0 ? 119 + this.stage - 1 : -1, 0);
                        Thread.yield();
                        int lastLevelResult = runLevel(this.stage);

                        // Sprites and the viewport are cleared after every level, whatever its
                        // result.
                        clearSprites();
                        this.viewport.reset();
                        Engine.resetKeys();

                        // 0 = lost; 1 = cleared; 2 = back to menu; 3 = quit; 4 = time up
                        if (lastLevelResult == 1)
                        {
                            // Remaining clock time becomes points at 10 per clock step: each
                            // counting byte minus 48, with index 0 worth 60 and index 2 worth 10.
                            // Values 1, 2 and 5 give (60 + 20 + 5) * 10 = 850.
                            this.timeBonus += ((this.clockDigits[0] - 48) * 60 + (this.clockDigits[2] - 48) * 10 + (this.clockDigits[3] - 48)) * 10;

                            if (this.bonusPoints > 0) this.bonusTotal += this.bonusPoints;

                            this.stage += 1;
                            // A save can be resumed only between stages; after the fifth stage
                            // hasSave is cleared.
                            if (this.stage < 5)
                            {
                                this.hasSave = true;
                            }
                            else {
                                this.hasSave = false;
                            }
                            saveGame();
                            playIntro(43 + this.stage - 1, 0);
                        }

                        if ((lastLevelResult == 0) || (lastLevelResult == 4))
                        {
                            // endGame sets lives to -1, which ends this loop.
                            endGame();
                        }

                        // Returning to the menu keeps the progress as last saved.
                        if (lastLevelResult == 2) {
                            break;
                        }
                        if (lastLevelResult == 3) {
                            this.running = false;
                            break;
                        }
                    }

                    // After the last stage: the final dialog, the scrolling text, then a second
                    // dialog with its own layout. setState(4) here runs the full setup, and the
                    // fields set after it survive because showDialog's own setState(4) returns at
                    // once.
                    if (this.stage == 5) {
                        showDialog(48 + this.stage, 123, 0);
                        scrollCredits();
                        setState(4);
                        this.dialogX = 88;

                        // Portrait y is 42 plus half the screen height beyond 208, so a 320 px
                        // screen gives 42 + 56 = 98.
                        if (Engine.screenHeight > 208) this.dialogY = (42 + (Engine.screenHeight - 208) / 2); else {
                            this.dialogY = 42;
                        }
                        // A null backgroundImage skips the viewport paint and the alternating
                        // overlay in state 4.
                        this.backgroundImage = null;
                        this.lineStartY = (Engine.screenHeight - 28 - 15);
                        this.scrollOffset = 0;
                        showDialog(54, 168, 3);
                        endGame();
                    }
                    break;
                case 2:
                    // Turns sound on or off, plays sound 0 when it comes on, and saves the setting
                    // at once.
                    Engine.soundOn = (!Engine.soundOn);
                    if (Engine.soundOn) {
                        this.labels[0] = this.soundOnLabel;
                        Engine.sound.play(0, 1);
                    } else {
                        this.labels[0] = this.soundOffLabel;
                    }
                    saveGame();
                    break;
                case 3:
                    playTutorial();
                    this.viewport.clearItems();
                    break;
                case 4:
                    setState(10);
                    repaint();
                    serviceRepaints();
                    pause(0);
                    break;
                case 5:
                    scrollCredits();
                    break;
                case 6:
                    this.running = false;
                    break;
                default:
                    break;
                }

            }

            Engine.sound.releaseAll();
            this.midlet.destroyApp(false);
        } catch (Exception e) {
            Engine.logError(e);
        } catch (Error e) {
            // An Error is only printed, and in that case the MIDlet is not destroyed.
            e.printStackTrace();
        }
    }

    /**
     * Loads the fixed resource pack, shows its splash image through state 2, and creates the
     * player and cursor sprites, fonts and sounds shared by every screen; an exception is logged
     * and leaves the later items unloaded.
     */
    public final void loadResources()
    {
        try {
            Engine.resources.load("bbfijo", 25644);

            // The state 2 paint also sets Engine.screenWidth and screenHeight from the clip size,
            // so layout code run after this sees those values.
            setState(2);
            repaint();
            serviceRepaints();

            this.player = Sprite.createSprite(1, 2, true);
            this.player.setSequence(0);

            Engine.cursor = Sprite.createSprite(3, 4, true);
            Engine.cursor.setSequence(0);
            Engine.hudIcon = Engine.resources.createImage(5);
            Engine.fontImage = Engine.resources.createImage(6);
            Engine.fontGlyphOffsets = Engine.resources.readShorts(2);
            Engine.fontImageAlt = Engine.resources.createImage(8);
            Engine.fontGlyphOffsetsAlt = Engine.resources.readShorts(2);
            Engine.sound.loadSound(Engine.resources.getEntry(10), 0);
            Engine.sound.loadSound(Engine.resources.getEntry(11), 0);
            Engine.sound.loadSound(Engine.resources.getEntry(12), 0);
            Engine.sound.loadSound(Engine.resources.getEntry(13), 1);
            Engine.sound.loadSound(Engine.resources.getEntry(14), 1);
            Engine.sound.loadSound(Engine.resources.getEntry(15), 1);
            Engine.sound.loadSound(Engine.resources.getEntry(16), 1);
        }
        catch (Exception e)
        {
            Engine.logError(e);
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches screens: leaving state 0, 2, 4 or 8 drops their images and leaving state 1 resets
     * SpriteView.topMargin, then entering a state loads what its paint needs. Asking for the
     * current state returns at once without clearing, so callers may adjust fields after a first
     * call. needsClear makes the next paint fill the screen black.
     */
    public final void setState(int newState)
    {
        if (newState == this.state)
            return;
        this.needsClear = true;
        switch (this.state)
        {
        case 0:
        case 2:
        case 4:
        case 8:
            this.currentImage = null;
            this.backgroundImage = null;
            break;
        case 1:
            SpriteView.topMargin = 0;
            break;
        default:
            break;
        }

        switch (newState)
        {
        case 0:
            this.currentImage = Engine.resources.loadImage("sp.png", 12446);
            this.timer = 0;
            break;
        case 1:
        case 6:
            // States 1 and 6 reserve 16 px at the top for the HUD strip and ask for a full HUD
            // draw; portraitShown asks state 1's paint for one full black clear.
            SpriteView.topMargin = 16;
            this.needsRedraw = true;
            this.portraitShown = true;
            break;
        case 2:
            this.currentImage = Engine.resources.getImage(0);
            break;
        case 4:
            try {
                this.dialogX = 128;
                this.dialogY = 61;
                this.lineStartY = (Engine.screenHeight - 28);
                // Any height beyond 208 px becomes scrollOffset; a 208 px screen gives 0.
                this.scrollOffset = (Engine.screenHeight - 208);
                this.backgroundImage = Engine.resources.createImage(116);
                Backdrop mapView = Backdrop.loadMap(117);
                // The backdrop map's tileset serves both as the portrait image and as the map's
                // own overlay.
                this.currentImage = mapView.tilesetImage;
                mapView.overlayImage = this.currentImage;
                this.viewport.addItem(mapView);
            } catch (Exception e) {
                Engine.logError(e);
            }
            break;
        case 8:
            this.currentImage = Engine.resources.getImage(167);
            break;
        default:
            break;
        }

        this.state = newState;

        Engine.collectGarbage();
    }

    /**
     * Draws a 3 px bar at y, leftText in font 0 and rightText in font 1 one pixel lower; the score
     * screens use it for each row.
     */
    public final void drawTwoLines(Graphics g, String leftText, String rightText, int y, int leftX, int leftAnchor, int rightX, int rightAnchor)
    {
        Engine.resetGraphics(g);

        g.setColor(9437184);
        g.fillRect(0, y, Engine.screenWidth, 3);

        Engine.drawText(0, g, leftText, leftX, y, leftAnchor, 0);

        Engine.drawText(1, g, rightText, rightX, y + 1, rightAnchor, 0);
    }

    /**
     * Fills a 26 px header bar with centred text and clears the rest of the screen black.
     */
    public final void drawHeader(Graphics g, String text)
    {
        Engine.resetGraphics(g);

        g.setColor(9437184);
        g.fillRect(0, 0, Engine.screenWidth, 26);

        g.setColor(0);
        g.fillRect(0, 26, Engine.screenWidth, Engine.screenHeight - 26);

        Engine.drawText(1, g, text, Engine.screenWidth / 2, 7, 17, 0);
    }

    /**
     * Draws the visible lines of levelText for scrollCredits. Lines are charPos pixels apart
     * starting at lineY, and only those between scrollEnd and lineX are drawn; with lineY -100 and
     * spacing 20 the first line index is (32 + 100) / 20 = 6.
     */
    public final void drawScroll(Graphics g)
    {
        int firstLine = (this.scrollEnd - this.lineY) / this.charPos;
        if (firstLine < 0) firstLine = 0;
        int lastLine = (this.lineX - this.lineY) / this.charPos;

        Engine.resetGraphics(g);

        g.setColor(9437184);
        g.fillRect(0, 32, Engine.screenWidth, Engine.screenHeight - 64);
        int lineCount = 0; int textOffset = 0;
        for (int line = firstLine; line <= lastLine; line++)
        {
            int y = this.lineY + line * this.charPos;

            // Walks the text to the start of the wanted line, counting an 'N' as one line and an
            // 'R' as two, so an 'R' leaves a blank line.
            while ((lineCount < line) && (textOffset < this.levelText.length()))
            {
                if (this.levelText.charAt(textOffset++) == 'N') {
                    lineCount++;
                }
                if (this.levelText.charAt(textOffset - 1) == 'R') {
                    lineCount += 2;
                }
            }
            // When an 'R' jumps past the wanted line, nothing is drawn for it.
            if (lineCount <= line)
            {
                int len = 0;
                while ((textOffset + len < this.levelText.length()) && (this.levelText.charAt(textOffset + len) != 'N') && (this.levelText.charAt(textOffset + len) != 'R'))
                    len++;

                if (len > 0)
                    Engine.drawText(1, g, this.levelText, textOffset, len, Engine.screenWidth / 2, y, 17, 0);
            }
        }
        Engine.resetGraphics(g);

        // Black bars over the top and bottom 32 px hide lines partly outside the scroll area.
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, 32);
        g.fillRect(0, Engine.screenHeight - 32, Engine.screenWidth, 32);
    }

    /**
     * Scrolls string 28 upward in state 7, 2 px per 40 ms frame, until the last line has passed
     * the top or fire is pressed after being released.
     */
    public final void scrollCredits()
    {
        try {
            setState(7);
            this.levelText = Engine.resources.getString(28);
            this.scrollEnd = 32;
            this.lineX = (Engine.screenHeight - 32);
            this.timer = 0;
            this.textPos = 0;
            this.charPos = 20;
            this.lineY = this.lineX;
            // totalLines uses the same counting as drawScroll, so scrolling stops once lineY is
            // that many lines above the top: 30 lines at 20 px end at lineY 32 - 600 = -568.
            int totalLines = 1;
            for (int i = 0; i < this.levelText.length(); i++)
            {
                if (this.levelText.charAt(i) == 'N') {
                    totalLines++;
                }
                if (this.levelText.charAt(i) == 'R') {
                    totalLines += 2;
                }
            }

            int keysAtFrameStart = takeKeyState();
            int keysNow = 0;

            Engine.resetTimer();
            while ((this.lineY > this.scrollEnd - totalLines * this.charPos) && (((keysAtFrameStart & 0x100) != 0) || ((keysNow & 0x100) == 0)))
            {
                int elapsed = (int)Engine.elapsedMillis();

                repaint();
                serviceRepaints();

                if (elapsed < 40)
                    Engine.sleep(40 - elapsed);
                else {
                    Thread.yield();
                }
                this.lineY -= 2;

                keysNow = takeKeyState();
                if (((keysAtFrameStart & 0x100) != 0) && ((keysNow & 0x100) == 0))
                    keysAtFrameStart = 0;
            }
        } catch (Exception e) {
            Engine.logError(e);
        }
    }

    /**
     * Draws the block of levelText that starts at textPos, centred line by line, and leaves
     * scrollEnd at the index after the block for playIntro.
     */
    public final void drawWrappedText(Graphics g, int font, int lineHeight)
    {
        this.scrollEnd = this.textPos;

        int lineCount = 1;
        for (int i = this.scrollEnd; i < this.levelText.length(); i++)
        {
            char c = this.levelText.charAt(i);
            // Upper-case letters are control codes; only 'N' (new line) continues the block
            if ((c >= 'A') && (c <= 'Z')) {
                if (c != 'N') {
                    break;
                }
                lineCount++;
            }
        }

        // Centres the block vertically: a 208 px screen, 3 lines and lineHeight 20 give y = 104 -
        // 30 + 5 = 79.
        int y = (Engine.screenHeight / 2 - lineCount * (lineHeight / 2)) + (lineHeight / 4);

        for (int i = 0; i < lineCount; i++)
        {
            // drawText's return value is taken as the index where drawing stopped; the character
            // there decides whether the next line moves down, and it is then skipped.
            this.scrollEnd = Engine.drawText(font, g, this.levelText, this.scrollEnd, this.levelText.length(), Engine.screenWidth / 2, y, 3, 0);

            // Once the end of the text is reached the remaining passes draw nothing more.
            if (this.scrollEnd >= this.levelText.length()) continue;
            char c = this.levelText.charAt(this.scrollEnd);

            if (c == 'N')
                y += lineHeight;
            this.scrollEnd += 1;
        }
    }

    /**
     * Types dialog text. With fromStart it redraws the page from textPos with lineX and lineY
     * reset; otherwise it draws only from charPos on, relying on the earlier characters still
     * being on screen and on lineX and lineY left by the last call. It stops at an 'R', the page
     * end.
     */
    public final void drawDialogText(Graphics g, boolean fromStart)
    {
        int startPos;
        if (fromStart)
        {
            this.lineY = this.lineStartY;
            this.lineX = centerTextX(this.levelText, 0, this.textPos, 4);
            startPos = this.textPos;
        }
        else
        {
            startPos = this.charPos;
        }

        // Draws up to and including charPos; textPos 0 and charPos 4 with fromStart draw indexes 0
        // to 4.
        for (int i = startPos; (i < this.charPos + 1) && (i < this.levelText.length()); i++)
        {
            char c = this.levelText.charAt(i);

            if (c == 'N')
            {
                this.lineY += 12;
                // Each new line moves down 12 px and is positioned from the character after the
                // break.
                this.lineX = centerTextX(this.levelText, 0, i + 1, 4);
            }
            else if (c == 'R') {
                return;
            }
            else if (c == '(') {
                // Portrait markers are not drawn; they set or clear portraitShown and request a
                // full redraw so paint adds or removes the portrait.
                this.viewport.needsRedraw = true;
                this.portraitShown = true;
            }
            else if (c == ')') {
                this.viewport.needsRedraw = true;
                this.portraitShown = false;
            }
            else
            {
                Engine.drawText(0, g, this.levelText, i, 1, this.lineX, this.lineY, 20, 0);

                // The advance is the glyph's width from the offset table plus 1 px of spacing;
                // characters without a glyph advance 3 px.
                int charIdx = Engine.glyphIndex(0, c);

                if (charIdx >= 0) this.lineX += Engine.fontGlyphOffsets[(charIdx + 1)] - Engine.fontGlyphOffsets[charIdx] + 1; else
                    this.lineX += 3;
            }
        }
    }

    /**
     * Draws the screen for the current state from fields the loops set, then the selectOption
     * chooser on top when textShown is set. Several states draw incrementally and rely on earlier
     * frames staying on screen, so needsClear and the redraw flags decide when an area is
     * repainted whole.
     */
    public final void paint(Graphics g)
    {
        if (this.needsClear)
        {
            Engine.resetGraphics(g);

            g.setColor(0);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

            this.needsClear = false;
        }

        switch (this.state)
        {
        case 0:
        {
            int blackBarHeight;
            if ((blackBarHeight = Engine.screenHeight - this.currentImage.getWidth()) > 0)
            {
                blackBarHeight = blackBarHeight / 2 + 1;

                g.setColor(0);
                g.fillRect(0, 0, 176, blackBarHeight);

                g.fillRect(0, Engine.screenHeight - blackBarHeight, 176, blackBarHeight);
            }

            g.drawImage(this.currentImage, Engine.screenWidth / 2, Engine.screenHeight / 2, 3);

            if (this.timer <= 1000)
            {
                Engine.drawText(1, g, this.levelText, 50, Engine.screenHeight - 21, 3, 0);
            }
            break;
        }
        case 1:
            // In state 1 portraitShown only asks for one full black clear, which setState(1)
            // requests.
            if (this.portraitShown)
            {
                g.setColor(0);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

                this.portraitShown = false;
            }
            this.viewport.paint(g);

            // The HUD is a 16 px strip, an 11 px coloured bar over a 5 px black line. It is
            // redrawn whole only on needsRedraw; otherwise just the clock area is repainted when
            // tickClock changed it.
            if (this.needsRedraw)
            {
                Engine.resetGraphics(g);
                g.setColor(9437184);
                g.fillRect(0, 0, Engine.screenWidth, 11);

                g.setColor(0);
                g.fillRect(0, 11, Engine.screenWidth, 5);

                g.drawImage(Engine.hudIcon, 0, 0, 20);

                // Health bar 50 px wide: 12 of 24 health fills 25 px, and negative health draws an
                // empty bar.
                int filled = 50 * this.player.health / this.maxHealth;
                if (filled < 0) filled = 0;
                int empty = 50 - filled;

                g.setColor(16777215);
                g.fillRect(14, 12, filled, 3);

                g.setColor(10526880);
                g.fillRect(14 + filled, 12, empty, 3);

                Engine.drawText(1, g, String.valueOf(this.lives), 18, 1, 20, 8);

                Engine.drawText(1, g, new String(this.clockDigits), Engine.screenWidth - 40, 1, 20, 8);

                this.needsRedraw = false;
            } else if (this.clockChanged > 0) {
                Engine.resetGraphics(g);
                g.setColor(9437184);
                g.fillRect(Engine.screenWidth - 40, 1, 40, 10);

                g.setColor(0);
                g.fillRect(Engine.screenWidth - 40, 11, 40, 1);

                Engine.drawText(1, g, new String(this.clockDigits), Engine.screenWidth - 40, 1, 20, 8);
            }

            if (this.selectedIndex == 500)
                Engine.drawText(1, g, Engine.resources.getString(27), Engine.screenWidth / 2, Engine.screenHeight / 2 + 6, 33, 0);
            break;
        case 2:
            Engine.screenWidth = g.getClipWidth();
            Engine.screenHeight = g.getClipHeight();
            Engine.resetGraphics(g);

            g.setColor(0);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

            g.drawImage(this.currentImage, Engine.screenWidth / 2, Engine.screenHeight / 2, 3);
            break;
        case 3:
            g.setColor(0);
            // State 3 frames the text between 32 px black bars, with creditsText as a fixed
            // heading above the block.
            g.fillRect(0, 0, Engine.screenWidth, 32);
            g.fillRect(0, Engine.screenHeight - 32, Engine.screenWidth, 32);

            g.setColor(9437184);
            g.fillRect(0, 32, Engine.screenWidth, Engine.screenHeight - 64);

            Engine.drawText(0, g, this.creditsText, Engine.screenWidth / 2, 52, 3, 0);

            drawWrappedText(g, 1, 20);
            break;
        case 4:
            // A full redraw clears the screen and paints the backdrop, the header strings and the
            // clipped portrait, then retypes the page; otherwise only the newest character is
            // added.
            if (this.viewport.needsRedraw)
            {
                Engine.resetGraphics(g);

                g.setColor(0);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

                if (this.backgroundImage != null) this.viewport.paint(g);
                Engine.resetGraphics(g);

                g.setColor(0);
                g.fillRect(0, 0, 176, 22);

                Engine.drawText(0, g, this.titleText, 4, 4, 20, 0);
                Engine.drawText(0, g, this.subtitleText, 4, 13, 20, 0);

                if (this.portraitShown)
                {
                    // The portrait is clipped to end 4 px above the first text line.
                    g.setClip(0, 0, 176, 208);

                    g.clipRect(0, 0, 176, this.lineStartY - 4);

                    g.drawImage(this.currentImage, this.dialogX, this.dialogY + this.scrollOffset, 17);
                }

                drawDialogText(g, true);
            }
            else
            {
                drawDialogText(g, false);
            }
            if (this.backgroundImage != null)
            {
                // Alternates between the backdrop and the overlay image every frame
                this.blinkPhase = (this.blinkPhase == 1 ? 2 : 1);

                if (this.blinkPhase == 1)
                    this.viewport.background.paintRegion(g, 0, -this.scrollOffset, 40, 132, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
                if (this.blinkPhase == 2) {
                    Engine.resetGraphics(g);
                    g.drawImage(this.backgroundImage, 40, 132 + this.scrollOffset, 20);
                }
            }

            // The '>' prompt shows once the page is fully typed.
            if ((this.charPos >= this.levelText.length()) || (this.levelText.charAt(this.charPos) == 'R'))
            {
                Engine.drawText(0, g, ">", Engine.screenWidth - 10, Engine.screenHeight - 10, 20, 0);
            }
            break;
        case 6:
        {
            // The tutorial paints the viewport every frame; on a full redraw the bottom 40 px are
            // cleared for the text.
            boolean redraw = this.viewport.needsRedraw;
            if (redraw)
            {
                g.setColor(0);
                Engine.resetGraphics(g);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            }
            this.viewport.paint(g);
            if (redraw)
            {
                g.setColor(0);
                Engine.resetGraphics(g);
                g.fillRect(0, Engine.screenHeight - 40, Engine.screenWidth, 40);
            }
            drawDialogText(g, redraw);

            if ((this.charPos >= this.levelText.length()) || (this.levelText.charAt(this.charPos) == 'R'))
            {
                Engine.drawText(0, g, ">", Engine.screenWidth - 10, Engine.screenHeight - 11, 20, 0);
            }
            break;
        }
        case 7:
            drawScroll(g);
            break;
        case 8:
            try {
                Engine.resetGraphics(g);
                g.setColor(0);
                g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                g.drawImage(this.currentImage, Engine.screenWidth / 2, Engine.screenHeight / 2 - 10, 3);

                Engine.drawText(1, g, "game over", Engine.screenWidth / 2, (Engine.screenHeight + this.currentImage.getHeight()) / 2 - 7, 17, 0);
            }
            catch (Exception e)
            {
                Engine.logError(e);
            }
            break;
        case 9:
        {
            // Four rows spaced evenly below the 26 px header; on a 208 px screen spacing is 36 and
            // rows sit at 62, 98, 134 and 170.
            int spacing = (Engine.screenHeight - 26) / 5;

            drawHeader(g, Engine.resources.getString(35));

            drawTwoLines(g, Engine.resources.getString(36), String.valueOf(this.bonusTotal), 26 + spacing, 104, 40, Engine.screenWidth - 15, 40);

            drawTwoLines(g, Engine.resources.getString(37), String.valueOf(this.timeBonus), 26 + 2 * spacing, 104, 40, Engine.screenWidth - 15, 40);

            // This row repeats the stage term of endGame's score formula.
            drawTwoLines(g, Engine.resources.getString(38), String.valueOf(1000 * this.stage * (this.difficulty + 1)), 26 + 3 * spacing, 104, 40, Engine.screenWidth - 15, 40);

            drawTwoLines(g, Engine.resources.getString(39), String.valueOf(this.score), 26 + 4 * spacing, 104, 40, Engine.screenWidth - 15, 40);

            if (this.score > this.savedScores[this.difficulty])
                Engine.drawText(1, g, Engine.resources.getString(41), Engine.screenWidth / 2, Engine.screenHeight - spacing / 2 + 7, 33, 0);
            break;
        }
        case 10:
        {
            // Three rows of best scores, one per difficulty, read from savedScores.
            int spacing = (Engine.screenHeight - 26) / 4;

            drawHeader(g, Engine.resources.getString(31));

            drawTwoLines(g, Engine.resources.getString(32), String.valueOf(this.savedScores[0]), 26 + spacing, 10, 36, Engine.screenWidth - 19, 40);

            drawTwoLines(g, Engine.resources.getString(33), String.valueOf(this.savedScores[1]), 26 + 2 * spacing, 10, 36, Engine.screenWidth - 19, 40);

            drawTwoLines(g, Engine.resources.getString(34), String.valueOf(this.savedScores[2]), 26 + 3 * spacing, 10, 36, Engine.screenWidth - 19, 40);
            break;
        }
        case 11:
            Engine.resetGraphics(g);

            g.setColor(0);
            g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);

            drawWrappedText(g, 0, 8);
            break;
        default:
            break;
        }

        if (this.textShown)
        {
            // Finds the selected option by skipping selectedIndex separators; it ends at the next
            // separator or at the end of the text, so selectedIndex 2 starts after the second
            // separator.
            int textStart = 0; int textEnd = 0;

            // Outside the title state the chooser gets its own 33 px band with black lines above
            // and below.
            if (this.state != 0)
            {
                Engine.resetGraphics(g);

                g.setColor(0);
                g.fillRect(0, this.textY - 13, Engine.screenWidth, 3);

                g.fillRect(0, this.textY + 23, Engine.screenWidth, 3);

                g.setColor(9437184);
                g.fillRect(0, this.textY - 10, Engine.screenWidth, 33);
            }

            for (int k = 0; (k < this.selectedIndex) && (textStart != -1); k++)
            {
                if ((textStart = this.text.indexOf(78, textStart)) != -1) textStart++;
            }

            if ((textEnd = this.text.indexOf(78, textStart)) == -1) textEnd = this.text.length();
            int textLen = textEnd - textStart;

            // "#n" stands for the label at index n
            if (this.text.charAt(textStart) == '#')
            {
                int labelIndex = this.text.charAt(textStart + 1) - 48;
                Engine.drawText(1, g, this.labels[labelIndex], this.textX, this.textY, 3, 0);
            }
            else
            {
                Engine.drawText(1, g, this.text, textStart, textLen, this.textX, this.textY, 3, 0);
            }

            // Arrows above and below show that earlier or later options exist.
            if (this.selectedIndex > 0)
            {
                Engine.drawText(0, g, "<", this.textX, this.textY - 6, 3, 0);
            }
            if (this.selectedIndex < this.optionCount - 1)
            {
                Engine.drawText(0, g, ">", this.textX, this.textY + 13, 3, 0);
            }
        }
    }
}

/*
 * Game actor whose stats, sprite sheet layout and hit box come from a key=value text entry in a
 * resource archive. load reads that entry through the static readInt, readString and readBoolean
 * helpers, loads the sprite and a flash icon, then reset puts the unit at the origin. stepToward
 * and moveInDirection move the unit and advance its walk frame. drawSprite draws at the world
 * position plus a delta, while paint draws at screenX and screenY with a hit flash and a team
 * health bar. attack lowers another unit's health and reports kills and revivals to
 * iApp.gameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {

    String name;
    int level;
    int experience;
    int money;
    int health;
    int maxHealth;
    int attack;
    int defense;
    int id;
    int priority;
    boolean passable;

    String fileName, resourceKey;
    boolean animating;
    boolean active;
    /**
     * Team 0 gets a red health bar and counts toward onActorKilled. Team 1 gets a yellow bar and
     * can be removed from the roster when it falls.
     */
    int team;
    int slot;
    public int stepCount;

    int frameWidth, frameHeight,
            columns, framesPerDirection,
            stepSize;

    public boolean animated;
    int animFrame;
    String imageName,
            scriptFile,
            tag;

    int offsetX, offsetY,
            facing, screenX,
            screenY, frameOffset;

    int targetIndex;
    int positionX, positionY;
    /**
     * 1 is up, 2 right, 3 down and 4 left; it changes through setDirection or reverseDirection.
     */
    byte direction;

    Image image;
    int hitOffsetX, hitOffsetY,
            hitWidth, hitHeight;

    /**
     * Animation counter: paint adds 1 on each call, drawSprite adds 1 when the unit has moved, and
     * drawSprite resets it once it passes 99999999.
     */
    long time;
    int lastX, lastY;
    private String resourceData;

    boolean hitFlashing;

    int effectFrames;
    Image icon;

    int aiType;

    /**
     * targetIndex and aiType start at -1 before load runs; load then reads aiType from the record.
     */
    public Unit(String rsName, int key, int team) {
        targetIndex = -1;
        aiType = -1;
        stepCount = 0;
        this.team = team;
        load(rsName, key);
    }

    /**
     * Same as the three-argument constructor, with team 1.
     */
    public Unit(String rsName, int key) {
        targetIndex = -1;
        aiType = -1;
        stepCount = 0;
        team = 1;
        load(rsName, key);
    }

    /**
     * The current pack is used only when it holds the entry; otherwise the common pack is used.
     * Each value falls back to the given default when its key is absent or blank.
     */
    public void load(String rsName, int key) {
        resourceKey = rsName;
        ResourceArchive archive;

        if (Game.currentPak == null) {
            archive = Game.commonPak;
        } else if (Game.currentPak.indexOf(rsName) >= 0) {
            archive = Game.currentPak;
        } else {
            archive = Game.commonPak;
        }
        resourceData = archive.readString(archive.indexOf(rsName));
        id = key;

        priority = readInt(resourceData, "PY", 0);
        name = readString(resourceData, "NM", "X");
        level = readInt(resourceData, "LV", 1);
        experience = readInt(resourceData, "E", 10);
        money = readInt(resourceData, "MO", 10);
        health = readInt(resourceData, "HP", 10);
        maxHealth = readInt(resourceData, "XP", 10);
        attack = readInt(resourceData, "AK", 10);
        defense = readInt(resourceData, "DF", 10);
        frameWidth = readInt(resourceData, "WI", 24);
        frameHeight = readInt(resourceData, "HE", 24);
        columns = readInt(resourceData, "XR", 1);
        framesPerDirection = readInt(resourceData, "RF", 1);
        stepSize = readInt(resourceData, "SZ", 4);
        animated = readBoolean(resourceData, "IA", false);
        aiType = readInt(resourceData, "AI", -1);

        // The frame rectangle holds four comma-separated values, read in order into hitOffsetX,
        // hitOffsetY, hitWidth and hitHeight.
        String frameRect = readString(resourceData, "FR", "0,0,0,0") + ",";

        imageName = readString(resourceData, "IM", "");
        fileName = readString(resourceData, "FI", "");
        scriptFile = readString(resourceData, "SF", "");
        passable = readBoolean(resourceData, "TP", true);
        hitOffsetX = Game.parseInt(Game.getSplitField(frameRect, 1, ","));
        hitOffsetY = Game.parseInt(Game.getSplitField(frameRect, 2, ","));
        hitWidth = Game.parseInt(Game.getSplitField(frameRect, 3, ","));
        hitHeight = Game.parseInt(Game.getSplitField(frameRect, 4, ","));
        image = Game.loadCachedImage(archive, imageName, 0, frameWidth, frameHeight);
        // The icon name is the image name with its first character replaced by "/f", so
        // "/hero.png" becomes "/fhero.png".
        icon = Game.loadCachedImage(archive, "/f" + imageName.substring(1, imageName.length()), 0, -1, -1);
        // The raw text is dropped once parsed, and reset then clears the offsets and position.
        resourceData = null;
        reset();
    }

    public void reset() {
        offsetY = 0;
        offsetX = 0;
        positionY = 0;
        positionX = 0;
        direction = 1;
        active = true;
        animating = true;
    }

    public void resetTick() {
        animFrame = 0;
    }

    /**
     * Here time advances only when the position changed since the previous call, so an idle unit
     * keeps the same bob offset.
     */
    public void drawSprite(Graphics graphics, int deltaX, int deltaY) {
        animFrame++;

        if (time > 99999999L) {
            time = 0L;
        }

        if (lastX != positionX
                || lastY != positionY) {
            time += 1L;
        }
        // A unit named "mark" is drawn only with frame 1, shifted down by gameScreen.animTick. One
        // named "sheila" also gets frame 4 drawn on top of its normal frame.
        if (name.compareTo("mark") != 0) {
            drawFrame(graphics, positionX + deltaX, positionY + deltaY, direction);
        }

        if (name.compareTo("mark") == 0) {
            drawFrame(graphics, positionX + deltaX, (positionY + deltaY) + iApp.gameScreen.animTick, 1);
        }

        if (name.compareTo("sheila") == 0) {
            drawFrame(graphics, positionX + deltaX, positionY + deltaY, 4);
        }

        lastX = positionX;
        lastY = positionY;
    }


    /**
     * Damage stacks in this order: 20 in a 50x20 px box for units with aiType >= 0, 6 near any zap
     * point for aiType 3, then 10 unless the target has id 0 and is over 20 px away. Health may
     * go below zero.
     */
    public void attack(Unit unit) {
        // Marks the attacker, not the target, as flashing; paint shows the flash on its next two
        // calls.
        hitFlashing = true;
        effectFrames = 0;

        // Team 0 targets skip both extra hits below.
        if (aiType >= 0
                && unit.team != 0) {
            if (Math.abs(screenX - unit.screenX) < 50
                    && Math.abs(screenY - unit.screenY) < 20) {
                unit.health -= 20;
            }
        }
        if (aiType == 3
                && unit.team != 0) {
            if ((Math.abs(iApp.gameScreen.zapX1 - screenX) < 10 && Math.abs(iApp.gameScreen.zapY1 - screenY) < 10)
                    || (Math.abs(iApp.gameScreen.zapX2 - screenX) < 10 && Math.abs(iApp.gameScreen.zapY2 - screenY) < 10)
                    || (Math.abs(iApp.gameScreen.zapX3 - screenX) < 10 && Math.abs(iApp.gameScreen.zapY3 - screenY) < 10)) {
                unit.health -= 6;
            }
        }
        // A target created with id 0 that is already down gets one revival offer; else it
        // only takes the base 10 when within 20 px on both axes.
        if (unit.id == 0) {
            if (unit.health <= 0) {
                iApp.gameScreen.showReviveDialog();
                return;
            }
            int deltaX = Math.abs(screenX - unit.screenX);
            int deltaY = Math.abs(screenY - unit.screenY);
            if (deltaX > 20
                    || deltaY > 20) {
                return;
            }
        }
        unit.health -= 10;
        // Health is checked only after the base 10 is taken.
        if (unit.health <= 0) {
            if (unit.team == 0) {
                iApp.gameScreen.onActorKilled();
            }
            if (unit.id == 0) {
                iApp.gameScreen.showReviveDialog();
            }
            // Team 1 targets with a non-zero id release the roster entry at that id when they
            // fall.
            if (unit.team == 1
                    && unit.id != 0) {
                iApp.gameScreen.removeBrotherAt(unit.id);
            }
        }
    }

    /**
     * Each call advances time and the flash counter. While flashing, the shadow ellipse and the
     * icon replace the sprite: facing 2 right-aligns the icon within the frame, and other facings
     * draw it rotated.
     */
    public void paint(Graphics graphics) {
        time += 1L;
        effectFrames++;

        if (hitFlashing) {
            graphics.fillArc(screenX + hitOffsetX, screenY + hitOffsetY + 2, hitWidth, hitHeight - 2, 0, 360);

            if (icon != null) {
                if (facing == 2) {
                    int offset = frameWidth - icon.getWidth();
                    Game.drawImageIfPresent(graphics, icon, screenX + offset, screenY);
                } else {
                    Game.drawRotated(graphics, icon, screenX, screenY, 8192);
                }
            }

            if (effectFrames >= 2) {
                hitFlashing = false;
            }
        } else {
            drawFrame(graphics, screenX, screenY, facing);
        }

        // The bar is at most 20 px wide and is centred over the frame: health 5 of 10 fills 10 px,
        // and frameWidth 24 places it at screenX + 2. Units on other teams get no bar.
        if (team == 1) {
            graphics.setColor(0xffff00);
            graphics.fillRect(screenX - ((20 - frameWidth) / 2), screenY - 3, (health * 20) / maxHealth, 3);
            graphics.setColor(0);
            graphics.drawRect((screenX - ((20 - frameWidth) / 2)) - 1, screenY - 4, 21, 4);
        } else if (team == 0) {
            graphics.setColor(0xff0000);
            graphics.fillRect(screenX - ((20 - frameWidth) / 2), screenY - 3, (health * 20) / maxHealth, 3);
            graphics.setColor(0);
            graphics.drawRect((screenX - ((20 - frameWidth) / 2)) - 1, screenY - 4, 21, 4);
        }
    }

    /**
     * Fills the ellipse under the hit box in the current graphics colour before drawing the tile.
     */
    private void drawFrame(Graphics graphics, int deltaX, int deltaY, int frame) {
        graphics.fillArc(deltaX + hitOffsetX, deltaY + hitOffsetY + 2, hitWidth, hitHeight - 2, 0, 360);
        // Each direction owns framesPerDirection consecutive tiles, e.g. frame 3, framesPerDirection 4, frameOffset
        // 1 gives tile 9.
        int frameIndex = ((frame - 1) * framesPerDirection) + frameOffset;
        int tilesPerRow = image.getWidth() / frameWidth;
        int totalFrames = tilesPerRow * (image.getHeight() / frameHeight);

        // Indices past the end of the sheet clamp to its last tile.
        if (frameIndex >= totalFrames) {
            frameIndex = totalFrames - 1;
        }
        int jump = 0;

        // On screen state 11, an animating four-column unit with one frame per direction bobs 1 px
        // up on odd time values.
        if (animating && columns == 4
                && framesPerDirection == 1
                && Game.screenState == 11) {
            jump = (int) time % 2;
        }
        Game.drawTile(graphics, image, deltaX, deltaY - jump, frameIndex, frameWidth, frameHeight, tilesPerRow);
    }

    /**
     * Directions are 1 up, 2 right, 3 down, 4 left. The bound is checked before the step, so
     * offsets can pass it by less than stepSize: minY 0, offsetY 2 and stepSize 4 end at -2.
     */
    public void stepToward(int direction, int minX, int minY, int maxX, int maxY) {
        // moveInDirection runs only when the step is taken, so the position and walk frame stay in
        // step with the offsets.
        switch (direction) {
            default:
                break;

            case 1:
                if (offsetY > minY) {
                    offsetY -= stepSize;
                    moveInDirection(direction);
                }
                break;

            case 2:
                if (offsetX < maxX) {
                    offsetX += stepSize;
                    moveInDirection(direction);
                }
                break;

            case 3:
                if (offsetY < maxY) {
                    offsetY += stepSize;
                    moveInDirection(direction);
                }
                break;

            case 4:
                if (offsetX > minX) {
                    offsetX -= stepSize;
                    moveInDirection(direction);
                }
                break;
        }
    }

    public void moveInDirection(int key) {
        // The walk cycle advances only on even time values and wraps at framesPerDirection.
        if (time % 2L == 0L) {
            frameOffset++;
        }
        if (frameOffset >= framesPerDirection) {
            frameOffset = 0;
        }
        // Positions move by stepSize, using the same direction numbers as stepToward.
        switch (key) {
            case 1:
                positionY -= stepSize;
                break;

            case 2:
                positionX += stepSize;
                break;

            case 3:
                positionY += stepSize;
                break;

            case 4:
                positionX -= stepSize;
                break;
        }
    }

    /**
     * Inclusive hit box at the world position: positionX 100, hitOffsetX 4 and hitWidth 16 accept
     * x from 104 to 120. Inactive units never match.
     */
    public boolean containsWorldPoint(int x, int y) {
        if (!active) {
            return false;
        }
        return x >= positionX + hitOffsetX
                && y >= positionY + hitOffsetY
                && x <= positionX + hitOffsetX + hitWidth
                && y <= positionY + hitOffsetY + hitHeight;
    }

    /**
     * Uses the whole frame at screen coordinates with both edges inclusive, so it spans frameWidth
     * + 1 px.
     */
    public boolean containsScreenPoint(int x, int y) {
        if (!active) {
            return false;
        }
        return x >= screenX
                && y >= screenY
                && x <= screenX + frameWidth
                && y <= screenY + frameHeight;
    }

    /**
     * Values other than 1 to 4 leave the direction unchanged.
     */
    public void setDirection(int direction) {
        switch (direction) {
            default:
                break;

            case 1:
                this.direction = 1;
                break;

            case 2:
                this.direction = 2;
                break;

            case 3:
                this.direction = 3;
                break;

            case 4:
                this.direction = 4;
                break;
        }
    }

    /**
     * Sets the opposite of the given direction, not of the current one, so 2 gives 4.
     */
    public void reverseDirection(int direction) {
        switch (direction) {
            default:
                break;

            case 1:
                this.direction = 3;
                break;

            case 2:
                this.direction = 4;
                break;

            case 3:
                this.direction = 1;
                break;

            case 4:
                this.direction = 2;
                break;
        }
    }

    // Returns the text after the '=' that follows the key, up to the next carriage return or the
    // text's end.
    public static String extractValue(String source, String section) {
        int valueStart = 0;
        int endIndex = source.length();
        // The key is matched as plain text at its first occurrence, so the value is taken after
        // the first '=' at or beyond that point.
        int keyIndex = source.indexOf(section);

        if (keyIndex < 0) {
            return null;
        }

        for (int i = keyIndex; i < source.length(); i++) {
            if (source.charAt(i) == '=') {
                valueStart = i + 1;
                break;
            }
        }

        // valueStart stays 0 only when no '=' follows the key, because a found '=' gives at least
        // 1.
        if (valueStart == 0) {
            return null;
        }
        for (int i = valueStart; i < source.length(); i++) {
            if (source.charAt(i) == '\r') {
                endIndex = i;
                break;
            }
        }
        return new String(source.substring(valueStart, endIndex));
    }

    /**
     * A missing key or an all-whitespace value gives the default.
     */
    public static int readInt(String source, String section, int defaultValue) {
        int result = 0;
        String value = extractValue(source, section);

        if (value != null && value.trim().compareTo("") != 0) {
            result = Game.parseInt(value);
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * A found value comes back trimmed, and an empty found value gives an empty string. A missing
     * key gives the trimmed default, or null when the default is blank, as with the empty defaults
     * used in load.
     */
    public static String readString(String source, String section, String defaultValue) {
        String value = null;
        value = extractValue(source, section);

        if (value == null) {
            value = defaultValue;
            if (value.trim().length() <= 0) {
                return null;
            }
        }
        return value.trim();
    }

    /**
     * Only a value of FALSE, in any letter case, gives false; any other present value, even an
     * empty one, gives true.
     */
    public static boolean readBoolean(String source, String section, boolean defaultValue) {
        boolean result = true;
        String value = extractValue(source, section);

        if (value == null) {
            result = defaultValue;
        } else if (value.trim().toUpperCase().compareTo("FALSE") == 0) {
            result = false;
        }
        return result;
    }
}

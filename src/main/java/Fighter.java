import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A combat unit drawn from a sprite sheet; health, actionPoints, baseActionPoints and ammoLeft are
 * all bytes, so every stored value must stay within -128..127.
 */
public class Fighter extends Structure {
    public static final byte MODE_NONE = 0;
    public static final byte MODE_WALK = 1;
    public static final byte LEVEL_ONE = 1;
    public static final byte MODE_ATTACK = 2;
    public static final byte LEVEL_TWO = 2;
    public static final byte MAX_BASE_ACTION_POINTS = 8;
    public static final byte STATUS_ASLEEP = 2;
    public byte unitNumber;
    public byte armyId;
    public byte rank;
    public byte actionPoints;
    public byte baseActionPoints;
    public byte bonusActionPoints;
    public byte health;
    public byte maxHealth;
    public byte ammoLeft;
    public byte movesThisTurn;
    public StringBuffer label;
    public byte[] slots;
    public static final byte FACE_UP = 0;
    public static final byte FACE_DOWN = 1;
    public static final byte FACE_LEFT = 2;
    public static final byte FACE_RIGHT = 3;
    public byte status;
    public static final byte FLASH_TIME = 12;
    public byte lastDamage;
    public byte flashTimer;
    public SpriteSheet sprites;
    public static final int[][][] frames = {
        {{0}, {1}, {2}, {3}},
        {{4, 5}, {6, 7}, {8, 9}, {10, 11}},
    };

    public Fighter(SpriteSheet sheet) {
        super((byte) 1);
        this.sprites = sheet;
        this.frameDelay = 1;
        this.setLevel(MODE_NONE);
        this.setState(FACE_DOWN);
        // Five equipment slots, -1 meaning empty; slot 0 indexes the weapon tables and slot 1 the
        // armour table used when this unit is hit.
        this.slots = new byte[5];
        for (int index = 0; index < 5; index++) {
            this.slots[index] = -1;
        }
        this.ammoLeft = 0;
        this.unitNumber = -1;
        this.armyId = -1;
        this.enabled = false;
        this.status = MODE_NONE;
    }

    /**
     * Field order here must match loadFighter exactly, since the stream carries no tags; an I/O
     * failure is swallowed and leaves a partial record.
     */
    public void saveFighter(DataOutputStream stream) {
        try {
            super.save(stream);
            stream.writeByte(this.unitNumber);
            stream.writeByte(this.armyId);
            stream.writeByte(this.rank);
            stream.writeByte(this.status);
            stream.writeByte(this.actionPoints);
            stream.writeByte(this.baseActionPoints);
            stream.writeByte(this.bonusActionPoints);
            stream.writeByte(this.health);
            stream.writeByte(this.maxHealth);
            stream.writeByte(this.ammoLeft);
            GameScreen.writeString(this.label, stream);
            stream.write(this.slots, 0, 5);
        } catch (IOException error) {
        }
    }

    /**
     * Reads back what saveFighter wrote, in the same order; on an I/O failure the remaining fields
     * keep their old values.
     */
    public void loadFighter(DataInputStream stream) {
        try {
            super.load(stream);
            this.unitNumber = stream.readByte();
            this.armyId = stream.readByte();
            this.rank = stream.readByte();
            this.status = stream.readByte();
            this.actionPoints = stream.readByte();
            this.baseActionPoints = stream.readByte();
            this.bonusActionPoints = stream.readByte();
            this.health = stream.readByte();
            this.maxHealth = stream.readByte();
            this.ammoLeft = stream.readByte();
            this.label = GameScreen.readString(stream);
            stream.read(this.slots, 0, 5);
        } catch (IOException error) {
        }
    }

    /**
     * Slot 0 refills ammoLeft from the weapon table and slot 4 adds baseActionPoints, so a value of
     * -1 here would index those tables out of bounds.
     */
    public void setSlot(byte slot, byte value) {
        switch (slot) {
            case 0:
                this.ammoLeft = GameScreen.maxAmmo[value];
                break;
            case 4:
                this.addBaseActionPoints(GameScreen.apBonuses[value]);
                break;
        }
        this.slots[slot] = value;
    }

    public void setMaxHealth(byte value) {
        this.maxHealth = value;
        this.health = value;
    }

    /**
     * Sets both baseActionPoints and actionPoints to the same value, which is not capped at
     * MAX_BASE_ACTION_POINTS here.
     */
    public void resetActionPoints(byte value) {
        this.baseActionPoints = value;
        this.actionPoints = value;
        this.bonusActionPoints = 0;
    }

    public void clearActionPoints() {
        this.bonusActionPoints = 0;
        this.actionPoints = 0;
    }

    /**
     * Only the upper bound is clamped; a negative amount can drive baseActionPoints below zero.
     */
    public void addBaseActionPoints(byte amount) {
        this.baseActionPoints += amount;
        if (this.baseActionPoints > MAX_BASE_ACTION_POINTS) {
            this.baseActionPoints = MAX_BASE_ACTION_POINTS;
        }
    }

    public void reloadAmmo() {
        // Throws if slot 0 is still -1, as no weapon table entry exists for it.
        this.ammoLeft = GameScreen.maxAmmo[this.slots[0]];
    }

    /**
     * Floors actionPoints at zero, so over-spending is allowed and simply empties it.
     */
    public void spendActionPoints(int cost) {
        this.actionPoints -= cost;
        this.bonusActionPoints = 0;
        if (this.actionPoints < 0) {
            this.actionPoints = 0;
        }
    }

    /**
     * A negative damage heals without starting the hit jitter or flash; health is clamped to
     * 0..maxHealth either way, and any hit clears a STATUS_ASLEEP status.
     */
    public void takeDamage(int damage) {
        if (damage >= 0) {
            this.startJitter(8);
            this.lastDamage = (byte) damage;
            this.flashTimer = FLASH_TIME;
        }
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        } else if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        if (this.status == STATUS_ASLEEP) {
            this.status = MODE_NONE;
        }
    }

    public boolean canAct() {
        return this.actionPoints > 0 && this.status == MODE_NONE;
    }

    public boolean canAttack() {
        byte slot = this.slots[0];
        // Reads apCostTable before any check, so this throws when slot 0 is empty.
        return this.ammoLeft > 0 && this.actionPoints >= GameScreen.apCostTable[slot] && this.status < STATUS_ASLEEP;
    }

    public boolean canGuard() {
        byte slot = this.slots[0];
        return this.ammoLeft > 0 && this.actionPoints >= 2 && GameScreen.apCostTable[slot] <= 2;
    }

    /**
     * Squared range in pixels: a tile range of 3 becomes 48, giving 2304, comparable with squared
     * distances.
     */
    public int rangeSquared() {
        int cell = GameScreen.weaponRange[this.slots[0]] << 4;
        return cell * cell;
    }

    /**
     * Returns the damage dealt, or -1 on a miss or with no weapon; actionPoints are spent on a miss
     * too, but not without a weapon, since the cost table is read with slot 0.
     */
    public byte attack(Fighter target) {
        byte damage = -1;
        byte attackerType = this.slots[0];
        byte targetType = target.slots[1];
        if (attackerType != -1) {
            int distance = this.distanceSquaredToBuilding(target);
            int threshold = this.rangeSquared() >> 2;
            int roll = GameScreen.randomBelow(100);
            int bonus;
            int hit;
            // beyond a quarter of the range the hit roll and damage get worse with distance
            if (distance > threshold) {
                // Every 256 squared pixels past the threshold adds one to the roll, and each 8 of
                // that bonus takes one point off damage.
                bonus = (distance - threshold) >> 8;
                hit = roll + bonus;
            } else {
                hit = 0;
                bonus = 0;
            }
            if (hit < GameScreen.hitChance[attackerType]) {
                damage = (byte) (GameScreen.attackPower[attackerType] - (bonus >> 3));
                if (targetType != -1) {
                    damage = (byte) (damage - (GameScreen.armourValues[targetType] - GameScreen.randomBelow(1)));
                }
                // A landed hit always deals at least 1, even against heavy armour.
                if (damage <= 0) {
                    damage = 1;
                }
                if (this.state == target.state) {
                    // Matching facing doubles damage; the byte cast can wrap for values above 63.
                    damage = (byte) (damage * 2);
                }
                target.takeDamage(damage);
            }
            this.ammoLeft = (byte) (this.ammoLeft - GameScreen.ammoPerShot[attackerType]);
            this.spendActionPoints(GameScreen.apCostTable[attackerType]);
        }
        return damage;
    }

    public void faceTarget(Structure target, int kind) {
        this.setState(this.directionTo(target.posX, target.posY, kind));
    }

    public void faceCell(int cellY, int cellX, int kind) {
        // Cells are 16 pixels, so cell coordinates are shifted left by 4 before comparing with
        // positions.
        this.setState(this.directionTo(cellX << 4, cellY << 4, kind));
    }

    // 0-3 are straight directions, 4-7 diagonals; kind 4 only allows straight ones
    public int directionTo(int panTargetX, int panTargetY, int kind) {
        int dx = this.posX - panTargetX;
        int dy = this.posY - panTargetY;
        int dir = FACE_UP;
        if (dx == 0) {
            if (dy > 0) {
                dir = FACE_UP;
            } else {
                dir = FACE_DOWN;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                dir = FACE_LEFT;
            } else {
                dir = FACE_RIGHT;
            }
        } else {
            // Integer division picks a diagonal only when one offset is within a factor of two of
            // the other, e.g. dx 5, dy 3 gives 1; otherwise the larger axis wins.
            int ratioA = dx / dy;
            int ratioB = dy / dx;
            if (ratioA == 1 || ratioA == -1 || ratioB == 1 || ratioB == -1) {
                if (dx > 0) {
                    if (kind == 4) {
                        dir = FACE_LEFT;
                    } else if (dy > 0) {
                        dir = 4;
                    } else {
                        dir = 6;
                    }
                } else if (kind == 4) {
                    dir = FACE_RIGHT;
                } else if (dy > 0) {
                    dir = 5;
                } else {
                    dir = 7;
                }
            } else if (ratioA == 0) {
                if (dy > 0) {
                    dir = FACE_UP;
                } else {
                    dir = FACE_DOWN;
                }
            } else if (ratioB == 0) {
                if (dx > 0) {
                    dir = FACE_LEFT;
                } else {
                    dir = FACE_RIGHT;
                }
            }
        }
        return dir;
    }

    public void tick() {
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        if (this.enabled) {
            // Shaking lasts until delay reaches jitterLength; equality is the stop test, so delay
            // must start below jitterLength.
            this.delay++;
            if (this.delay == this.jitterLength) {
                this.enabled = false;
            }
        }
        // frameDelay is the animation speed: the frame advances once phaseTicks
        // reaches it, then wraps at the end of the current frame list.
        if (this.phaseTicks == this.frameDelay) {
            this.phaseTicks = 0;
            this.phase++;
            if (this.phase == frames[this.level][this.state].length) {
                this.phase = 0;
            }
        } else {
            this.phaseTicks++;
        }
    }

    public void draw(Graphics graphics, int screenX, int screenY) {
        int frame = frames[this.level][this.state][this.phase];
        if (this.enabled) {
            // Jitters the sprite while the jitter is active.
            screenX += GameScreen.randomSigned(2);
            screenY += GameScreen.randomSigned(2);
        }
        this.sprites.drawFrame(graphics, frame, screenX, screenY);
    }
}

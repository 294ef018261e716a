import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A combat unit drawn from a sprite sheet; health, energy, rage and ammo-like level2 are all
 * bytes, so every stored value must stay within -128..127.
 */
public class Fighter extends Structure {
    public static final byte MODE_NONE = 0;
    public static final byte MODE_WALK = 1;
    public static final byte LEVEL_ONE = 1;
    public static final byte MODE_ATTACK = 2;
    public static final byte LEVEL_TWO = 2;
    public static final byte MAX_RAGE = 8;
    public static final byte STATUS_LIMIT = 2;
    public byte team;
    public byte lane;
    public byte rank;
    public byte energy;
    public byte rage;
    public byte pause;
    public byte health;
    public byte maxHealth;
    public byte level2;
    public byte weight;
    public StringBuffer label;
    public byte[] slots;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_LEFT = 3;
    public byte status;
    public static final byte FLASH_TIME = 12;
    public byte lastHitBy;
    public byte flashTimer;
    public SpriteSheet sprites;
    public static final int[][][] frames = {
        {{0}, {1}, {2}, {3}},
        {{4, 5}, {6, 7}, {8, 9}, {10, 11}},
    };

    public Fighter(SpriteSheet sheet) {
        super((byte) 1);
        this.sprites = sheet;
        this.direction = 1;
        this.setSubtype(MODE_NONE);
        this.setState(MODE_WALK);
        // Five equipment slots, -1 meaning empty; slot 0 indexes the weapon tables and slot 1 the
        // armour table used when this unit is hit.
        this.slots = new byte[5];
        for (int index = 0; index < 5; index++) {
            this.slots[index] = -1;
        }
        this.level2 = 0;
        this.team = -1;
        this.lane = -1;
        this.enabled = false;
        this.status = MODE_NONE;
    }

    /**
     * Field order here must match load2 exactly, since the stream carries no tags; an I/O failure
     * is swallowed and leaves a partial record.
     */
    public void save2(DataOutputStream stream) {
        try {
            super.save(stream);
            stream.writeByte(this.team);
            stream.writeByte(this.lane);
            stream.writeByte(this.rank);
            stream.writeByte(this.status);
            stream.writeByte(this.energy);
            stream.writeByte(this.rage);
            stream.writeByte(this.pause);
            stream.writeByte(this.health);
            stream.writeByte(this.maxHealth);
            stream.writeByte(this.level2);
            GameScreen.writeString(this.label, stream);
            stream.write(this.slots, 0, 5);
        } catch (IOException error) {
        }
    }

    /**
     * Reads back what save2 wrote, in the same order; on an I/O failure the remaining fields keep
     * their old values.
     */
    public void load2(DataInputStream stream) {
        try {
            super.load(stream);
            this.team = stream.readByte();
            this.lane = stream.readByte();
            this.rank = stream.readByte();
            this.status = stream.readByte();
            this.energy = stream.readByte();
            this.rage = stream.readByte();
            this.pause = stream.readByte();
            this.health = stream.readByte();
            this.maxHealth = stream.readByte();
            this.level2 = stream.readByte();
            this.label = GameScreen.readString(stream);
            stream.read(this.slots, 0, 5);
        } catch (IOException error) {
        }
    }

    /**
     * Slot 0 refills level2 from the weapon table and slot 4 adds rage, so a value of -1 here
     * would index those tables out of bounds.
     */
    public void setSlot(byte slot, byte value) {
        switch (slot) {
            case 0:
                this.level2 = GameScreen.maxAmmo[value];
                break;
            case 4:
                this.addRage(GameScreen.apBonuses[value]);
                break;
        }
        this.slots[slot] = value;
    }

    public void setMaxHealth(byte value) {
        this.maxHealth = value;
        this.health = value;
    }

    /**
     * Sets both rage and energy to the same value, which is not capped at MAX_RAGE here.
     */
    public void reset(byte value) {
        this.rage = value;
        this.energy = value;
        this.pause = MODE_NONE;
    }

    public void clearEnergy() {
        this.pause = MODE_NONE;
        this.energy = 0;
    }

    /**
     * Only the upper bound is clamped; a negative amount can drive rage below zero.
     */
    public void addRage(byte amount) {
        this.rage += amount;
        if (this.rage > MAX_RAGE) {
            this.rage = MAX_RAGE;
        }
    }

    public void refreshLevel() {
        // Throws if slot 0 is still -1, as no weapon table entry exists for it.
        this.level2 = GameScreen.maxAmmo[this.slots[0]];
    }

    /**
     * Floors energy at zero, so over-spending is allowed and simply empties it.
     */
    public void spendEnergy(int cost) {
        this.energy -= cost;
        this.pause = MODE_NONE;
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    /**
     * A negative damage heals without starting the hit cooldown or flash; health is clamped to
     * 0..maxHealth either way, and any hit clears a STATUS_LIMIT status.
     */
    public void takeDamage(int damage) {
        if (damage >= 0) {
            this.startCooldown(8);
            this.lastHitBy = (byte) damage;
            this.flashTimer = FLASH_TIME;
        }
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        } else if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        if (this.status == STATUS_LIMIT) {
            this.status = MODE_NONE;
        }
    }

    public boolean canAct() {
        return this.energy > 0 && this.status == MODE_NONE;
    }

    public boolean canAttack() {
        byte slot = this.slots[0];
        // Reads apCostTable before any check, so this throws when slot 0 is empty.
        return this.level2 > 0 && this.energy >= GameScreen.apCostTable[slot] && this.status < STATUS_LIMIT;
    }

    public boolean canSpecial() {
        byte slot = this.slots[0];
        return this.level2 > 0 && this.energy >= 2 && GameScreen.apCostTable[slot] <= 2;
    }

    /**
     * Squared range in pixels: a tile range of 3 becomes 48, giving 2304, comparable with squared
     * distances.
     */
    public int power() {
        int cell = GameScreen.weaponRange[this.slots[0]] << 4;
        return cell * cell;
    }

    /**
     * Returns the damage dealt, or -1 on a miss or with no weapon; energy is spent on a miss too,
     * but not without a weapon, since the cost table is read with slot 0.
     */
    public byte attack(Fighter target) {
        byte damage = -1;
        byte attackerType = this.slots[0];
        byte targetType = target.slots[1];
        if (attackerType != -1) {
            int distance = this.distanceSquaredToBuilding((Structure) target);
            int threshold = this.power() >> 2;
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
                target.takeDamage((int) damage);
            }
            this.level2 = (byte) (this.level2 - GameScreen.ammoPerShot[attackerType]);
            this.spendEnergy(GameScreen.apCostTable[attackerType]);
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
    public int directionTo(int targetX, int targetY, int kind) {
        int dx = this.posX - targetX;
        int dy = this.posY - targetY;
        int dir = MODE_NONE;
        if (dx == 0) {
            if (dy > 0) {
                dir = MODE_NONE;
            } else {
                dir = MODE_WALK;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                dir = DIR_UP;
            } else {
                dir = DIR_LEFT;
            }
        } else {
            // Integer division picks a diagonal only when one offset is within a factor of two of
            // the other, e.g. dx 5, dy 3 gives 1; otherwise the larger axis wins.
            int ratioA = dx / dy;
            int ratioB = dy / dx;
            if (ratioA == LEVEL_ONE || ratioA == -1 || ratioB == LEVEL_ONE || ratioB == -1) {
                if (dx > 0) {
                    if (kind == 4) {
                        dir = DIR_UP;
                    } else if (dy > 0) {
                        dir = 4;
                    } else {
                        dir = 6;
                    }
                } else if (kind == 4) {
                    dir = DIR_LEFT;
                } else if (dy > 0) {
                    dir = 5;
                } else {
                    dir = 7;
                }
            } else if (ratioA == 0) {
                if (dy > 0) {
                    dir = MODE_NONE;
                } else {
                    dir = MODE_WALK;
                }
            } else if (ratioB == 0) {
                if (dx > 0) {
                    dir = DIR_UP;
                } else {
                    dir = DIR_LEFT;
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
            // Shaking lasts until delay reaches cooldown; equality is the stop test, so delay must
            // start below cooldown.
            this.delay++;
            if (this.delay == this.cooldown) {
                this.enabled = false;
            }
        }
        // direction doubles as the animation speed here: the frame advances once phaseTicks
        // reaches it, then wraps at the end of the current frame list.
        if (this.phaseTicks == this.direction) {
            this.phaseTicks = MODE_NONE;
            this.phase++;
            if (this.phase == frames[this.level][this.state].length) {
                this.phase = MODE_NONE;
            }
        } else {
            this.phaseTicks++;
        }
    }

    public void draw(Graphics graphics, int screenX, int screenY) {
        int frame = frames[this.level][this.state][this.phase];
        if (this.enabled) {
            // Jitters the sprite while the cooldown shake is active.
            screenX += GameScreen.randomSigned(2);
            screenY += GameScreen.randomSigned(2);
        }
        this.sprites.drawFrame(graphics, frame, screenX, screenY);
    }
}

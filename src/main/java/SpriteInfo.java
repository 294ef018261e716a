/**
 * Holds two coordinate pairs, frame counters and effect values, with no behaviour.
 */
public class SpriteInfo {
    public short headX;
    public short headY;
    public short tailX;
    public short tailY;
    public byte framesLeft;
    public byte spriteFrame;
    public byte effectKind;
    public byte effectParam;
}

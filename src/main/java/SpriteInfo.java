/**
 * Plain data holder with no behaviour.
 */
public class SpriteInfo {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public byte frameIndex;
    public byte frameCount;
    public byte animSpeed;
    public byte priority;
}

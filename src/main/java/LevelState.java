/**
 * Holds one monster's level-derived stats and its per-instance runtime state, built from a
 * descriptor byte array and an AnimationSet. The attack box, body box and offset arrays are shared
 * references to the AnimationSet tables, so changing one changes it for every monster built from
 * that set. animState has the same layout as AnimationSet.advanceFrame's state. Its -1 animation
 * slot means the first setAnimation call always resets it and looks up a frame. speed starts at
 * chaseSpeed, which is fixed at 2.
 */
public final class LevelState {
    public byte level;
    public int exp;
    public int maxHp;
    public int minAttack;
    public int maxAttack;
    public byte attackDelay;
    public int defense;
    public byte kindId;
    public byte lastDir;
    public int x;
    public int y;
    public byte spawnIndex;
    public byte group;
    public byte chaseSpeed;
    public byte[] attackBoxes;
    public byte[] bodyBoxes;
    public byte[] drawOffsets;
    public boolean animDone;
    public int[] animState;
    public int hp;
    public byte state;
    public byte animSlot;
    public byte facing;
    public byte speed;
    public byte stepsLeft;
    public byte strikePause;
    public byte stunTicks;
    public int respawnDelay;
    public byte dyingTicks;
    public byte standTicks;

    /**
     * data needs at least five bytes. A level of 4 gives exp 77, maxHp 53, minAttack 8,
     * maxAttack 16 and defense 6, and odd levels round down in the halves.
     */
    public LevelState(byte[] data, AnimationSet animations) {
        this.kindId = data[0];
        this.group = data[2];
        this.strikePause = data[3];
        this.level = data[4];
        this.chaseSpeed = 2;
        this.exp = (this.level + 3) * (this.level + 3) + 7 * this.level;
        this.maxHp = (this.level + 1) * (this.level + 1) + 7 * this.level;
        this.minAttack = this.level / 2 * 3 + 2;
        this.maxAttack = this.level / 2 * 5 + this.level + 2;
        this.defense = 2 * this.level - 2;
        this.hp = this.maxHp;
        this.speed = this.chaseSpeed;
        this.lastDir = -1;
        this.respawnDelay = 10;
        this.attackBoxes = animations.attackBoxes;
        this.bodyBoxes = animations.bodyBoxes;
        this.drawOffsets = animations.drawOffsets;
        // Only the fourth animState slot starts at 0.
        this.animState = new int[4];
        this.animState[0] = -1;
        this.animState[1] = -1;
        this.animState[2] = -1;
    }
}

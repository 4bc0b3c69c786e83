public final class LevelState {
    public byte levelSize;
    public int areaTotal;
    public int gridSize;
    public int pathLength;
    public int maxSteps;
    public byte attackDelay;
    public int bodyLength;
    public byte kindId;
    public byte lastDir;
    public int minEdge;
    public int maxEdge;
    public byte moveBudget;
    public byte startRow;
    public byte moveCost;
    public byte[] attackBoxes;
    public byte[] bodyBoxes;
    public byte[] drawOffsets;
    public boolean finished;
    public int[] trail;
    public int currentSize;
    public byte flashTimer;
    public byte ammo;
    public byte speedLevel;
    public byte currentCost;
    public byte shieldLevel;
    public byte hitCount;
    public byte ticksLeft;
    public int timeout;
    public byte exitX;
    public byte bodyLengthPause;

    /**
     * data needs at least five bytes. A levelSize of 4 gives areaTotal 77, gridSize 53, pathLength
     * 8, maxSteps 16 and bodyLength 6, and odd sizes round down in the halves.
     */
    public LevelState(byte[] data, AnimationSet animations) {
        this.kindId = data[0];
        this.startRow = data[2];
        this.hitCount = data[3];
        this.levelSize = data[4];
        this.moveCost = 2;
        this.areaTotal = (this.levelSize + 3) * (this.levelSize + 3) + 7 * this.levelSize;
        this.gridSize = (this.levelSize + 1) * (this.levelSize + 1) + 7 * this.levelSize;
        this.pathLength = this.levelSize / 2 * 3 + 2;
        this.maxSteps = this.levelSize / 2 * 5 + this.levelSize + 2;
        this.bodyLength = 2 * this.levelSize - 2;
        this.currentSize = this.gridSize;
        this.currentCost = this.moveCost;
        this.lastDir = -1;
        this.timeout = 10;
        // These animation tables are shared with the set, not copied.
        this.attackBoxes = animations.attackBoxes;
        this.bodyBoxes = animations.bodyBoxes;
        this.drawOffsets = animations.drawOffsets;
        // Only the fourth trail slot starts at 0.
        this.trail = new int[4];
        this.trail[0] = -1;
        this.trail[1] = -1;
        this.trail[2] = -1;
    }
}

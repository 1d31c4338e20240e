/**
 * Holds the scene nodes, widgets, pools, filters and sprites of one rendering set-up chosen by
 * mode. The constructor creates three scene nodes, each paired with a new widget, sizes the
 * filter, sampler, step and input arrays to three and the tables to eight, and sizes pools by
 * asking GameEngine. Only steps and leftSamplers get elements here; every other array slot is left
 * null.
 */
public final class Pipeline
{
    public byte mode;
    public Job origin;
    public FrameSprite scratch;
    public Sprite primaryPool;
    public Filter leftFilters[];
    public Filter rightFilters[];
    public FrameSprite leftSamplers[];
    public CharString tables[];
    public Sprite pools[];
    public Widget cursor;
    public SceneNode bufferA;
    public SceneNode bufferB;
    public SceneNode bufferC;
    public Sprite poolA;
    public Sprite poolB;
    public Sprite poolC;
    public FrameSprite samplers[];
    public FrameSprite steps[];
    public Holder leftInputs[];
    public Filter rightInputs[];
    public Sprite inputPool;
    public Widget inputLink;
    public Sprite outputPool;
    public Widget outputLink;
    public Sprite resultPool;
    public Widget resultLink;
    public Filter leftSamplers2[];

    public Pipeline(byte mode)
    {
        leftFilters = null;
        rightFilters = null;
        leftSamplers = null;
        tables = null;
        pools = null;
        samplers = null;
        steps = null;
        leftInputs = null;
        rightInputs = null;
        leftSamplers2 = null;
        this.mode = mode;
        bufferA = new SceneNode(5);
        inputLink = new Widget();
        bufferB = new SceneNode(5);
        outputLink = new Widget();
        bufferC = new SceneNode(5);
        resultLink = new Widget();
        leftFilters = new Filter[3];
        rightFilters = new Filter[3];
        leftSamplers = new FrameSprite[3];
        tables = new CharString[8];
        // Runs after mode, the three scene nodes, their widgets and the left and right filter,
        // leftSamplers and table arrays are set, so any of these that poolCountOf reads are
        // already in place; samplers, steps and the input arrays are still null at this point.
        pools = new Sprite[GameEngine.poolCountOf(this)];
        samplers = new FrameSprite[3];
        steps = new FrameSprite[3];
        leftInputs = new Holder[3];
        rightInputs = new Filter[3];
        leftSamplers2 = new Filter[3];
        for(int i = 0; i < 3; i++)
        {
            steps[i] = new FrameSprite();
            leftSamplers[i] = new FrameSprite();
        }

    }
}

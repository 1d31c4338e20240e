/**
 * Bundles a world snapshot and a board with working structures: one tile grid shared by two object
 * caches, an object stack built with (20, 20), a score comparator and a step table. It also keeps
 * the snapshot's lists and models at indices 1 and 2, plus the current session's first two sprite
 * stacks. The constructor fills everything.
 */
public final class SupplyNetwork

{
   public SupplyNetwork(WorldState snapshot, GameBoard board)
   {
      tiles = new ObjectStack[2];
      sprites = new NodeList[2];
      images = new NodeCursor[2];
      offsets = new int[8];
      model = snapshot;
      this.board = board;
      grid = new TileGrid();
      cursorA = new ObjectCache(grid);
      cursorB = new ObjectCache(grid);
      buffer = new ObjectStack(
         20, 20);
      settings = new ScoreComparator();
      // Read as (x, y) pairs, the table holds four unit steps: (0,-1), (1,0), (0,1), (-1,0).
      offsets[0] = 0;
      offsets[1] = -1;
      offsets[2] = 1;
      offsets[3] = 0;
      offsets[4] = 0;
      offsets[5] = 1;
      offsets[6] = -1;
      offsets[7] = 0;

      int i;
      int counter = 0;

      // Snapshot entries 1 and 2 land in slots 0 and 1.
      for (i = 1; i <= 2; i++)
      {
         sprites[counter] = snapshot.lists[i];
         images[counter] = snapshot.models[i];
         counter++;
      }

      Session session;
      session = Engine.getCurrentSession();
      for(i = 0; i <= 1; i++)
         tiles[i] = session.sprites[(byte)i];
   }

   public boolean dirty;

   public WorldState model;
   public GameBoard board;
   public NodeCursor[] images;
   public NodeList[] sprites;
   public ObjectCache cursorA;
   public ObjectCache cursorB;
   public ObjectStack buffer;
   public ScoreComparator settings;
   public ObjectStack[] tiles;
   public TileGrid grid;
   public int[] offsets;
}

/*
 * Builds the game's shared screens and runs a staged loader that brings a city map into play. A
 * mode-1 Game builds scenes, screen data, an actor table and a nested mode-2 Game that shares its
 * controller and story cell; other modes get only a load queue or nothing. The mode-2 Game's
 * onTick advances at most one stage per tick, and only while the turn job, the level and, in story
 * mode, the cell report ready. Stage 0 makes the level and board, 1 and 2 read archive entries, 3
 * loads or generates the board and sets up teams and listeners, 4 puts the city on screen, and 5
 * passes time. Ticks in other modes go to InputHandler.
 */
import java.util.Vector;

public final class Game extends InputHandler
{
	/**
	 * Selects the constructor path and the tick behaviour: 1 for the shared setup game, 2 for the
	 * play game whose onTick drives the load stages, and any other value hands ticks to
	 * InputHandler.
	 */
	public short mode;
	public int width;
	public int height;
	public ItemList itemList;
	
	public Sound sound;
	public Vector loadQueue;
	public Projectile projectile;
	public Controller2 controller;
	public Game playGame;
	public Settings settings;

	public Options options;
	public TurnProcessor turns;
	public byte focus;
	/**
	 * Load step of a mode-2 game: 0 to 4 each run once, in order, and 5 is the steady state in
	 * which only time passes.
	 */
	public byte stage;
	
	public Level level;
	public GameBoard board;
	public StateBuffers buffers;
	
	public boolean ready;
	public CityState snapshot;
	public Delegate delegate;
	/**
	 * Set for a game restored from a save: stage 3 then calls loadGame instead of generating a
	 * board, and the team keeps its stored id.
	 */
	public boolean loaded;
	/**
	 * When set, stage 3 resumes the story cell instead of resetting, starting and re-scoring it;
	 * stage 3 clears it again.
	 */
	public boolean pending;
	public boolean active;
	public boolean paused;

	public Scene activeScene;
	public Scene lastScene;
	public Scene scene10;

	public Scene scene2;
	public Scene scene5;
	private Scene scene9;
	public ScreenData screenData2;
	public ScreenData screenData3;
	public ScreenData screenData0;
	public ScreenData screenData4;
	public ScreenData screenData5;
	public SceneNode sceneNode;
	
	private Actor sceneActor;
	public Actor frameActor;
	public Actor2[] actorTable;

	public Cell cell;
	public Scene currentScene;
	public MenuLayer menu;
	public Participant participant;
	public boolean stateChanged;
	
	public Game(int type)
	{
		mode = (short) type;
		// Type 3 returns with no fields set; any other type besides 1 gets only an empty load
		// queue that grows 32 elements at a time.
		if (type != 1)
		{
			if (type != 3)
			{
				loadQueue = new Vector<>(0, 32);
				return;
			}
			return;
		}
		screenData5 = new ScreenData(5);
		projectile = new Projectile();
		scene10 = new Scene(10);
		new Game(3);
		screenData2 = new ScreenData(2);
		screenData3 = new ScreenData(3);
		scene2 = new Scene(2);
		screenData0 = new ScreenData(0);
		controller = new Controller2();
		cell = new Cell(0);
		// The play game shares this controller and, once assigned on the next line, this same Cell
		// object, so story progress written through either game is seen by both.
		playGame = new Game(controller);
		playGame.cell = cell;
		screenData4 = new ScreenData(4);
		sceneActor = new Actor(1);
		scene9 = new Scene(9);
		settings = new Settings();
		scene5 = new Scene(5);
		scene5.actor = sceneActor;
		scene5.child = scene9;
		// Indexed by each Actor2's id below, so every id from defineActor2 must be in 0..24 or the
		// store throws ArrayIndexOutOfBoundsException.
		actorTable = new Actor2[25];
		frameActor = new Actor(0);
		int[] frames = new int[] { 18, 18, 19, 20 };
		// Copied into a fresh array so frameActor does not share the local array; frameCount must
		// stay equal to the four entries copied.
		frameActor.frames = new int[4];
		frameActor.frameCount = 4;
		for (int i = 0; i < 4; i++)
		{
			frameActor.frames[i] = frames[i];
		}
		
		// each Actor2 is stored under the id it gets from its definition
		int[] frames1 = new int[] { 18, 19, 18, 19 };
		Actor2 actor1 = new Actor2();
		Engine.defineActor2(20, frames1, actor1);
		actorTable[actor1.id] = actor1;
		
		int[] frames2 = new int[] { 19, 20, 19, 20 };
		Actor2 actor2 = new Actor2();
		Engine.defineActor2(21, frames2, actor2);
		actorTable[actor2.id] = actor2;
		
		int[] frames3 = new int[] { 21, 22, 21, 22 };
		Actor2 actor3 = new Actor2();
		Engine.defineActor2(22, frames3, actor3);
		actorTable[actor3.id] = actor3;
		
		int[] frames4 = new int[] { 22, 23, 22, 23 };
		Actor2 actor4 = new Actor2();
		Engine.defineActor2(23, frames4, actor4);
		actorTable[actor4.id] = actor4;
		
		int[] frames5 = new int[] { 18, 24, 26, 20 };
		Actor2 actor5 = new Actor2();
		Engine.defineActor2(24, frames5, actor5);
		actorTable[actor5.id] = actor5;
		options = new Options();
	}
	
	/**
	 * Builds the play game. It starts at stage 5, so onTick only passes time until stage is set to
	 * 0, which runs the whole load sequence; the delegate points back at this game and is the node
	 * that stage 4 adds to the scene.
	 */
	public Game(Controller2 c)
	{
		mode = 2;
		this.focus = -1;
		this.stage = 5;
		controller = c;
		buffers = new StateBuffers();
		ready = true;
		delegate = new Delegate();
		delegate.target = this;
	}


	public final void onTick(int time, int delta)
	{
		if (mode == 2)
		{
			// a loading stage only runs once the resources of the previous one are ready
			boolean resourcesReady = true;
			// Before stage 1 has built turns, only the level is checked; afterwards the rules job
			// must exist and be finished, so stage 2 can read its archive. A null level also
			// counts as ready.
			if (turns != null)
			{
				resourcesReady = turns.rules.job != null && Engine.isJobFinished(turns.rules.job);
			}
			if (resourcesReady)
			{
				resourcesReady = level == null || Engine.isLevelReady(level);
			}
			
			boolean canAdvance = resourcesReady;
			if (Engine.isStoryMode(this))
			{
				// Stage 0 skips the cell check; from stage 1 on, the story cell must also report
				// ready.
				canAdvance = resourcesReady && (stage == 0 || Engine.isCellReady(cell));
			}
			
			if (canAdvance)
			{
				// The else-if chain runs at most one stage per tick, and each stage sets the next,
				// so a full load spans at least five ticks.
				if (stage == 0)
				{
					Engine.resetLevel(this);
					level = new Level();
					cell.sibling = level.state; // the story cell's sibling: the level's state cell (StateHandler)
					Engine.getProfile().worldState.level = level;
					Level lvl = level;
					// Only a level that comes without an owner gets one resolved here; stage 1
					// reads its archive through lvl.owner.
					if (lvl.owner == null)
					{
						lvl.owner = Engine.resolveNode(262152, Engine.getLoadData().timer, 0, Engine.getLoadData());
					}
					Engine.resetBoard(this);
					board = new GameBoard();
					if (Engine.isStoryMode(this))
					{
						// The selected cell's resource id is derived from its index, and the
						// archive stored here is where stage 3 reads the stored map (entry 1).
						Cell selected = cell.selected;
						selected.job = Engine.resolveNode(Engine.resourceId(425997, selected.index), Engine.getLoadData().timer, 0, Engine.getLoadData());
						selected.archive = selected.job.archive;
					}
					stage = 1;
				}
				else if (stage == 1)
				{
					Level lvl = level;
					Archive archive = lvl.owner.archive;
					
					// Archive entries are split by index: 0..9 go to cache, 10..64 go to tiles
					// shifted down by 10 (entry 10 to tiles[0], entry 64 to tiles[54], so tiles
					// needs 55 slots), and 65 becomes current.
					for (int i = 0; i < 10; i++)
					{
						lvl.cache[i] = (IntBuffer) Engine.getEntry(i, archive);
					}
					
					for (int i = 10; i < 65; i++)
					{
						lvl.tiles[i - 10] = (IntBuffer) Engine.getEntry(i, archive);
					}
					
					lvl.current = (IntBuffer) Engine.getEntry(65, archive);
					
					Engine.resetTurns(this);
					// Setting this job is what the readiness gate waits on, so stage 2 runs only
					// after the job has finished.
					this.turns = new TurnProcessor(board);
					this.turns.rules.job = Engine.resolveNode(360459, Engine.getLoadData().timer, 0, Engine.getLoadData());
					snapshot = new CityState();
					Engine.getProfile().layout.background = snapshot;
					stage = 2;
				}
				else if (stage == 2)
				{
					turns.rules.texture = (IntBuffer) Engine.getEntry(0, turns.rules.job.archive);
					stage = 3;
				}
				else if (stage == 3)
				{
					// The save reader is opened on every stage-3 run but is read only when loaded
					// is set.
					DataReader reader = Engine.openSave(Engine.saveSlot());
					if (loaded)
					{
						Engine.loadGame(reader, this);
					}
					else
					{
						Engine.clearBuffers(buffers);

						byte[] tiles = null;
						int storyLevel = -1;
						// Story mode takes its map from the selected cell's archive and fixes the
						// level number at 22 plus the cell index (index 2 gives 24); otherwise the
						// number comes from randomInt.
						if (Engine.isStoryMode(this))
						{
							Cell selected = cell.selected;
							tiles = ((MapData) Engine.getEntry(1, selected.archive)).tiles;
							storyLevel = 22 + selected.index;
						}
						
						GameBoard gameBoard = board;
						if (storyLevel == -1)
						{
							gameBoard.levelNumber = Engine.randomInt(0, 100);
						}
						else
						{
							gameBoard.levelNumber = storyLevel;
						}
						// The second argument tells generateBoard whether a stored map will be
						// placed over the board afterwards.
						Engine.generateBoard(gameBoard.levelNumber, tiles != null, gameBoard);
						Engine.initTurns(turns);
						
						if (tiles != null)
						{
							// the stored map is a 32x32 grid placed at column 68, row 40
							TurnProcessor current = Engine.getGame().turns;
							Game game = Engine.getGame();
							UnitGrid grid = current.grid;
							GameData rules = current.rules;
							// index walks the map row by row, so it equals row * 32 + col; for
							// example, index 34 is row 1, col 2, placed at x 70, y 41.
							int index = 0;
							for (int row = 0; row < 32; row++)
							{
								for (int col = 0; col < 32; col++)
								{
									byte tile = tiles[index];
									int x = col + 68;
									int y = row + 40;
									// Tile 2 clears the wall at that cell; tiles 6..45 become item
									// ids 36..75 (tile 10 gives item 40).
									if (tile == 2)
									{
										Engine.setWall(x, y, false, rules);
									}
									else if (tile >= 6 && tile <= 45)
									{
										Engine.placeItem((byte) (tile - 6 + 36), x, y, game);
									}
									else
									{
										int team = -1;
										byte kind = -1;
										// Codes 3..5, 46..48 and 49..51 spawn unit kinds 0..2 for
										// teams 2, 0 and 1; any other code leaves kind at -1 and
										// places nothing.
										switch (tile)
										{
										case 3:
										case 4:
										case 5:
											team = 2;
											kind = (byte) (tile - 3);
											break;
										case 46:
										case 47:
										case 48:
											team = 0;
											kind = (byte) (tile - 46);
											break;
										case 49:
										case 50:
										case 51:
											team = 1;
											kind = (byte) (tile - 49);
											break;
										default:
											break;
										}
										if (kind != -1)
										{
											Engine.spawnUnit(kind, (byte) team, x, y, 1, 1, grid);
										}
									}
									index++;
								}
							}
							
							// Resetting previous and current to the span's first node restarts
							// each of the three unit-model cursors before its zones are walked.
							for (int i = 0; i < 3; i++)
							{
								NodeCursor zones = current.units.models[i];
								zones.previous = null;
								zones.current = zones.span.first;
								while (Engine.hasNext(zones))
								{
									BattleUnit zone = (BattleUnit) Engine.next(zones);
									Engine.prepareZone(Engine.zoneSeed(zone), zone);
									// Cells are scanned from the zone's gridX, gridY corner back
									// towards lower coordinates, covering gridX - width + 1 ..
									// gridX, and likewise for y.
									for (int zx = zone.gridX; zx > zone.gridX - zone.width; zx--)
									{
										for (int zy = zone.gridY; zy > zone.gridY - zone.height; zy--)
										{
											if (Engine.fits(zx, zy, 1, zone))
											{
												byte type = (byte) zone.unitKind;
												byte tier = zone.unitLevel;
												// The tile size is capped by the distance to the
												// zone's low x and low y edges and by unitLevel + 1,
												// then drawn at random and shrunk until it fits or
												// reaches 1. With gridX 10, width 4 and zx 8,
												// fromLeft is 2; a y room of 3 makes room 2, and
												// unitLevel 2 gives limit 3, so maxSize is 2.
												int limit = zone.unitLevel + 1;
												int fromLeft = zx - (zone.gridX - zone.width);
												int room = zy - (zone.gridY - zone.height);
												if (fromLeft < room)
												{
													room = fromLeft;
												}
												int maxSize = room;
												if (limit < room)
												{
													maxSize = limit;
												}
												int size;
												for (size = Engine.randomInt(1, maxSize); size > 1 && !Engine.fits(zx, zy, size, zone); size--)
												{
												}
												Level tileLevel = Engine.getLevel();
												boolean edge = Engine.isEdge(zx, zy, zone);
												byte tile = Engine.pickTile(type, tier, size, Engine.rng, edge, tileLevel);
												// pickTile returns -1 when it has no tile for this
												// type, tier and size, and the cell is then left
												// alone.
												if (tile != -1)
												{
													Engine.setTile(zx, zy, tile, false, zone);
												}
											}
										}
									}
								}
							}
						}
					}
					
					// scatter random obstacle clusters over the board
					GameBoard gameBoard = board;
					// This runs for loaded and newly generated boards alike, drawing every value
					// from the board's own random source.
					short count = Engine.randomShort((short) 3, (short) 8, gameBoard.random);
					
					for (int i = 0; i < count; i++)
					{
						int startsx = 56 + Engine.randomShort((short) 0, (short) 50, gameBoard.random);
						int startsy = 28 + Engine.randomShort((short) 0, (short) 50, gameBoard.random);
						
						short width2 = Engine.randomShort((short) 5, (short) 25, gameBoard.random);
						short height2 = Engine.randomShort((short) 5, (short) 25, gameBoard.random);
						
						// Each cluster is clipped to end before column 112 and row 84: startsx 100
						// with width2 20 gives maxwidth 12, covering x 100..111.
						int maxwidth = 112 - startsx;
						if (width2 < maxwidth)
						{
							maxwidth = width2;
						}
						int maxheight = 84 - startsy;
						if (height2 < maxheight)
						{
							maxheight = height2;
						}
						
						UnitGrid grid = Engine.getGame().turns.grid;
						
						int centerx = startsx + (maxwidth / 2);
						int centery = startsy + (maxheight / 2);
						
						// Half of maxrad is the roll threshold: a 12 by 20 cluster gives maxrad 8,
						// so a cell gets an obstacle only on a roll below 4.
						int maxrad = (maxwidth + maxheight) / 4;
						
						for (int x = 0; x < maxwidth; x++)
						{
							for (int y = 0; y < maxheight; y++)
							{
								int px = startsx + x;
								int py = startsy + y;
								
								if (!Engine.isBlocked(px, py))
								{
									// The roll's upper bound grows with the distance from the
									// cluster centre, so cells near the centre are more likely to
									// fall below the threshold and clusters thin out towards their
									// edges.
									int intensity = Engine.randomShort((short) 0, (short) (Engine.distance(px, py, centerx, centery) + 2), gameBoard.random);
									
									if (intensity < (maxrad / 2))
									{
										byte kind = (byte) Engine.randomShort((short) 0, (short) 3, gameBoard.random);
										
										// Obstacles go only on cells that the board reports free
										// and that hold no unit.
										if (Engine.isFree(px, py, gameBoard) && Engine.unitAt(px, py, grid) == null)
										{
											ObstacleList obstacles = this.turns.obstacles;
											Engine.addObstacle(new SolidTile(kind, px, py), obstacles);
										}
									}
								}
							}
						}
					}
					
					if (Engine.isStoryMode(this))
					{
						Cell progress = cell;
						// With pending set, the story cell is resumed: its command cell is neither
						// reset nor started, and no scores are cleared or messages sent.
						boolean currinit = !pending;
						Cell currcell = progress.selected;
						Cell currcmd = progress.child;
						progress.index = currcell.index;
						if (currinit)
						{
							Engine.resetCell(currcmd);
						}
						// The selected cell's data is copied into the command cell on every run,
						// and its mode becomes the selected index; on a fresh start, index 2 also
						// sets the cell flag.
						Engine.copyCell(progress.child, currcell);
						
						progress.started = true;
						
						byte action = (byte) progress.selected.index;
						currcmd.mode = action;
						if (currinit)
						{
							Engine.startCell(currcmd);
							switch (action)
							{
							case 2:
								Engine.setCellFlag(true, currcmd);
								break;
							default:
								break;
							}
						}
						
						if (currinit)
						{
							// A fresh start zeroes the score slot of the selected index and the
							// running score, posts cell message 4, and sends the command cell with
							// begin/end packet pairs on the session around it.
							progress.scores[progress.selected.index] = 0;
							Mailbox mailbox = Engine.getSnapshot().mailbox;
							Engine.post(Engine.cellMessage(4, progress.selected), mailbox);
							progress.score = 0;
							Session session = Engine.getSnapshot().session;
							Engine.beginPacket(session);
							Engine.endPacket(session);
							Engine.sendCell(currcmd);
							Engine.beginPacket(session);
							Engine.endPacket(session);
							Engine.beginPacket(session);
							Engine.endPacket(session);
						}
					}
					
					// Cleared so that the next load sequence starts the story cell afresh.
					pending = false;
					
					BoardView view = board.view;
					GameBoard viewBoard = view.board;
					Engine.resize(viewBoard.columns, viewBoard.rows, view);
					
					CityState here = snapshot;
					Engine.attachHandler(here.header, Engine.getSnapshot().session.listeners);
					
					// Team id: -1 marks a loaded game, which keeps the team's current id; story
					// mode uses 9, and a new free game uses 0.
					int newTeamId = 0;
					Game current = Engine.getGame();
					if (current.loaded)
					{
						newTeamId = -1;
					}
					else if (Engine.isStoryMode(current))
					{
						newTeamId = 9;
					}
					
					byte teamId = (byte) newTeamId;
					Team team = here.team;
					if (newTeamId == -1)
					{
						teamId = team.id;
					}
					Engine.setTeam(teamId, team);
					Engine.attachMailbox(here.mailbox, here.session.listeners);
					Engine.attachTeam(here.team, here.session.listeners);
					here.session.listeners.addElement(new PauseHandler(new Layer((GameScreen) map.target))); // the city screen's layer
					stage = 4;
				}
				else if (stage == 4)
				{
					// Stage 4 puts the delegate under the session root, disables the status bar,
					// scrolls the panel by -87 and has the map show this city.
					Engine.addChild(delegate, Engine.session.sceneNode.root);

					Engine.setEnabled(false, Engine.statusBar());
	
					Engine.scroll(-87, Engine.session.sceneNode.state.panel);
					map.showCity(this); // the map shows the city (made at startCity)

					stage = 5;	
				}
				else if (stage == 5) Engine.passTime(delta, this); // the city's clock, from the loop's time (Delegate)
			}
		}
		else
		{
			// Modes other than 2 leave ticks to InputHandler.
			super.onTick(time, delta);
		}
	}

	/** The build panel's slots keep their lock states (no slot locks or unlocks). */
	public boolean restricted;

	/** The city screen's map: made when the first city starts, it shows each city from stage 4. */
	public MapView map;
}

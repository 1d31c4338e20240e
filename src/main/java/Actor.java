/**
 * Runs per-tick behaviour chosen by kind, which the constructor sets from its argument. Kind 0
 * adds up tick deltas and stops its sound once the total reaches 3000. Kind 1 switches screens.
 * Each tick it moves the outgoing screen in current through unload stages. Once current is
 * cleared, it moves the incoming screen in active through load stages. Progress is kept in each
 * screen's loadStage, so one switch spreads over several ticks. Every other kind defers to
 * InputHandler.onTick.
 */
public final class Actor extends InputHandler {
	private   ScreenData            buffer;
	public    short                 kind;
	public    int[]                 slots;
	public    Delegate              state;
	public    int                   elapsed;
	public    int                   rank;
	public    int                   level;
	public    PositionPanel         positionPanel;
	public    ShopPanel             shopPanel;
	public    boolean               flag;
	public    int[]                 ids;
	public    int                   timer;
	/**
	 * active is the screen being loaded, current the one being unloaded, pending a follow-up
	 * screen, and previous the last screen that finished loading.
	 */
	public    GameScreen            active;
	public    GameScreen            previous;
	public    GameScreen            current;
	public    GameScreen            pending;

	/**
	 * Only ids 0 and 1 allocate anything. Kind 1 must get the ScreenData buffer here because the
	 * load path reads buffer.mode and buffer.frames without a null check.
	 */
	public Actor(int screenId) {
		super();
		kind = (short) screenId;
		switch (screenId) {
			case 0:
				ids = null;
				slots = null;
				state = new Delegate();
				state.target = this;
				ids = new int[13];
				break;
			case 1:
				state = new Delegate();
				buffer = new ScreenData(6);
				state.target = this;
				break;
		}
	}

	/**
	 * Builds a panel actor and sets neither state nor buffer. Kind 4 gets a ShopPanel and every
	 * other kind a PositionPanel; kind 4 ticks through the default branch of onTick.
	 */
	public Actor(GameScreen screen, int kind) {
		this.kind = (short) kind;
		switch (kind) {
			case 4:
				shopPanel = new ShopPanel(screen);
				break;
			default:
				positionPanel = new PositionPanel(screen);
				break;
		}
	}

	public final void onTick(int time, int delta) {
		switch (kind) {
			case 0:
				// elapsed is never reset, so stopSound runs on this tick and on every later one.
				// For example, with a delta of 1000 it first fires on the third tick.
				this.elapsed += delta;
				if (this.elapsed >= 3000) {
					Engine.stopSound(this);
				}
				break;
			case 1:
				// The scene node is captured before any stage runs, so stage 3 sizes the scrollbar
				// from it and stage 4 clears its layout.
				SceneNode originalCtx = Engine.session.sceneNode;
				ScreenData buf = Engine.getActiveData();
				if (current != null) {
					// unload the outgoing screen: 5 -> 6 -> 2 -> released
					GameScreen s = current;
					// Stage 5 to 6: states 1, 2, 4, 5, 13 and 15 need no teardown. State 7 only
					// stops its layout loop. Any other state that is actionable releases its sound
					// track and stops the loop.
					if (s.loadStage == 5) {
						switch (s.state) {
							case 1:
							case 2:
							case 4:
							case 5:
							case 13:
							case 15:
								break;
							case 7:
								if (s.layout != null) {
									Engine.setLoop(false, s.layout);
								}
								break;
							default:
								if (Engine.isActionable(s)) {
									Engine.releaseState(s.soundTrack);
									if (s.layout != null) {
										Engine.setLoop(false, s.layout);
									}
								}
								break;
						}
						s.loadStage = 6;
					}
					label: {
						// Stage 6 waits for an actionable screen in a default state until its
						// sound track is ready; every other screen passes at once. The break
						// leaves release to stage 2 on a later tick.
						if (s.loadStage == 6) {
							boolean isReady;
							switch (s.state) {
								case 1:
								case 2:
								case 4:
								case 5:
								case 7:
								case 13:
								case 15:
									isReady = true;
									break;
								default:
									if (Engine.isActionable(s)) {
										isReady = Engine.isReadyToUse(s.soundTrack);
									} else
										isReady = true;
									break;
							}
							if (isReady) {
								Engine.setPlaying(true, buf);
								s.loadStage = 2;
								break label;
							}
						}
						// Stage 2 releases the screen and resets loadStage to 0 so it can be
						// loaded again. Setting s to null signals below that the release has
						// finished.
						if (s.loadStage == 2) {
							Engine.updateDirection(1, s);
							if (current.menu != null) {
								current.menu.setOwner(null);
							}
							current.releaseAssets();
							current.loadStage = 0;
							current.menu = null;
							current = null;
							s = null;
						}
					}
					// pending becomes active only after a full release, and because current is now
					// null the new screen starts loading in this same tick.
					if (s == null) {
						if (pending != null) {
							active = pending;
							pending = null;
						}
					}
				}
				if (active != null) {
					if (current == null) {
						// load the incoming screen: 0 -> 1 -> 2 -> 3 -> 4 -> 5
						GameScreen screen = active;
						// Stage 0: the load data's active flag is forced to true while assets are
						// requested and restored at the end. frames is rebuilt when the mode
						// changes and is filled only while slot 0 is empty.
						if (screen.loadStage == 0) {
							Engine.getLoadData().timer = Engine.getSystemData().timer;
							ScreenData savedTimer = Engine.getLoadData();
							boolean savedActive = savedTimer.active;
							savedTimer.active = true;
							boolean changed = false;
							short newMode = Engine.getSystemData().timer;
							if (buffer.mode != newMode) {
								changed = true;
								buffer.mode = newMode;
							}
							if (changed) {
								Engine.resetView(buffer);
								Engine.resizeArray(buffer.frames, 8);
							}
							Job[] frames = buffer.frames;
							if (frames[0] == null) {
								frames[0] = Engine.resolveNode(-2145746905, Engine.getLoadData().timer, 0,
										Engine.getLoadData());
								frames[1] = Engine.resolveNode(-2144567251, Engine.getLoadData().timer, 0,
										Engine.getLoadData());
							}
							// When lastKey is 34 the view is reset instead of filling items. items
							// is filled only once, and slot 3 is also stored as the overlay app's
							// pendingItem.
							int useTransition = screen.lastKey == 34 ? 1 : 0;
							if (useTransition != 0) {
								Engine.resetView(buffer);
							} else {
								Job[] items = buffer.items;
								if (items[0] == null) {
									items[0] = Engine.resolveNode(65538, Engine.getLoadData().timer, 0,
											Engine.getLoadData());
									items[1] = Engine.resolveNode(-2145550296, Engine.getLoadData().timer, 0,
											Engine.getLoadData());
									items[2] = Engine.resolveNode(32769, Engine.getLoadData().timer, 0,
											Engine.getLoadData());
									Job node = Engine.resolveNode(163845, Engine.getLoadData().timer, 0,
											Engine.getLoadData());
									Engine.session.sceneNode.controller.overlay.app.pendingItem = node;
									items[3] = node;
								}
							}
							Engine.handleKeyAction(0, screen);
							screen.loadAssets();
							screen.loadStage = 1;
							savedTimer.active = savedActive;
						}
						// Stage 1 polls readiness each tick and stays at 1 until loaded. Because
						// the checks for stages 0, 1 and 2 are separate ifs, one tick can go from
						// 0 through 3.
						if (screen.loadStage == 1) {
							boolean loaded = false;
							GameScreen g = screen;
							switch (g.state) {
								case 1:
								case 2:
								case 5:
								case 13:
								case 15:
									loaded = Engine.isReadyToUse(g.screenA);
									break;
								case 4:
									// State 4 also needs its attachment, both parts, and the group
									// owner's asset. The control panel must be in phase 5 with a
									// valid source, a prepared link when one exists, and both
									// start and end set.
									if (Engine.isReadyToUse(g.screenA) && g.attachment != null
											&& Engine.isPrepared(g.attachment)
											&& Engine.isAssetLoaded(g.leftPart.primary)
											&& Engine.isAssetLoaded(g.rightPart.secondary)) {
										boolean hasAsset = g.group.owner != null
												&& g.group.owner.asset != null
												&& Engine.isAssetLoaded(g.group.owner.asset);
										if (hasAsset) {
											ControlPanel panel = Engine.session.sceneNode.controller.panel;
											boolean ready = 5 == panel.phase && panel.source != null
													&& Engine.isValid(panel.source);
											boolean linked = ready;
											if (Engine.hasLink(panel)) {
												linked = ready && panel.link != null
														&& Engine.isPrepared(panel.link);
											}
											loaded = linked && panel.start != null && panel.end != null;
										}
									}
									break;
								default:
									if (Engine.isReadyToUse(g.screenA)) {
										if (g.layout == null
												|| Engine.isReadyToUse(g.layout.mode)) {
											loaded = true;
										}
									}
									break;
							}
							if (loaded) {
								screen.loadStage = 2;
							}
						}
						if (screen.loadStage == 2) {
							Engine.updateDirection(0, screen);
							screen.loadStage = 3;
						} else if (screen.loadStage == 3) {
							// Stage 3: the menu Delegate and scrollbar are created and initContent
							// runs only the first time, so a reloaded screen reuses its menu. The
							// buffer stops playing, and state 7 or any default state releases the
							// sound of an actionable screen.
							Delegate scrollable;
							if (screen.menu == null) {
								screen.menu = new Delegate();
								screen.menu.enabled = false;
								scrollable = screen.menu;
								scrollable.target = screen;
								Engine.initScrollbar(originalCtx.x, originalCtx.y, originalCtx.width,
										originalCtx.height, scrollable);
								screen.initContent();
							}
							scrollable = screen.menu;
							SceneNode ctx = Engine.session.sceneNode;
							if (scrollable != null) {
								scrollable.attach(ctx);
							}
							screen.updateScreen();
							Engine.setPlaying(false, buf);
							screen.loadStage = 4;
							switch (screen.state) {
								case 1:
								case 2:
								case 4:
								case 5:
								case 13:
								case 15:
									break;
								case 7:
									if (Engine.isActionable(screen)) {
										Engine.releaseSound(screen.soundTrack);
									}
									break;
								default:
									if (Engine.isActionable(screen)) {
										Engine.releaseSound(screen.soundTrack);
									}
									break;
							}
						} else if (screen.loadStage == 4) {
							// Stage 4 waits until canTraverse allows it; active is then cleared
							// and the screen moves to previous. Without a pending screen the mode
							// comes from the mask: 4 gives 1, else 1 gives 3, else 2, so mask 4
							// wins when both are set.
							boolean canMove = Engine.canTraverse(screen);
							if (canMove) {
								originalCtx.layout = 0;
								previous = screen;
								active = null;
								screen.loadStage = 5;
								if (pending != null) {
									Engine.initLevel(pending, screen, this);
									pending = null;
								} else {
									ScreenData currentBuf = Engine.getModeData();
									if (Engine.hasMask(4, screen)) {
										Engine.setMode(1, currentBuf);
									} else if (Engine.hasMask(1, screen)) {
										Engine.setMode(3, currentBuf);
									} else {
										Engine.setMode(2, currentBuf);
									}
									screen.showScreen();
								}
							}
						}
					}
				}
				// The delegate state is reset against the viewport on every kind-1 tick until this
				// actor counts as completed.
				if (!Engine.isCompleted(this)) {
					Engine.resetState(state, Engine.session.sceneNode.viewport);
				}
				break;
			default:
				super.onTick(time, delta);
				break;
		}
	}

	public    int[]                 frames;
	public    int                   frameCount;
}

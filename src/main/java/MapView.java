/**
 * Renders an isometric city map inside the region widget, clipped to the target. It fills the
 * background, draws ground tiles and then the other tiles, then draws the session's objects after
 * culling them against the viewport, and then draws the cursors. onScroll moves the camera on each
 * clock step (a snap move or a shake) and marks the region dirty on a timer. showCity loads the
 * art, fills the world and centres the camera. Camera positions are fixed point with 16 fractional
 * bits, so the code shifts by 16 to convert between pixels and camera units.
 */
public final class MapView extends Panel {
   public Context world;
   public StateHolder cursors;
   public Holder[] tileArray = new Holder[6];
   public MapArt art;
   public Widget region;
   public Job overlay;
   public boolean active;
   private int frameTicks;
   public Config camera;

   /**
    * The camera keeps this view as its viewport, and the culling in paint measures against that
    * viewport's size.
    */
   public MapView(GameScreen screen) {
      this.camera = new Config(screen);
      this.camera.viewport = this;
      this.target = screen;
      this.boardState.target = screen;
      this.world = new Context();
      this.art = new MapArt();
      this.active = true;
   }

   public final void paint(RenderTarget target) {
      Entity bounds = this.region;
      short left = bounds.x;
      short top = bounds.y;
      short width = bounds.width;
      short height = bounds.height;
      // Until the map art is ready, a 320 by 480 rectangle at the origin is painted with colour 0,
      // 0, 0 instead of the map.
      if (!Engine.isReady(this.art)) {
         Engine.paintSprite((short)0, (short)0, (short)320, (short)480, 0, 0, 0, target);
      } else {
         short clipX = target.clipX;
         short clipY = target.clipY;
         short clipW = target.clipWidth;
         short clipH = target.clipHeight;
         int clipRight = clipX + clipW;
         int right = left + width;
         int clipBottom = clipY + clipH;
         int bottom = top + height;
         // These steps intersect the region with the target's clip. For example, region x 0..100
         // and clip 20..80 give left 20, right 80 and a width of 60.
         if (clipX > left) {
            left = clipX;
         }

         if (clipY > top) {
            top = clipY;
         }

         if (clipRight < right) {
            right = clipRight;
         }

         if (clipBottom < bottom) {
            bottom = clipBottom;
         }

         short visibleW = (short)(right - left);
         short visibleH = (short)(bottom - top);
         // If the intersection is empty, no map is drawn, but super.paint below still runs.
         if (visibleW > 0 && visibleH > 0) {
            Engine.setBounds(left, top, visibleW, visibleH, target);
            // The shift keeps only the integer pixel part; for example, 0x00050000 gives 5.
            int scrollX = this.camera.posX >> 16;
            int scrollY = this.camera.posY >> 16;
            MapArt state = this.art;
            Entity view = state.region;
            // The tile range is computed for the art's view region grown by one pixel on each
            // side.
            int minX = view.x - 1;
            int minY = view.y - 1;
            int maxX = view.x + view.width + 1;
            int maxY = view.y + view.height + 1;
            Engine.paintSprite((short)minX, (short)minY, (short)(view.width + 1), (short)(view.height + 1), 10, 10, 10, target);
            // Each corner of the widened rectangle sets one tile limit: top-left gives the first
            // column, top-right the first row, bottom-right the last column and bottom-left the
            // last row. Each limit is widened by one tile, and the last row by two.
            int col0 = Engine.tileColumn(scrollX + minX, scrollY + minY) - 1;
            int row0 = Engine.tileRow(scrollX + maxX, scrollY + minY) - 1;
            int col1 = Engine.tileColumn(scrollX + maxX, scrollY + maxY) + 1;
            int row1 = Engine.tileRow(scrollX + minX, scrollY + maxY) + 2;
            int lastRow = row1;
            int lastCol = col1;
            int firstRow = row0;
            int firstCol = col0;
            // The range is clamped to the board, so drawTile never gets an index below 0 or past
            // the last column or row.
            if (col0 < 0) {
               firstCol = 0;
            }

            if (row0 < 0) {
               firstRow = 0;
            }

            if (col1 >= GameBoard.COLUMNS) {
               lastCol = GameBoard.COLUMNS - 1;
            }

            if (row1 >= GameBoard.ROWS) {
               lastRow = GameBoard.ROWS - 1;
            }

            // ground tiles first, everything else on top of them
            for(int row = firstRow; row <= lastRow; ++row) {
               for(int col = firstCol; col <= lastCol; ++col) {
                  if (Engine.isGroundTile(col, row, state.panel)) {
                     Engine.drawTile(target, col, row, scrollX, scrollY, state);
                  }
               }
            }

            for(int row = firstRow; row <= lastRow; ++row) {
               for(int col = firstCol; col <= lastCol; ++col) {
                  if (!Engine.isGroundTile(col, row, state.panel)) {
                     Engine.drawTile(target, col, row, scrollX, scrollY, state);
                  }
               }
            }

            // The target is reset after the tile passes and again after each object sprite.
            target.reset();
            Config cam = this.camera;
            Context world = this.world;
            Session source = world.source;
            int camX = cam.posX >> 16;
            int camY = cam.posY >> 16;
            ObjectList objects = source.objects;
            Body selected = Engine.getCurrentSelection().listener;
            // The shared scan iterator is rewound to the session's object list, with its cursor on
            // the node after head and nothing current.
            NodeIterator it = world.scan.iterator;
            ListNode first = objects.head;
            it.list = first;
            it.cursor = first.next;
            it.current = null;

            while(Engine.hasNext(world.scan.iterator)) {
               Body obj = (Body)Engine.next(world.scan.iterator);
               short tx = obj.tileX;
               short ty = obj.tileY;
               // isometric projection of the object's tile
               int sx = (tx << 3) - (ty << 3) - (cam.posX >> 16);
               // For example, tile (2, 1) with the camera at 0 gives sx = 16 - 8 = 8 and sy = 8 +
               // 4 = 12.
               int sy = (tx << 2) + (ty << 2) - (cam.posY >> 16);
               short viewLeft = Engine.screenX(cam.viewport);
               short viewTop = Engine.screenY(cam.viewport);
               boolean visible;
               // An object counts as visible when its box, from sx - 39 to sx + 39 across and from
               // sy - 57 to sy + 4 down, overlaps the viewport.
               if (sx + 39 >= viewLeft && sy + 4 >= viewTop && sx - 39 <= viewLeft + cam.viewport.width - 1 && sy - 57 <= viewTop + cam.viewport.height - 1) {
                  visible = true;
               } else {
                  visible = false;
               }

               if (visible) {
                  // The cursor is drawn before the selected object, so the object is painted over
                  // it.
                  if (obj == selected) {
                     Engine.drawCursor(target, camX, camY, (byte)0, this.cursors);
                  }

                  short ox = obj.tileX;
                  short oy = obj.tileY;
                  int px = (ox << 3) - (oy << 3) - camX;
                  int py = (ox << 2) + (oy << 2) - camY;
                  if (obj.isSolid()) {
                     byte kind = ((SolidTile)obj).kind;
                     PropSet props = world.props;
                     Holder sprite = props.sprite;
                     byte frame = -1;
                     boolean known;
                     // Kinds 0 to 3 are used as the frame directly; any other kind keeps frame -1.
                     if (kind >= 0 && kind <= 3) {
                        known = true;
                     } else {
                        known = false;
                     }

                     if (known) {
                        frame = kind;
                     }

                     // Both props and units are offset by -56 and -207 from the projected point.
                     int drawX = px - 56;
                     int drawY = py - 207;
                     if (Engine.isOnScreen(sprite, frame, props.frames, drawX, drawY)) {
                        Engine.drawSprite(frame, target, (short)drawX, (short)drawY, (short)0, (short)0, false, false, sprite);
                        target.reset();
                     }
                     // A solid object never reaches the unit drawing below.
                     continue;
                  }

                  // Every object that is not solid is cast to Unit.
                  Unit unit = (Unit)obj;
                  UnitSprites sprites = world.units;
                  byte type = unit.type;
                  int drawX = px - 56;
                  int drawY = py - 207;
                  if (!unit.isHidden()) {
                     Engine.drawUnit(target, sprites.frames[type], drawX, drawY, sprites);
                     if (unit.showIcons) {
                        // The lift is (220 - extent - 5) / 4; an extent of 95 gives 30. Icons 0
                        // and 1 are drawn at the same point.
                        int lift = (220 - Engine.extent(0, 5, sprites.frames[type].image) - 5) / 4;
                        if (Engine.hasIcon((byte)0, unit)) {
                           Engine.drawIcon((byte)0, target, drawX, drawY - lift, sprites);
                        }

                        if (Engine.hasIcon((byte)1, unit)) {
                           Engine.drawIcon((byte)1, target, drawX, drawY - lift, sprites);
                        }
                     }

                     target.reset();
                  }
               }
            }

            Body focused;
            // Cursor 0 is drawn here unless there is a selection whose hasMarker returns true.
            // Cursor 1 is always drawn.
            if ((focused = Engine.getCurrentSelection().listener) == null || !focused.hasMarker()) {
               Engine.drawCursor(target, scrollX, scrollY, (byte)0, this.cursors);
            }

            Engine.drawCursor(target, scrollX, scrollY, (byte)1, this.cursors);
            // The target's original clip is restored after all map drawing.
            Engine.setBounds(clipX, clipY, clipW, clipH, target);
         }
      }

      // This runs on every path, including the not-ready and empty-clip cases.
      super.paint(target);
   }

   public final void onScroll(int time, int delta) {
      int clamped = delta;
      // The step is capped at 500, so one long pause cannot shake or advance the camera by more
      // than that.
      if (clamped > 500) {
         clamped = 500;
      }

      // The superclass step runs only once the world has a data set, but the camera handling below
      // does not wait for it.
      if (Engine.hasDataSet(this.world)) {
         super.onScroll(time, clamped);
      }

      if (this.active) {
         Config cam;
         // In mode 1 the camera snaps straight to its target and the move is finished.
         if ((cam = this.camera).mode == 1) {
            Engine.setPosition(cam.targetX, cam.targetY, cam);
            Engine.finishMove(cam);
         }

         // Shake time builds up over steps. Until it passes the duration, each step offsets the
         // current position by a random amount between -range and range pixels on each axis,
         // shifted into fixed point.
         if (cam.shaking && Engine.isActive(Engine.currentView()) && clamped != 0) {
            cam.shakeTime += clamped;
            if (cam.shakeTime <= cam.shakeDuration) {
               int range;
               int offsetX = Engine.randomBetween(-(range = cam.shakeRange), range);
               int offsetY = Engine.randomBetween(-range, range);
               Engine.setPosition((offsetX << 16) + cam.posX, cam.posY + (offsetY << 16), cam);
            } else {
               cam.shaking = false;
            }
         }

         // The region is redrawn once the ticks pass 75. For example, steps of 30, 30 and 30 reach
         // 90, mark it dirty and reset the count to 0, dropping the extra 15.
         this.frameTicks += clamped;
         boolean due;
         if (this.frameTicks > 75) {
            due = true;
         } else {
            due = false;
         }

         if (due) {
            this.frameTicks = 0;
            Engine.markDirty(this.region);
         }

         GameBoard board;
         // The board's dirty flag is cleared here, so each board change causes one redraw of the
         // region.
         if ((board = Engine.getBoard()).dirty) {
            board.dirty = false;
            Engine.markDirty(this.region);
         }
      }

   }

   /**
    * Shows the city of {@code game} (Game stage 4). The map takes its parts from its
    * screen's archive: 0 the ground heights (art.panel), 2 the ground sheet and 4-7 the
    * sheets of the tile types (art.sprites 0-4), 9 the cursors, 11 the props of the
    * obstacles, 13 the unit icons, 14 + t the image of tile type t; it views the game's board
    * and session from the board's middle tile, and takes the clock's steps (onScroll).
    */
   public final void showCity(Game game) {
      Job screenJob = ((GameScreen)this.target).screenA;
      Archive parts = screenJob.archive;
      MapArt state = this.art;
      state.panel = screenJob;
      state.view = game.board;
      state.sprites[0] = (Holder)Engine.getEntry(2, parts);
      for(int i = 1; i < 5; ++i) {
         state.sprites[i] = (Holder)Engine.getEntry(3 + i, parts);
      }

      this.cursors = new StateHolder((Holder)Engine.getEntry(9, parts));
      Context world = this.world;
      world.source = Engine.getSession();
      world.props.sprite = (Holder)Engine.getEntry(11, parts);
      // Every eight code entries count as one frame; 32 codes give 4 frames.
      world.props.frames = world.props.sprite.codes.length >> 3;
      world.units.icons = (Holder)Engine.getEntry(13, parts);
      // There is one unit image slot for each tile of the level, filled from consecutive archive
      // entries starting at 14.
      world.units.frames = new ImageTile[game.level.tiles.length];
      for(int t = 0; t < world.units.frames.length; ++t) {
         world.units.frames[t] = (ImageTile)Engine.getEntry(14 + t, parts);
      }

      // The middle tile is projected with the same formula as paint and then offset by half the
      // view size. For example, a 20 by 10 board gives tile (10, 5) and x = 40 - width / 2, before
      // the shift into fixed point.
      int col = game.board.columns >> 1;
      int row = game.board.rows >> 1;
      Engine.setPosition((col - row << 3) - (this.width >> 1) << 16, (col + row << 2) - (this.height >> 1) << 16, this.camera);
      // The view is added to the scene root before being marked dirty and before the screen is
      // filled.
      Engine.addChild(this, Engine.session.sceneNode.root);
      Engine.markDirty(this);
      Engine.fillCityScreen((GameScreen)this.target, game);
   }
}

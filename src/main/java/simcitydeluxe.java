/*
 * Runs the game as a MIDlet with one worker thread. The constructor registers the instance with
 * Engine. The first startGame builds the session, renderer and view and starts run; later calls
 * only queue a resume event. Each pass of run sleeps briefly and, under Engine.lock, drains the
 * packed event queue. Unless paused, it then advances game time, handles scroll auto-repeat,
 * repaints, and advances the load queue. pauseStartTime and startTime keep game time from counting
 * paused spans.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class simcitydeluxe
   extends MIDlet
   implements Runnable
{

   /**
    * Cleared by event 5; when set, or while paused, startGame queues a resume instead of starting.
    */
   public volatile boolean repaintNeeded;   
   public volatile boolean paused;

   private Thread gameThread;

   public simcitydeluxe()
   {
      super();
      starting = true;
      Engine.app = this;
      Engine.game = this;
   }

   public void startApp()
   {
      startGame();
   }

   public final void startGame()
   {
      // Paused wall time is added to startTime, so game time continues from where it froze.
      if(pauseStartTime != -1)
      {
         startTime += (System.currentTimeMillis() - pauseStartTime);
         pauseStartTime = -1;
      }

      // The thread is created only once, while starting is still true; run clears that flag.
      if(this.gameThread == null && starting)
      {
         gameThread = new Thread(this);

         Engine.session = new Game(0);

         Engine.renderer = new GraphicsRenderer(new int[]{320, 480, 24});
         Engine.currentView = new SceneNode(1);

         gameThread.start();
      }
      else if(repaintNeeded || paused)
         Engine.enqueueEvent((short)6, (short)0, (short)0, this);
   }

   public void pauseApp()
   {
      Engine.startTimer(this);
   }

   public void destroyApp(boolean unconditional)
      throws javax.microedition.midlet.MIDletStateChangeException
   {
      // Only the first call releases the view; the flag also ends the run loop.
      if(!destroyed)
      {
         destroyed = true;
         Engine.releaseView(Engine.currentView);
      }
   }

   /**
    * -1 means no pause time is recorded, and the loop then measures time from the clock.
    */
   public long pauseStartTime = -1;

   // Pending external events, packed as kind (16 bits), id / x / y
   // (overlapping 16-bit fields) into one long each:

   public long[] eventQueue = new long[8];

   /**
    * Valid entries fill indices 0 up to queueSize - 1.
    */
   public int queueSize;

   public void run()
   {
      SceneNode root;
      PointerState pointer;
      int packed;

      Engine.canvas = new GameCanvas();
      Engine.dirty = false;

      Display.getDisplay(this).setCurrent(Engine.canvas);
      
      starting = false;

      /*
       * This is the main loop.
       */

      while(!destroyed)
      {
         long sysCurrentTime = System.currentTimeMillis();

         // The short sleep each pass keeps the loop from spinning.
         try{Thread.sleep(10);} catch (Exception e) {}

         // ***** THIS IS THE INPUT HANDLING LOOP *****
         synchronized(Engine.lock)
         {
            while(queueSize > 0)
            {
               short kind;
               int id;
               short x;
               short y;

               synchronized(eventQueue)
               {
                  // The fields overlap. Kind 9 at x 5, y 7 packs as 0x0009000500070000; this gives
                  // x 5, y 7 and id 0x00050007, which is x and y together.
                  kind = (short)(eventQueue[0] >>> 48);
                  id = (int)((eventQueue[0] & 0xFFFFFFFF0000L)
                     >>> 16);
                  x = (short)((eventQueue[0] &
                     0xFFFF00000000L) >>> 32);
                  y = (short)((eventQueue[0] &
                     0xFFFF0000L) >>> 16);

                  // The head is dropped by shifting entries 1 to 7 down; with a single entry, the
                  // count just drops to zero.
                  if(queueSize > 1)
                     for(int i = 0; i < 7; i++)
                        eventQueue[i] = eventQueue[i+1];

                  queueSize--;
               }

               switch(kind)
               {
               case 1:
                  Engine.pressKey(Engine.mapKey(id));
                  break;

               case 2:
                  Engine.handleKey(Engine.mapKey(id), true, Engine.currentView);
                  break;

               case 3:
                  Engine.pressKey(id);
                  break;

               case 4:
                  Engine.handleKey(id, true, Engine.currentView);
                  break;
                  
               case 5:
                  repaintNeeded = false;
                  paused = true;
                  // Pausing hides the root once and records when the clock stopped in stamps[1].
                  if((root = Engine.session.sceneNode).shown)
                  {
                     root.shown = false;
                     Engine.self(root);
                     Engine.refreshView(root);
                  }
                  if(!(root = Engine.session.sceneNode).clockStopped)
                  {
                     root.clockStopped = true;
                     root.stamps[1] = System.currentTimeMillis();
                     if(root.mode == 1)
                        Engine.playSound(0xFFFFFFB1,
                           root.controller.levelData);
                  }

                  break;

               case 6:
                  lastActivityTime = System.currentTimeMillis();
                  // Resuming shows the root again and keeps a pointer that was in use marked in
                  // use after the reset.
                  if(paused)
                  {
                     if(!(root = Engine.session.sceneNode).shown)
                     {
                        root.shown = true;
                        Engine.self(root);
                        if((pointer = Engine.getPointer()).inUse)
                        {
                           Engine.resetPointer(pointer);
                           pointer.inUse = true;
                        }
                        Engine.refreshView(root);
                     }
                     if((root = Engine.session.sceneNode).clockStopped)
                     {
                        root.clockStopped = false;
                        // The stopped span moves stamps[0] forward: stopped at 10000 and resumed
                        // at 13000 adds 3000.
                        root.stamps[0] +=
                           (System.currentTimeMillis() -
                           root.stamps[1]);
                        root.stamps[1] = 0;
                     }

                     try{Thread.sleep(1);}
                     catch (InterruptedException ie) {}

                     paused = false;
                     resumed = true;
                  }
                  break;

               case 7:
                  Engine.dirty = true;
                  Engine.self(Engine.session.sceneNode);
                  break;

               case 8:
                  Engine.revalidate();

                  break;

               case 9:
                  pointer = Engine.getPointer();
                  packed = Engine.packPair(x, y);

                  // Only a pointer already in use records the position and sends 0x8C to the
                  // entity under it.
                  if(pointer.inUse)
                  {
                     pointer.values[0] = x;
                     pointer.values[1] = y;
                     pointer.items[0] = Engine.session.sceneNode.
                        pick(x, y);
                     Engine.dispatchPointer(pointer.items[0], (byte)0x8C, packed, (byte)
                        0, pointer);
                  }

                  break;

               case 10:
                  // A move to the same spot is ignored. When the picked entity changes, the old
                  // one gets 0x8E before the new one becomes current and gets 0x8D.
                  if((pointer = Engine.getPointer()).inUse &&
                     (pointer.values[0] != x || pointer.values[1] != y))
                  {
                     pointer.values[0] = x;
                     pointer.values[1] = y;

                     Entity picked = Engine.session.sceneNode.
                        pick(x, y);

                     Entity previous = pointer.items[0];
                     packed = Engine.packPair(x, y);

                     if(picked != previous)
                     {
                        Engine.dispatchPointer(previous, (byte)0x8E, packed,
                           (byte)2, pointer);
                        pointer.items[0] = picked;
                     }

                     Engine.dispatchPointer(picked, (byte)0x8D, packed, (byte)
                        0, pointer);
                  }

                  break;

               case 11:
                  // Sends 0x8B to the current entity, then clears it.
                  if((pointer = Engine.getPointer()).inUse)
                  {
                     Engine.dispatchPointer(pointer.items[0], (byte)0x8B,
                        Engine.packPair(x, y), (byte)0, pointer);
                     pointer.items[0] = null;
                  }

                  break;
               }
            }
         }
         // ***** END INPUT HANDLING LOOP *****

         if(paused)
         {
            // resumeGame sets the flag; once the canvas is shown, startGame finds the thread alive
            // and paused set, so it queues event 6.
            if(waitingForDisplay && Engine.canvas.isShown())
               {
                  waitingForDisplay = false;
                  startGame();
               }

            try{Thread.sleep(100);}
            catch (Exception e) {}
            continue;
         }

         // Catches up game activity to the current time:
         synchronized(Engine.lock)
         {
            GameCanvas screen = Engine.canvas;
            int delta, time;

            // Game time is frozen at pauseStartTime while that is set.
            if(pauseStartTime == -1)
               time = (int)(System.currentTimeMillis() - startTime);
            else
               time = (int)(pauseStartTime - startTime);

            // delta is the time since the last frame, since frameCount holds the previous frame's
            // time.
            delta = time - screen.frameCount;
            // Ongoing scrolling with auto-repeat:
            SceneNode scene = Engine.session.sceneNode;
            int layout = scene.layout;
            int selected = scene.selected;
            if(layout != 0)
            {
               // MAX_VALUE marks a fresh hold and sets -350, so the first repeat needs over 500 ms
               // and each later one over 150 ms.
               if(selected == Integer.MAX_VALUE)
                  selected = -350;
               else if((selected += delta) > 150)
               {
                  int code = layout;
                  // A nonzero repeat code replaces the layout value as the posted code.
                  if(scene.repeatCodes[layout] != 0)
                     code = scene.repeatCodes[layout];
                  Engine.postEvent(scene.target, -119,
                     code, scene.target);
                  selected = 0;
               }
            }
            scene.selected = selected;
            scene.animator.update(time, delta);

            screen.frameCount = time;
            Engine.dirty = true;
         }

         // Checked again so a destroy during the update skips the repaint.
         if(destroyed)
            return;

      // If less than two seconds have passed since the last resume,
      // revalidate the game screen:
         if(sysCurrentTime - lastActivityTime < 2000)
         {
            Engine.dirty = true;
            Engine.self(Engine.session.sceneNode);
         }

         if(Engine.dirty)
         {
            // A repaint happens only when the scene is pending; serviceRepaints waits for the
            // paint to finish.
            if(Engine.session.sceneNode.pending)
            {
               Engine.canvas.repaint();
               try
               {
                  Engine.canvas.serviceRepaints();
               }
               catch (Exception e) {}
            }
         }

      // Processes queued entries until one is not yet finished:
         synchronized(Engine.lock)
            {
               Vector vector = Engine.session.loadQueue;
               // Only the head runs each pass, and an unfinished entry stays first for the next
               // pass, which keeps the order.
               while(!vector.isEmpty())
               {
                  TreeNode e;
                  Engine.runPhase(e = (TreeNode)vector.elementAt(0));
                  if(Engine.isPhaseDone(e))
                     vector.removeElement(e);
                  else
                     break;
               }
            }
      }
   }

   /**
    * Base for game time; startGame moves it forward after each pause.
    */
   private long startTime = System.currentTimeMillis();

   /**
    * Set by event 6 after a pause ends.
    */
   public boolean resumed;   

   public volatile boolean destroyed;

   public boolean suspended;   

   private long lastActivityTime = System.currentTimeMillis();

   public String statusText = "";

   public boolean waitingForDisplay;

   /**
    * True from construction until run begins, which stops startGame from creating a second thread.
    */
   public boolean starting;

   /** One more repaint is wanted after the next one (revalidate). */
   public volatile boolean repaintRequested;

   /**
    * The game's screen is shown again: when the game was paused, the loop
    * resumes it as soon as the screen is really shown (waitingForDisplay).
    */
   public void resumeGame()
   {
      // Has no effect unless the game is paused.
      if(paused)
         waitingForDisplay = true;
   }
}
